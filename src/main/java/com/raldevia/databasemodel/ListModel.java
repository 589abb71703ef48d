/*
 * Adds a layout number and a hero-display switch, both @Expose, to the SectionContainer fields for
 * a list section.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;

public class ListModel extends SectionContainer
{
    @Expose
    public int layout;

    @Expose
    public boolean displayHero;
}
