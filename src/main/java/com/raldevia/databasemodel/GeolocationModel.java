/*
 * Adds two @Expose boolean display switches to the SectionContainer fields for a geolocation
 * section.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;

public class GeolocationModel extends SectionContainer
{
    @Expose
    public boolean displayNearest;

    @Expose
    public boolean displayAR;
}
