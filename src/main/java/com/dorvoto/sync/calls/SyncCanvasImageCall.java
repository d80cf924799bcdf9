/*
 * Uploads one canvas image, streaming a local "file" uri with progress reporting or passing any
 * other uri to a remote upload. It counts down the image's remaining upload attempts, deleting the
 * record after a success or when the count reaches zero, and saving the new count otherwise.
 */
package com.dorvoto.sync.calls;

import android.content.Context;
import android.net.Uri;

import com.flurry.android.FlurryAgent;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.entities.CanvasImage;
import com.dorvoto.db.utils.DbHelper;

import java.io.File;

public class SyncCanvasImageCall extends SyncCall {

	private CanvasImage image;
	
	public SyncCanvasImageCall(Context context, CanvasImage image) {
		super(context, "canvas-image-" + image.uuid);
		this.image = image;
	}
	/**
	 * Combines only with a queued call for the same image uuid; that call's listeners and flags
	 * move onto this one.
	 */
	@Override
	public SyncCall coalesceQueued(SyncCall c) {
		SyncCall result = this;
		if (c.getId().equals(this.getId())) {
			mergeDefaults(c, this, false);
		} else {
			result = null;
		}
		return result;
	}
	
	

	@Override
	public void runSync(DbHelper db, RestApi api) throws Exception {
		Uri u = Uri.parse(image.original);
		boolean success = false;
		try {
			// Only local files report progress, forwarding the upload's percentage to setProgress.
			if ("file".equals(u.getScheme())) {
				RestApi.ProgressListener l = new RestApi.ProgressListener() {
					
					@Override
					public void onUpdate(long percentComplete) {
						setProgress(percentComplete);
					}
				};
				api.uploadLocalEaselImage(new File(u.getPath()), image.uuid, l).get();
			} else {
				api.uploadRemoteEaselImage(u, image.uuid).get();
	
			}
			success = true;
			FlurryAgent.logEvent("Canvas Image Upload Success");		
		} catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.logEvent("Canvas Image Upload Failed");
			// The failure is rethrown only while attempts remained before this one; the finally
			// block still runs and records the attempt.
			if (image.uploadAttempts > 0) {
				throw e;
			}
		} finally {
			// track attempt; drop the image once uploaded or out of attempts
			image.uploadAttempts--;
			// For example, 3 attempts and a failure leave 2 and save the record, while 1 attempt
			// and a failure leave 0 and delete it.
			if (success || image.uploadAttempts == 0) {
				db.getCanvasImgDao().delete(image);
			} else {
				db.getCanvasImgDao().createOrUpdate(image);
			}
		} 		
	}

}
