/*
 * Groups an array of JSON items with the id of the subsection container that owns them. The
 * constructor fills ctx from GlobalValues.getContext(), so GlobalValues must already hold a
 * context when an instance is created.
 */
package com.raldevia.databasemodel;

import android.content.Context;

import com.google.gson.JsonArray;
import com.raldevia.codebase.GlobalValues;

public class GeolocationHolderModel {
    public Context ctx;

    public long subsectionContainerId;

    public JsonArray itemArray;

    public GeolocationHolderModel()
    {
        ctx = GlobalValues.getContext();
    }
}
