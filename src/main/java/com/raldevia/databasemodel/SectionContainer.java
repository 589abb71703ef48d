/*
 * Base for every section model: Gson fills the id (from JSON key "id"), type, encoded tab text and
 * tab position. featuredImageId, AppId and rowId are not exposed and are set in code. getTabText
 * returns the decoded tab text, or "" on UnsupportedEncodingException.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.raldevia.utilities.EncryptionUtils;

import java.io.UnsupportedEncodingException;

public class SectionContainer extends ListChildModel
{
    @Expose
    @SerializedName("id")
    public long tab_id;

    @Expose
    public int type;

    @Expose
    public String tabText;

    @Expose
    public int tabPosition;

    /**
     * Subclasses such as ContactModel and SimpleModel declare their own featuredImageId, which
     * hides this field when accessed through the subclass type.
     */
    public long featuredImageId;

    public String AppId;

    public int rowId;

    public String getTabText()
    {
        String returnString = "";

        try {
            returnString = EncryptionUtils.decryptBase64String(this.tabText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }
}
