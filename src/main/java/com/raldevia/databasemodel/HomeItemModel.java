/*
 * Links a home-screen entry to a data item with a sort order; parentId lacks @Expose, so Gson
 * leaves it out.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;

public class HomeItemModel
{
    public long parentId;

    @Expose
    public long dataItemId;

    @Expose
    public int sortOrder;
}
