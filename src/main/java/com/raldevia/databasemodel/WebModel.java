/*
 * Adds an encoded web view address to the SectionContainer fields. getWebViewUrl returns it
 * decoded, or "" if decoding throws UnsupportedEncodingException.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;
import com.raldevia.utilities.EncryptionUtils;

import java.io.UnsupportedEncodingException;

public class WebModel extends SectionContainer
{
    @Expose
    public String webViewURL;

    public String getWebViewUrl()
    {
        String returnString = "";

        try {
            returnString = EncryptionUtils.decryptBase64String(this.webViewURL);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }
}
