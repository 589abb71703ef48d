/*
 * Holds a simple content section: layout switches and positions kept as strings, plus encoded
 * title, text, HTML text and featured text. Each text getter passes its field to
 * EncryptionUtils.decryptBase64String and returns "" if it throws UnsupportedEncodingException.
 * The layout and position fields are returned as stored, with no getters.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;
import com.raldevia.utilities.EncryptionUtils;

import java.io.UnsupportedEncodingException;

public class SimpleModel extends SectionContainer
{
    /**
     * The include flags are strings, not booleans, so callers compare text values rather than test
     * a flag.
     */
    @Expose
    public String includeTitleInLayout;

    @Expose
    public String includeTextInLayout;

    @Expose
    public String includeImageInLayout;

    @Expose
    public String title;

    @Expose
    public String titlePosition;

    @Expose
    public String featuredText;

    @Expose
    public String text;

    @Expose
    public String textHTML;

    @Expose
    public String textPosition;

    @Expose
    public String imagePosition;

    public long imageId;

    /**
     * Hides SectionContainer's featuredImageId; a SectionContainer reference to the same object
     * reads the inherited field instead of this one.
     */
    public long featuredImageId;

    public String getTitle()
    {
        String returnString = "";

        try {
            // No empty check before decoding, unlike ContactModel; the result is "" only when the
            // call throws.
            returnString = EncryptionUtils.decryptBase64String(this.title);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }

    public String getText()
    {
        String returnString = "";

        try {
            returnString = EncryptionUtils.decryptBase64String(this.text);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }

    public String getTextHTML()
    {
        String returnString = "";

        try {
            // Returns the decoded HTML body as text; rendering it is left to the caller.
            returnString = EncryptionUtils.decryptBase64String(this.textHTML);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }

    public String getFeaturedText()
    {
        String returnString = "";

        try {
            // Featured text follows the same decode-or-empty path as the title.
            returnString = EncryptionUtils.decryptBase64String(this.featuredText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }
}
