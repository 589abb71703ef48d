/*
 * Carries a key string and an iv string as @Expose fields for Gson, with no methods or decoding of
 * its own.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;

public class EncryptionModel {
    @Expose
    public String key;

    @Expose
    public String iv;
}
