/*
 * Carries an image name and a resize base URL as @Expose Gson fields, stored without decoding.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;

public class ImageModel
{
    @Expose
    public String name;

    @Expose
    public String imageResizeBaseURL;
}
