/*
 * Carries login details, the name, version number, app GUID and app icon, as @Expose Gson strings
 * without decoding.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;

public class LoginModel
{
    @Expose
    public String name;

    @Expose
    public String versionNumber;

    @Expose
    public String appGUID;

    @Expose
    public String appIcon;

}
