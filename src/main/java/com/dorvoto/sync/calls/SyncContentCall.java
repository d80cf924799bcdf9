/*
 * Sends a content item's metadata to the server, but only when the item's parent is already
 * synced; otherwise runSync does nothing. The server's reply replaces the stored row, keeping the
 * local file uris and seq, and listeners are notified. Nothing is written if the call was
 * cancelled during the request.
 */
package com.dorvoto.sync.calls;

import android.content.Context;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.dao.ContentDao;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

/**
 * Posts a content item's metadata to the server once its parent is synced,
 * and stores the server's version locally.
 */
public class SyncContentCall extends SyncEntityCall {

	private Content content;
	private Project project;

	public SyncContentCall(Context context, Project project, Content content) {
		super(context, content, "image", content.uuid);
		this.content = content;
		this.project = project;
		setTriggerFileUploads(true);
	}

	@Override
	public void runSync(DbHelper db, RestApi api) throws Exception {

		ContentDao dao = db.getContentDao();
		
		// Skipped while the parent is unsynced, because the request needs the parent on the
		// server.
		if (dao.isParentSynced(content)) {
			ApiRequest.Future<Content> future = api.serialPostContentMeta(project, content);
			setRequestFuture(future);
			Content result = future.get();
			
			if (!isCanceled()) {
				// The server reply lacks the local file locations, so they are copied over from
				// the local item before the row is replaced.
				result.imageFileUri = content.imageFileUri;
				result.thumbFileUri = content.thumbFileUri;	

				// The local seq is kept in place of the server's value, as in setContentCanvasId.
				result.seq = content.seq;
				dao.updateFromServer(result);
				dao.notifyChanges();
			}
		}
	}

}
