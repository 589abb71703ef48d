/*
 * Plain holder for one geolocated item: its id, title, owning container, image, section type and
 * float coordinates, with no Gson annotations.
 */
package com.raldevia.databasemodel;

import com.raldevia.enums.SectionType;

public class GeolocationItemModel {
    public int tab_id;
    public String title;
    public int sectionContainerId;
    public long parentId;
    public int imageId;
    public SectionType sectionType;
    public float latitude;
    public float longitude;
}
