/*
 * Base for list children: parentId, which is not exposed, is set in code, and sortPosition comes
 * through Gson.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;

public class ListChildModel {
    public long parentId;

    @Expose
    public int sortPosition;
}
