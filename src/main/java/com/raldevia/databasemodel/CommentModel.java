/*
 * Holds one comment record for Gson. Every field except guid carries @Expose, so a Gson instance
 * that requires @Expose never fills or writes guid, and it has to be set in code.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;

public class CommentModel {
    public String guid;

    @Expose
    public int itemID;

    @Expose
    public int commentId;

    @Expose
    public String comment;

    @Expose
    public String dateCreated;

    @Expose
    public String dateUpdated;

    @Expose
    public String image;

    @Expose
    public String username;
}
