/*
 * File helpers for app storage. They create empty files in app-private internal or external
 * folders, delete images and write bitmaps into an "images" folder, and turn content URIs into
 * file URIs through the MediaStore data column. They also check whether a URI names an image below
 * a size limit. newLocalFile is the shared creator for the random-name and bitmap paths. Most
 * methods swallow I/O failures and still return the File or a fallback value.
 */
package com.dorvoto.toolbox;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class StorageUtil {
	private static final String ALPHANUMERIC_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

	/**
	 * randomString draws from the 36 characters above, so 8 characters give 36^8, about 2.8
	 * trillion, possible names.
	 */
	private static SecureRandom rnd = new SecureRandom();

	public static File createCameraPictureFile(Context context) {
		File dir = new File(context.getExternalFilesDir(null), ".camera");
		// The name comes from the current time in milliseconds, so two calls in the same
		// millisecond return the same file. An existing file is left as it is.
		File f = new File(dir, "pic_" + System.currentTimeMillis() + ".jpg");
		try {
			if(!f.exists()){
				f.getParentFile().mkdirs();
				f.createNewFile();
			}
		}catch(IOException e){}
		return f;
	}

	/**
	 * Returns false both when the file is missing and when delete fails.
	 */
	public static boolean deleteLocalImage(Context context, String fileName) {
		File folder = new File(context.getFilesDir(), "images");
		File file = new File(folder, fileName);
		if (file.exists())
			return file.delete();
		return false;
	}

	public static Uri getRealPathFromURI(Context context, Uri contentUri) {
		// falls back to the given uri when no file path can be resolved
		Uri r = contentUri;
		if (contentUri != null) {
			// A file-scheme URI is returned unchanged.
			if ("file".equals(contentUri.getScheme()))
				r = contentUri;
			else {
				Cursor cursor = null;
				String path = null;
				try {
					String[] proj = { MediaStore.Images.Media.DATA };
					// Only the DATA column is requested. Any exception, such as a null cursor or
					// an empty result, is printed and leaves path null, so the original URI is
					// returned.
					cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
					cursor.moveToFirst();
					int column_index = cursor.getColumnIndex(proj[0]);
					path = cursor.getString(column_index);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						try {
							cursor.close();
						} catch (Exception e) {
						}
				}

				if (path != null)
					r = Uri.fromFile(new File(path));
			}
		}
		return r;
	}

	public static boolean isImageFile(String fileName) {
		// Matching by prefix means any image MIME subtype counts; a null name gives false.
		return fileName == null ? false : (MimeTypes.getMIMEType(fileName).startsWith("image"));
	}

	public static boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isValidFile(Uri uri) {
		boolean r = true;
		try {
			if (uri != null) {
				// Content URIs pass without checks. Other URIs are read as file paths and fail at
				// 8388608 bytes (8 MiB) or more, or when the name is not an image. A missing file
				// has length 0, so only its name decides.
				if (!"content".equals(uri.getScheme())) {
					File file = new File(uri.getPath());
					String fname = file.getName().toLowerCase();
					if (file.length() >= 8388608 || !isImageFile(fname))
						r = false;
				}
			} else
				r = false;
		} catch (Exception e) {
			r = false;
		}
		return r;
	}

	/**
	 * Creates parent folders and an empty file only if the file is absent. Creation errors are
	 * ignored, so the returned File may not exist.
	 */
	public static File newLocalFile(Context context, String folderName, String fileName) {
		File folder = new File(context.getFilesDir(), folderName);
		File file = new File(folder, fileName);

		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
		} catch (Exception e) {
		}
		return file;
	}

	public static File newLocalFile(Context context, String folderName, String fileName, String extension) {
		return newLocalFile(context, folderName, fileName + "." + extension);
	}

	public static File newRandomLocalFile(Context context, String folderName, String extension) {
		// Example name: "k3x9q0ab.png". A name that already exists is reused, not drawn again.
		return newLocalFile(context, folderName, randomString(8) + "." + extension);
	}

	public static String randomString(int length) {
		StringBuilder builder = new StringBuilder(length);

		for (int i = 0; i < length; ++i)
			builder.append(ALPHANUMERIC_CHARS.charAt(rnd.nextInt(ALPHANUMERIC_CHARS.length())));

		return builder.toString();
	}

	/**
	 * Writes at quality 100 into images/fileName. FileOutputStream replaces any earlier content.
	 * An IOException gives null.
	 */
	public static File writeLocalBitmap(Context context, Bitmap bitmap, String fileName, Bitmap.CompressFormat format) {
		File file = newLocalFile(context, "images", fileName);
		FileOutputStream out = null;

		try {

			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}

			out = new FileOutputStream(file);
			bitmap.compress(format, 100, out);

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}

		return file;
	}

}
