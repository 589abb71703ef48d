/*
 * Holds a gallery section's settings as @Expose Gson fields on top of SectionContainer; the Flickr
 * fields are stored as given, with no decode getters.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;

public class GalleryModel extends SectionContainer
{
    @Expose
    public int galleryOption;

    @Expose
    public String flickrId;

    @Expose
    public String flickrOption;

    @Expose
    public String GalleryDisplay;

    @Expose
    public String flickrAPIKey;

    @Expose
    public String flickrAPISecret;

    @Expose
    public String flickrUserName;
}
