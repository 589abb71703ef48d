/*
 * Holds this package's custom permission names as string constants in a nested permission class.
 */
package com.jaldatro.NewsApp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jaldatro.NewsApp.permission.C2D_MESSAGE";
        public static final String UA_DATA="com.jaldatro.NewsApp.permission.UA_DATA";
    }
}
