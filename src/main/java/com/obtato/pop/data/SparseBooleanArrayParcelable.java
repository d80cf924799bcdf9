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
	/*
	 * Parcelable.Creator for SparseBooleanArrayParcelable. readFromParcel undoes writeToParcel: it
	 * reads the count, then the key array, then the value array, and puts each key/value pair into a
	 * new map. newArray only allocates an empty array of the requested length.
	 */
	public static Parcelable.Creator<SparseBooleanArrayParcelable> CREATOR = new Parcelable.Creator<SparseBooleanArrayParcelable>()
	{
		@Override
		public SparseBooleanArrayParcelable createFromParcel(Parcel source)
		{
			return readFromParcel(source);
		}

		@Override
		public SparseBooleanArrayParcelable[] newArray(int size)
		{
			return createArray(size);
		}

		public SparseBooleanArrayParcelable readFromParcel(Parcel source)
		{
			SparseBooleanArrayParcelable destination =
					new SparseBooleanArrayParcelable();

			int size = source.readInt();
			int[] keys = new int[size];
			boolean[] values = new boolean[size];

			// Keys have to be read before values because writeToParcel wrote them in that order. Both
			// arrays are sized from the count, so readIntArray and readBooleanArray get lengths that
			// match what was written.
			source.readIntArray(keys);
			source.readBooleanArray(values);

			for (int i = 0; i < size; i++)
			{
				// put works by key, so a repeated key would keep only its last value.
				destination.put(keys[i], values[i]);
			}

			return destination;
		}

		public SparseBooleanArrayParcelable[] createArray(int size)
		{
			return new SparseBooleanArrayParcelable[size];
		}
	};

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
