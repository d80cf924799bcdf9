/*
 * Uploads a content item's local canvas JSON file to the canvas storage service. It needs the
 * parent project and the content to have server ids and the local file to be present and
 * non-empty. After getting an access token it checks with a HEAD request whether the JSON already
 * exists on the server, rewrites the local file so its canvas id matches the content's, then
 * uploads with POST or PUT, falling back to the other method. A 4xx response on the token or on
 * the upload clears the item's canvas-upload flag and ends the call without an exception.
 */
package com.dorvoto.sync.calls;

import android.content.Context;
import android.net.Uri;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.EsTokenResponse;
import com.dorvoto.canvas.FileUtil;
import com.dorvoto.db.dao.ContentDao;
import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

import java.io.File;
import java.net.URI;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class SyncCanvasCall extends SyncCall {

	private Content content;
	
	public SyncCanvasCall(Context context, Content content) {
		super(context, "canvas-upload-" + content.uuid);
		this.content = content;
	}
	
	/**
	 * Returns true only for a 4xx response, after clearing the canvas-upload flag so the same bad
	 * file is not retried.
	 */
	private boolean failQuietlyOnBadRequest(ContentDao contentDao, ApiRequest.Future<?> future) {
		boolean result = false;
		if (future.getResponseCode() >= 400 && future.getResponseCode() < 500) {
			// 4xx error indicates bad request such as canvas.json with errors.
			// clear upload status flag 2 (canvas upload)
			contentDao.removeUploadStatusFlag(content.uuid, 2);
			contentDao.notifyChanges();
			result = true;
		}
		
		return result;
	}
	
	/**
	 * A missing or zero-length file clears the item's canvas file uri and saves it, so the item
	 * drops out of the upload queue.
	 */
	private boolean isLocalFileStillAvailable(DbHelper db, Content c) {
		boolean exists = false;
		try {
			File f = new File(new URI(c.esCanvasFileUri));
			if (!f.exists() || f.length() <= 0) {					
				// local canvas file is missing or empty; clear its uri so it
				// is no longer treated as pending upload
				c.esCanvasFileUri = null;
				String projectUid = c.getParentUid(); 
				db.getContentDao().updateFromUser(projectUid, c, false);
				db.getContentDao().notifyChanges();
			} else {
				exists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any error, such as a malformed uri, counts as "available", so the upload goes ahead.
			exists = true;
		}
		return exists;
	}
	
	/**
	 * Returns false when a bad request was swallowed and true otherwise, including when nothing
	 * was uploaded because ids or the file were missing.
	 */
	private boolean upload(DbHelper db, RestApi api, Content c) throws Exception {
		ProjectDao projectDao = db.getProjectDao(); 
		ContentDao contentDao = db.getContentDao(); 
					
		Project p = projectDao.queryForId(c.getParentUid());
		Uri serverUri = Uri.parse(c.esCanvasFileUri);

		// A server id above zero on both project and content is required, since the token and
		// upload requests are built from them.
		if (p != null && p.getServerId() > 0 && c.getServerId() > 0) {
				
					
			if (isLocalFileStillAvailable(db, c)) {

				ApiRequest.Future<EsTokenResponse> futureToken = api.getEaselToken(p, c); 
				EsTokenResponse token;
				try {
					token = futureToken.get();
				} catch (Exception e) {
					if (failQuietlyOnBadRequest(contentDao, futureToken)) {
						return false;
					} else {
						throw e;
					}
				}
				
				// get destination json metadata 
				ApiRequest.Future<Void> serverJsonMetaFuture = api.serialHeadCanvasJson(token, c);
				try {
					serverJsonMetaFuture.get();
				} catch (Exception e) {} // ignore
				// Errors from the HEAD request are ignored; only a 404 status selects the
				// POST-first path, and any other outcome leads to a PUT.
				boolean destinationNotFound = serverJsonMetaFuture.getResponseCode() == 404; 
				
				boolean tryPut = !destinationNotFound; 

				
				/*
				 * force the canvas json we upload to have the destination file's canvas id
				 */
				File srcFile = new File(serverUri.getPath());
				try {
					// Reads the file as JSON with a top-level "canvas" object and writes it back
					// only when its id differs from c.esCanvasId. A parse or write failure is
					// rethrown as an ExecutionException.
					JSONObject parentJson = new JSONObject(FileUtil.readFileToString(srcFile));
					JSONObject canvasJson = parentJson.getJSONObject("canvas");
					if (!c.esCanvasId.equals(canvasJson.opt("id"))) {
						
						canvasJson.put("id", c.esCanvasId);
						FileUtil.writeFile(srcFile, parentJson.toString());
					}
				} catch (Exception ex) {
					throw new ExecutionException(ex);
				}
				
				
				
				// if 404, then try post first
				if (destinationNotFound) {	
					// Destination missing: a successful POST skips both later steps, while a
					// failed POST falls through to the PUT attempt.
					ApiRequest.Future<Void> serverJsonPostFuture = api.serialPostCanvasJson(token, c, new File(serverUri.getPath()));
					try {
						serverJsonPostFuture.get();
					} catch (Exception e) {
						tryPut = true;
					}
				}
							
	
				// copy the file up to the server storage
				ApiRequest.Future<Void> serverJsonPutFuture = null;
				boolean tryPost = false;
				// Runs when the destination exists, or when the first POST failed.
				if (tryPut) {
					try {
						serverJsonPutFuture = api.serialPutCanvasJson(token, c, new File(serverUri.getPath()));
						serverJsonPutFuture.get();
					} catch (Exception e) {
						// A failed PUT falls back to POST only if the first path was not POST; for
						// example, HEAD 200 then PUT 500 leads to a POST, while HEAD 404, POST
						// failure and PUT 500 rethrow.
						tryPost = !destinationNotFound;
						
						if (failQuietlyOnBadRequest(contentDao, serverJsonPutFuture)) {
							return false;
						} else if (!tryPost){
							throw e;
						}
					}					
				}
				
				// If this fallback POST fails with a status that is not 4xx, the exception is
				// rethrown and the flag stays set.
				if (tryPost) {
					ApiRequest.Future<Void> serverJsonPostFuture = null;
					try {
						serverJsonPostFuture = api.serialPostCanvasJson(token, c, new File(serverUri.getPath()));
						serverJsonPostFuture.get();
						
					} catch (ExecutionException e) {
						// Uses this POST's response code; other errors still throw.
						if (failQuietlyOnBadRequest(contentDao, serverJsonPostFuture)) {
							return false;
						}
						throw e;
					}
				}
				
				// clear upload status flag 2 (canvas upload)
				contentDao.removeUploadStatusFlag(c.uuid, 2);
				contentDao.notifyChanges();
			}			
		} 	
		return true;
	}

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
		// The boolean result of upload is not used here; a quietly ended call still counts as
		// finished without failure.
		upload(db, api, content);
	}
	

}
