/*
 * Holds two version numbers, both marked @Expose so a Gson instance that requires @Expose reads
 * and writes them.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;

public class AppEncryptVersionModel {

    @Expose
    public int encryptVersion;

    @Expose
    public int appVersion;
}
