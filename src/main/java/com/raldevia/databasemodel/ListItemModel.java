/*
 * Represents one list entry that Gson can partly fill and that Android can pass as a Parcelable.
 * Only eventFlag, eventDate and tab_id are @Expose, and tab_id maps from the JSON key "id"; the
 * rest are set in code. writeToParcel and readFromParcel use one fixed order of twelve values,
 * including sortPosition and parentId from ListChildModel. The headline, featured text and
 * description hold encoded text, and their getters return the decoded value, or "" on
 * UnsupportedEncodingException.
 */
package com.raldevia.databasemodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.raldevia.utilities.EncryptionUtils;

import java.io.UnsupportedEncodingException;

public class ListItemModel extends ListChildModel implements Parcelable
{

    @Override
    public int describeContents()
    {
        // Nothing in the parcel is a file descriptor, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcel order: itemID, headline, featuredText, descriptionHTML, eventFlag, eventDate,
        // sortPosition, imageId, tab_id, latitude, longitude, parentId. readFromParcel has to
        // follow it exactly.
        out.writeInt(itemID);
        out.writeString(headline);
        out.writeString(featuredText);
        out.writeString(descriptionHTML);
        // Parcel has no boolean writer used here, so the flag goes out as the byte 1 or 0.
        out.writeByte((byte) (eventFlag ? 1 : 0));
        out.writeString(eventDate);
        out.writeInt(sortPosition);
        out.writeLong(imageId);
        out.writeLong(tab_id);
        out.writeFloat(latitude);
        out.writeFloat(longitude);
        out.writeLong(parentId);
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays after a Parcel round trip.
     */
    public static final Parcelable.Creator<ListItemModel> CREATOR = new Parcelable.Creator<ListItemModel>() {
        public ListItemModel createFromParcel(Parcel in) {
            return new ListItemModel(in);
        }

        public ListItemModel[] newArray(int size) {
            return new ListItemModel[size];
        }
    };

    public ListItemModel(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Kept for building an empty item in code, since the Parcel constructor also exists.
     */
    public ListItemModel() {
        //public constructor
    }

    private void readFromParcel(Parcel in) {
        itemID = in.readInt();
        headline = in.readString();
        featuredText = in.readString();
        descriptionHTML = in.readString();
        // Only the byte 1 reads back as true; any other byte becomes false, which matches the 1/0
        // written above.
        eventFlag = in.readByte() == 1;
        eventDate = in.readString();
        sortPosition = in.readInt();
        imageId = in.readLong();
        tab_id = in.readLong();
        latitude = in.readFloat();
        longitude = in.readFloat();
        parentId = in.readLong();
    }

    public String getHeadline() {
        String returnString = "";

        // No empty check: the stored headline always goes to the decode call, and "" is returned
        // only when it throws.
        try {
            returnString = EncryptionUtils.decryptBase64String(this.headline);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }

    public String getFeaturedText() {
        String returnString = "";

        try {
            returnString = EncryptionUtils.decryptBase64String(this.featuredText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }

    public String getDescriptionHtml() {
        String returnString = "";

        try {
            returnString = EncryptionUtils.decryptBase64String(this.descriptionHTML);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }

    public int itemID;

    @Expose
    public boolean eventFlag;

    @Expose
    public String eventDate;

    public String headline;

    @Expose
    @SerializedName("id")
    public long tab_id;

    public String featuredText;

    public String descriptionHTML;

    public long imageId;

    public float latitude;

    public float longitude;
}
