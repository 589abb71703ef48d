package com.raldevia.databasemodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A PDF or video attached to a list or list item. name, type, baseURL and originalName come from
 * JSON keys named like the fields; parentId and parentType are set by the parser.
 */
public class MediaModel extends ListChildModel implements Parcelable
{

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Must mirror readFromParcel call for call, in the same order and with the same types.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(type);
        out.writeString(baseURL);
        out.writeString(originalName);
        out.writeString(parentType);
        out.writeLong(parentId);
        out.writeInt(sortPosition);
    }

    public static final Parcelable.Creator<MediaModel> CREATOR = new Parcelable.Creator<MediaModel>() {
        public MediaModel createFromParcel(Parcel in) {
            return new MediaModel(in);
        }

        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };

    public MediaModel(Parcel in) {
        readFromParcel(in);
    }

    public MediaModel() {
        //public constructor
    }

    private void readFromParcel(Parcel in) {
        name = in.readString();
        type = in.readInt();
        baseURL = in.readString();
        originalName = in.readString();
        parentType = in.readString();
        parentId = in.readLong();
        sortPosition = in.readInt();
    }

    @Expose
    public String name;

    /**
     * MediaType code: 3 is a video, 4 a PDF.
     */
    @Expose
    public int type;

    @Expose
    public String baseURL;

    @Expose
    public String originalName;

    /**
     * "List" or "ListItem".
     */
    public String parentType;
}
