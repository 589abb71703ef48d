/*
 * Holds the home screen's encoded title and a layout number. getTitle returns the decoded title.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;
import com.raldevia.utilities.EncryptionUtils;

import java.io.UnsupportedEncodingException;

public class HomeModel
{
    @Expose
    public String title;

    @Expose
    public int layout;

    public String getTitle()
    {
        // Starting from the stored title, not "", means that if UnsupportedEncodingException is
        // thrown, the caller gets the raw encoded title back instead of an empty string.
        String returnString = this.title;

        try {
            returnString = EncryptionUtils.decryptBase64String(this.title);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }
}
