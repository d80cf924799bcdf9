/*
 * A SparseBooleanArray that can be written to a Parcel. writeToParcel writes the entry count, then
 * every key, then every value, all in index order, and CREATOR reads them back in that same order.
 */
package com.obtato.pop.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable
{
	public static Parcelable.Creator<SparseBooleanArrayParcelable> CREATOR = new SparseBooleanArrayParcelable$1();

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		int[] keys = new int[size()];
		boolean[] values = new boolean[size()];

		for(int i = 0; i < size(); i++)
		{
			keys[i] = keyAt(i);
			values[i] = valueAt(i);
		}

		// The count goes first so the reader can size its key and value arrays before reading
		// them.
		dest.writeInt(size());
		dest.writeIntArray(keys);
		dest.writeBooleanArray(values);
	}
}
