/*
 * Adds the feed address to the SectionContainer fields as encoded text. getRssFeedUrl returns it
 * decoded, or "" if decoding throws UnsupportedEncodingException.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;
import com.raldevia.utilities.EncryptionUtils;

import java.io.UnsupportedEncodingException;

public class RSSModel extends SectionContainer
{
    @Expose
    public String rssFeedURL;

    public String getRssFeedUrl()
    {
        String returnString = "";

        try {
            returnString = EncryptionUtils.decryptBase64String(this.rssFeedURL);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }
}
