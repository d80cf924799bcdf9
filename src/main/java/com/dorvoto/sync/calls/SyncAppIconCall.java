/*
 * Posts an app icon's metadata to the server, but only when its parent project is already synced;
 * otherwise runSync does nothing. The server's version then replaces the stored icon, keeping the
 * local image and thumbnail uris, and listeners are notified. Nothing is stored if the call was
 * cancelled during the request.
 */
package com.dorvoto.sync.calls;

import android.content.Context;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.dao.AppIconDao;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

/**
 * Posts an app icon's metadata to the server once its parent project is
 * synced, and stores the server's version locally.
 */
public class SyncAppIconCall extends SyncEntityCall {

	private AppIcon content;
	private Project project;

	public SyncAppIconCall(Context context, Project project, AppIcon content) {
		super(context, project, "image", content.uuid);
		this.content = content;
		this.project = project;
		// Marks this call as one that should trigger file uploads.
		setTriggerFileUploads(true);
	}

	@Override
	public void runSync(DbHelper db, RestApi api) throws Exception {

		AppIconDao dao = db.getAppIconDao();
		
		// Skipped while the parent is unsynced, because the post is built from the project.
		if (dao.isParentSynced(content)) {
			ApiRequest.Future<AppIcon> future = api.serialPostAppIconMeta(project, content);
			setRequestFuture(future);
			AppIcon result = future.get();
			
			if (!isCanceled()) {
				// The server reply lacks the local file locations, so they are copied over before
				// the stored icon is replaced.
				result.imageFileUri = content.imageFileUri;
				result.thumbFileUri = content.thumbFileUri;	
				dao.replaceAppIconFromServer(project, result);
				dao.notifyChanges();
			}
		}
	}

}
