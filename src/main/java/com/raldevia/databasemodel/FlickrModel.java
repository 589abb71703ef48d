/*
 * Carries one Flickr photo's fields as a Parcelable so it can cross components in a Bundle or
 * Intent. writeToParcel flattens the six fields. CREATOR rebuilds an object through the Parcel
 * constructor, which delegates to readFromParcel.
 */
package com.raldevia.databasemodel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One Flickr photo. id, secret, server and farm make its static image URL.
 */
public class FlickrModel implements Parcelable
{

    @Override
    public int describeContents()
    {
        // Zero means no file descriptors among the fields, which are only strings and an int.
        return 0;
    }

    /**
     * The write order must match readFromParcel exactly.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(secret);
        out.writeString(server);
        // farm is the only int. A read that used readString at this slot would shift every later
        // field.
        out.writeInt(farm);
        out.writeString(title);
        out.writeString(description);
    }

    public static final Parcelable.Creator<FlickrModel> CREATOR = new Parcelable.Creator<FlickrModel>() {
        public FlickrModel createFromParcel(Parcel in) {
            return new FlickrModel(in);
        }

        public FlickrModel[] newArray(int size) {
            return new FlickrModel[size];
        }
    };

    /**
     * Used only by CREATOR, and it expects a parcel written by writeToParcel.
     */
    public FlickrModel(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Leaves every String null and farm 0 for the caller to fill in directly.
     */
    public FlickrModel() {
        //public constructor
    }

    private void readFromParcel(Parcel in) {
        id = in.readString();
        secret = in.readString();
        server = in.readString();
        farm = in.readInt();
        title = in.readString();
        description = in.readString();
    }

    public String id;

    public String secret;

    public String server;

    public int farm;

    public String title;

    public String description;
}
