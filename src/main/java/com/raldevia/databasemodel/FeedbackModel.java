/*
 * Adds an @Expose email field to the SectionContainer fields; unlike ContactModel, the email is
 * read as stored, with no decode getter.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;

public class FeedbackModel extends SectionContainer
{
    @Expose
    public String email;
}
