package com.jaldatro.NewsApp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
