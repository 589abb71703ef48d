/*
 * Holds one RSS item's fields. Only the headline and url have getters, which decode the stored
 * text through EncryptionUtils.decryptBase64String; description and imageURL are read as stored.
 */
package com.raldevia.databasemodel;

import com.raldevia.utilities.EncryptionUtils;

import java.io.UnsupportedEncodingException;

public class RSSItemModel {
    public String headline;
    public String description;
    public String imageURL;
    public String url;

    public String getHeadline()
    {
        String returnString = "";

        try {
            // The headline always goes to the decode call; if it throws
            // UnsupportedEncodingException, the caller gets "".
            returnString = EncryptionUtils.decryptBase64String(this.headline);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }

    public String getUrl()
    {
        String returnString = "";

        try {
            // Same path as getHeadline: the decoded url, or "" on failure.
            returnString = EncryptionUtils.decryptBase64String(this.url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }
}
