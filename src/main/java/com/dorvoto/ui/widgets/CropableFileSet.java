/*
 * Holds an ordered list of images to crop, each with its device frame, orientation and optional
 * normalised crop corners, and carries that list across a Parcel. writeToParcel writes a count,
 * then for each item its Uri, a 0/1 flag for whether corners follow, the corner array, the frame
 * and the orientation; createFromParcel reads the same fields in the same order and rebuilds the
 * set through add.
 */
package com.dorvoto.ui.widgets;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;

import java.util.ArrayList;
import java.util.List;

public class CropableFileSet implements Parcelable {
	public final static Parcelable.Creator<CropableFileSet> CREATOR =
			new Parcelable.Creator<CropableFileSet>() {

				@Override
				public CropableFileSet createFromParcel(Parcel source) {
					int size = source.readInt();
					CropableFileSet set = new CropableFileSet();
					for (int i = 0; i < size; i++) {
						Uri uri = source.readParcelable(Uri.class.getClassLoader());
						float[] defaultCrops = null;
						// Corners are read into eight floats, the four x,y pairs that
						// createCropPointsForBounds produces.
						if (source.readInt() > 0) {
							defaultCrops = new float[8];
							source.readFloatArray(defaultCrops);
						}
						set.add(uri,
								(DeviceFrame) source.readSerializable(),
								(Orientation) source.readSerializable(),
								defaultCrops);
					}
					return set;
				}

				@Override
				public CropableFileSet[] newArray(int size) {
					return new CropableFileSet[size];
				}
			};
	private List<Item> results;

	public CropableFileSet() {
		results = new ArrayList<Item>();
	}

	public void add(Uri uri, DeviceFrame frame, Orientation ori) {
		results.add(new Item(frame, ori, uri, null));
	}

	public void add(Uri uri,
					DeviceFrame frame,
					Orientation ori,
					float[] defaultCrop) {
		results.add(new Item(frame, ori, uri, defaultCrop));
	}

	public void add(Item cs) {
		results.add(cs);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Item get(int pos) {
		return results.get(pos);
	}

	/**
	 * On an empty set this asks for index -1, which ArrayList rejects with
	 * IndexOutOfBoundsException.
	 */
	public Item getLast() {
		return get(size() - 1);
	}

	public int size() {
		return results.size();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(results.size());
		for (Item cs : results) {
			dest.writeParcelable(cs.uri, 0);
			dest.writeInt(cs.points == null ? 0 : 1);
			if (cs.points != null) {
				dest.writeFloatArray(cs.points);
			}
			dest.writeSerializable(cs.frame);
			dest.writeSerializable(cs.orientation);
		}
	}

	public static class Item {
		private float[] points;
		private DeviceFrame frame;
		private Uri uri;
		private Orientation orientation;

		public Item(DeviceFrame frame,
					Orientation orientation,
					Uri uri,
					float[] points) {
			this.uri = uri;
			this.points = points;
			this.frame = frame;
			this.orientation = orientation;
		}

		/**
		 * Fits the frame inside a w by h box, then divides each x by w and each y by h, so corners
		 * become 0..1 fractions of the bounds; they are also stored as this item's default points.
		 * With w 1000, h 2000 and a fit of (100,0,900,2000), top-left becomes (0.1,0) and
		 * bottom-right (0.9,1).
		 */
		public float[] createCropPointsForBounds(int w, int h) {
			Rect r = new Rect();
			getDeviceFrame().fitInside(0, 0, w, h, r, getOrientation());
			points = new float[]{r.left, r.top, r.right, r.top, r.right, r.bottom,
					r.left, r.bottom};
			// normalise the corners relative to the given bounds
			for (int i = 0; i < points.length; i += 2) {
				points[i + 0] /= w;
				points[i + 1] /= h;
			}
			return points;
		}

		/**
		 * Null until set by the constructor or by createCropPointsForBounds.
		 */
		public float[] getDefaultCropPoints() {
			return points;
		}

		public DeviceFrame getDeviceFrame() {
			return frame;
		}

		public Orientation getOrientation() {
			return orientation;
		}

		public Uri getUri() {
			return uri;
		}
	}
}
