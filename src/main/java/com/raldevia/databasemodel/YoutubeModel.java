/*
 * Adds an encoded channel value to the SectionContainer fields. getYoutubeChannel returns it
 * decoded, or "" if decoding throws UnsupportedEncodingException.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;
import com.raldevia.utilities.EncryptionUtils;

import java.io.UnsupportedEncodingException;

public class YoutubeModel extends SectionContainer
{
    @Expose
    public String youtubeChannel;

    public String getYoutubeChannel()
    {
        String returnString = "";

        try {
            returnString = EncryptionUtils.decryptBase64String(this.youtubeChannel);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }
}
