/*
 * Holds one Photo table row as four strings, read by column name from a cursor, and can be passed
 * between components as a Parcel. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the Photo table: the package ('P') or drug item ('D') photo file of a product.
 */
public class Photo extends BaseObject implements Parcelable {

    public String Id;
    public String Version;
    public String Type;
    public String Filename;

    /**
     * The cursor must already be positioned on the row; each field is looked up by its column
     * name.
     */
    public Photo(Cursor cursor) {
        Id = getString(cursor, "Id");
        Version = getString(cursor, "Version");
        Type = getString(cursor, "Type");
        Filename = getString(cursor, "Filename");
    }

    protected Photo(Parcel in) {
        Id = in.readString();
        Version = in.readString();
        Type = in.readString();
        Filename = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Id);
        dest.writeString(Version);
        dest.writeString(Type);
        dest.writeString(Filename);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this to rebuild Photo objects and arrays from a Parcel.
     */
    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
