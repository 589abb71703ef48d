/*
 * Represents one gallery entry and lets Android pass it between components as a Parcelable.
 * writeToParcel writes nine values in a fixed order. readFromParcel, called by the Parcel
 * constructor that CREATOR uses, reads them back in that same order. The three text fields hold
 * encoded text: getTitle, getText and getTextHtml return the result of
 * EncryptionUtils.decryptBase64String, or "" if it throws UnsupportedEncodingException.
 */
package com.raldevia.databasemodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.raldevia.utilities.EncryptionUtils;

import java.io.UnsupportedEncodingException;

public class GalleryItemModel implements Parcelable
{

    @Override
    public int describeContents()
    {
        // The object writes no file descriptors, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This sequence is the parcel format: long, three strings, int, two longs, two floats.
        // readFromParcel must read the same types in the same order, or every later field is
        // misread.
        out.writeLong(tab_id);
        out.writeString(galleryTitle);
        out.writeString(galleryText);
        out.writeString(galleryTextHTML);
        out.writeInt(sortPosition);
        out.writeLong(parentId);
        out.writeLong(imageId);
        out.writeFloat(latitude);
        out.writeFloat(longitude);
    }

    /**
     * Android calls CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<GalleryItemModel> CREATOR = new Parcelable.Creator<GalleryItemModel>() {
        public GalleryItemModel createFromParcel(Parcel in) {
            return new GalleryItemModel(in);
        }

        public GalleryItemModel[] newArray(int size) {
            return new GalleryItemModel[size];
        }
    };

    public GalleryItemModel(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Kept alongside the Parcel constructor so that instances can still be built empty and filled
     * field by field.
     */
    public GalleryItemModel() {
        //public constructor
    }

    private void readFromParcel(Parcel in) {
        // Reads mirror writeToParcel one for one; adding a field means adding it at the same
        // position in both methods.
        tab_id = in.readLong();
        galleryTitle = in.readString();
        galleryText = in.readString();
        galleryTextHTML = in.readString();
        sortPosition = in.readInt();
        parentId = in.readLong();
        imageId = in.readLong();
        latitude = in.readFloat();
        longitude = in.readFloat();
    }

    public String getTitle() {
        String returnString = "";

        // Unlike ContactModel's getters, there is no empty-string check: the field always goes
        // straight to the decode call.
        try {
            returnString = EncryptionUtils.decryptBase64String(this.galleryTitle);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }

    public String getText() {
        String returnString = "";

        try {
            returnString = EncryptionUtils.decryptBase64String(this.galleryText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }

    public String getTextHtml() {
        String returnString = "";

        try {
            returnString = EncryptionUtils.decryptBase64String(this.galleryTextHTML);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return returnString;
    }

    public long tab_id;

    public String galleryTitle;

    public String galleryText;

    public String galleryTextHTML;

    public int sortPosition;

    public long parentId;

    public long imageId;

    /**
     * Coordinates are plain floats here, not encoded text, and travel through the parcel as
     * floats.
     */
    public float latitude;

    public float longitude;

    /**
     * The decimal text of imageId, so 42 gives "42". The id is a plain number, not ciphertext.
     */
    public String getImageId()
    {
        return Long.toString(this.imageId);
    }
}
