/*
 * Carries app-wide display settings as plain @Expose fields for Gson, with no decoding step,
 * unlike the section models.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;

public class AppSettingsModel {

    /*app settings*/
    @Expose
    public int pageArticleLayout;

    @Expose
    public long headerColour;

    @Expose
    public String googleAnalytics;

    @Expose
    public boolean showHomePage;

}
