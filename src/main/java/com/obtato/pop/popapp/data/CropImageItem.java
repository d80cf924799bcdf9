/*
 * Holds a source path, a crop flag and a destination path, and carries them between Android
 * components through a Parcel. Equality, hash code and the string form all use the same three
 * fields, so two items with equal paths and flag are interchangeable as map keys or list entries.
 */
package com.obtato.pop.popapp.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CropImageItem implements Parcelable {
    public String fromPath;
    public boolean cropRequired;
    public String toPath;

    /**
     * toPath is left null here and is only filled by assigning the public field or by reading from
     * a Parcel.
     */
    public CropImageItem(String from, boolean cropRequired) {
        this.fromPath = from;
        this.cropRequired = cropRequired;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order (fromPath, flag as int, toPath) must match the read order in the Parcel
        // constructor, or the fields are swapped on the receiving side.
        dest.writeString(fromPath);
        dest.writeInt(cropRequired ? 1 : 0);
        dest.writeString(toPath);
    }

    /**
     * Android looks up this static CREATOR by name to rebuild items from a Parcel.
     */
    public static final Parcelable.Creator<CropImageItem> CREATOR = new Parcelable.Creator<CropImageItem>() {
        @Override
        public CropImageItem createFromParcel(Parcel source) {
            return new CropImageItem(source);
        }

        @Override
        public CropImageItem[] newArray(int size) {
            return new CropImageItem[size];
        }
    };

    CropImageItem(Parcel in) {
        fromPath = in.readString();
        // Any nonzero int reads as true, matching the 1/0 written in writeToParcel.
        cropRequired = in.readInt() != 0;
        toPath = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;
        // The assignment inside the condition makes result the instanceof outcome, so a null or
        // foreign-typed argument returns false without reaching the cast.
        if (!result && (result = o instanceof CropImageItem)) {
            CropImageItem other = (CropImageItem) o;
            result = cropRequired == other.cropRequired &&
                    (fromPath == null ? other.fromPath == null : fromPath.equals(other.fromPath)) &&
                    (toPath == null ? other.toPath == null : toPath.equals(other.toPath));
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Standard 17/31 accumulation; with cropRequired true and both paths null, 17*31+1 = 528,
        // then 528*31 = 16368, then 16368*31 = 507408.
        int result = 17;
        result = 31 * result + (cropRequired ? 1 : 0);
        result = 31 * result + (fromPath == null ? 0 : fromPath.hashCode());
        result = 31 * result + (toPath == null ? 0 : toPath.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder().append(getClass().getSimpleName())
                .append(",fromPath:").append(fromPath)
                .append(",cropRequired:").append(cropRequired)
                .append(",toPath:").append(toPath);
        return builder.toString();
    }
}
