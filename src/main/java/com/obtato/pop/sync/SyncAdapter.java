/*
 * Runs Android account syncs. Each run first performs the general sync and then reads an integer
 * target from the extras to pick at most one narrower operation, and all of this work goes through
 * a lazily created SyncHelper. The fetch and sync operations catch IOException and count it in the
 * current SyncResult, and they pass ApiCallException to ApiCallException.handleError. The local
 * deletes and the element update call the helper directly. When the extras carry a non-empty sync
 * id, a SyncEvent is posted on the default EventBus so the requester can tell that its sync has
 * finished.
 */
package com.obtato.pop.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;

import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.event.SyncEvent;
import com.obtato.pop.util.Log;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Codes a caller puts under SYNC_TARGET. A code not listed here falls to the default branch,
	 * and then only the general sync runs.
	 */
	public final static int SYNC_TARGET_NONE = 0;
	public final static int SYNC_TARGET_PROJECT_LIST = 3;
	public final static int SYNC_TARGET_PROJECT_FULL = 4;
	public final static int SYNC_TARGET_COMMENTS = 6;
	public final static int SYNC_TARGET_NOTIFICATION = 7;
	public final static int SYNC_TARGET_USER = 8;
	public final static int SYNC_UPDATE_ELEMENT = 10;
	public final static int SYNC_DELETE_LOCAL_ELEMENT = 11;
	public final static int SYNC_UPDATE_MOCKUP = 9;
	public final static int SYNC_DELETE_LOCAL_MOCKUP = 12;
	public final static int SYNC_DELETE_LOCAL_PROJECT = 14;
	public final static int SYNC_UPDATE_PROJECT = 13;
	public final static int SYNC_UPDATE_COMMENT = 15;
	public final static int SYNC_DELETE_LOCAL_COMMENT = 16;

	/**
	 * Extras key whose int value selects the targeted operation.
	 */
	public final static String SYNC_TARGET = "com.obtato.pop.sync.SYNC_TARGET";

	/**
	 * Extras key for a caller-chosen string that is sent back in the SyncEvent once the run ends.
	 */
	public static final String SYNC_ID = "com.obtato.pop.sync.SYNC_ID";

	public static final String TAG = SyncAdapter.class.getSimpleName();
	
	private final Context mContext;
	
	/**
	 * Created on the first sync and reused by later syncs on this adapter instance.
	 */
	private SyncHelper mSyncHelper;
	
	/**
	 * Replaced at the start of every onPerformSync, so the helper methods record I/O errors
	 * against the run in progress.
	 */
	private SyncResult mSyncResult;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
		Log.d(TAG, "SyncAdapter construct");
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		
		Log.d(TAG, "onPerformSync");
		
		// Stored before any work, so each step below records into this run's result.
		mSyncResult = syncResult;
		
		if (mSyncHelper == null) {
			mSyncHelper = new SyncHelper(mContext);
		}
		
		// Runs whatever the target is, and always before the targeted step.
		defaultSync();
		
		// handle different sync scopes
		if (extras != null) {
			// A missing key gives SYNC_TARGET_NONE, which no case handles, so only the general
			// sync runs.
			int target = extras.getInt(SYNC_TARGET, SYNC_TARGET_NONE);
			switch(target){
			
			case SYNC_TARGET_PROJECT_LIST:
				
				Log.d(TAG, "SYNC_TARGET_PROJECT_LIST");
				
				syncProjectList();
				
				break;
			case SYNC_TARGET_PROJECT_FULL:
				
				Log.d(TAG, "SYNC_TARGET_PROJECT_FULL");
				
				// Each case reads its ids from the extras under fixed keys. An absent key gives
				// null, which is passed on unchanged.
				String projectClientId = extras.getString("com.obtato.pop.data.PROJECT_CLIENT_ID");
				
				syncProjectFull(projectClientId);
				
				break;
			case SYNC_TARGET_COMMENTS:
				
				Log.d(TAG, "SYNC_TARGET_COMMENTS");
				
				String mpid = extras.getString("com.obtato.pop.data.PROJECT_CLIENT_ID");
				
				String mmid = extras.getString("com.obtato.pop.data.MOCKUP_CLIENT_ID");
				
				syncComments(mpid, mmid);
				
				break;
			case SYNC_TARGET_NOTIFICATION:
				
				Log.d(TAG, "SYNC_TARGET_NOTIFICATION");
				
				syncNotification();
				
				break;
			case SYNC_TARGET_USER:
				
				String userId = extras.getString("com.obtato.pop.data.USER_ID");
				
				syncUser(userId);
				
				break;
			case SYNC_UPDATE_MOCKUP:
				
				Log.d(TAG, "SYNC_UPDATE_MOCKUP");
				
				// Update cases identify records by server ids, while the delete-local cases use
				// client ids.
				String pid = extras.getString("com.obtato.pop.data.PROJECT_SERVER_ID");
				
				String mid = extras.getString("com.obtato.pop.data.MOCKUP_SERVER_ID");
				
				updateMockup(pid, mid);
				
				break;
			case SYNC_UPDATE_ELEMENT:
				
				Log.d(TAG, "SYNC_UPDATE_ELEMENT");
				
				String mockupServerId = extras.getString("com.obtato.pop.data.MOCKUP_SERVER_ID");
				
				String elementServerId = extras.getString("com.obtato.pop.data.ELEMENT_SERVER_ID");
				
				String projectClientId2 = extras.getString("com.obtato.pop.data.PROJECT_CLIENT_ID");
				
				String mockupClientId2 = extras.getString("com.obtato.pop.data.MOCKUP_CLIENT_ID");
				
				// Passes both the server ids and the client ids of the element's mockup and
				// project on to the helper.
				updateElement(mockupServerId, elementServerId, projectClientId2, mockupClientId2);
				
				break;
			case SYNC_DELETE_LOCAL_ELEMENT:
				
				Log.d(TAG, "SYNC_DELETE_LOCAL_ELEMENT");
				
				String projectClientId3 = extras.getString("com.obtato.pop.data.PROJECT_CLIENT_ID");
				
				String mockupClientId3 = extras.getString("com.obtato.pop.data.MOCKUP_CLIENT_ID");
				
				String elementClientId = extras.getString("com.obtato.pop.data.ELEMENT_CLIENT_ID");
				
				deleteLocalElement(projectClientId3, mockupClientId3, elementClientId);
				
				break;
			case SYNC_DELETE_LOCAL_MOCKUP:
				
				Log.d(TAG, "SYNC_DELETE_LOCAL_MOCKUP");
				
				String projectClientId4 = extras.getString("com.obtato.pop.data.PROJECT_CLIENT_ID");
				
				String mockupClientId4 = extras.getString("com.obtato.pop.data.MOCKUP_CLIENT_ID");
				
				deleteLocalMockup(projectClientId4, mockupClientId4);
				
				break;
			case SYNC_UPDATE_PROJECT:
				
				Log.d(TAG, "SYNC_UPDATE_PROJECT");
				
				String projectServerId = extras.getString("com.obtato.pop.data.PROJECT_SERVER_ID");
				
				updateProject(projectServerId);
				
				break;
			case SYNC_DELETE_LOCAL_PROJECT:
				
				Log.d(TAG, "SYNC_DELETE_LOCAL_PROJECT");
				
				String projectClientId5 = extras.getString("com.obtato.pop.data.PROJECT_CLIENT_ID");
				
				deleteLocalProject(projectClientId5);
				
				break;
			case SYNC_UPDATE_COMMENT:
				
				Log.d(TAG, "SYNC_UPDATE_COMMENT");
				
				String mockupServerId2 = extras.getString("com.obtato.pop.data.MOCKUP_SERVER_ID");
				
				String commentServerId = extras.getString("com.obtato.pop.data.COMMENT_SERVER_ID");
				
				String projectClientId6 = extras.getString("com.obtato.pop.data.PROJECT_CLIENT_ID");
				
				String mockupClientId6 = extras.getString("com.obtato.pop.data.MOCKUP_CLIENT_ID");
				
				updateComment(mockupServerId2, commentServerId, projectClientId6, mockupClientId6);
				
				break;
			case SYNC_DELETE_LOCAL_COMMENT:
				
				Log.d(TAG, "SYNC_DELETE_LOCAL_COMMENT");
				
				String projectClientId7 = extras.getString("com.obtato.pop.data.PROJECT_CLIENT_ID");
				
				String mockupClientId7 = extras.getString("com.obtato.pop.data.MOCKUP_CLIENT_ID");
				
				String commentClientId  = extras.getString("com.obtato.pop.data.COMMENT_CLIENT_ID");
				
				deleteLocalComment(projectClientId7, mockupClientId7, commentClientId);
				
				break;
			default:
				
				Log.d(TAG, "NO TARGET");
				
				break;
			}
		}
		
		// Read after the switch, so the event follows whichever target ran.
		String syncId = extras.getString(SYNC_ID);
		
		if(!TextUtils.isEmpty(syncId)){
			
			// Posted only for a non-empty id, so callers that set none receive no event.
			EventBus.getDefault().post(
					new SyncEvent(1, syncId));
		}
		
		Log.d(TAG, "sync done");
		
	}
	
	/**
	 * Failures are absorbed here, so the targeted step still runs after a failed general sync.
	 */
	private void defaultSync(){
		
		try {
			
			mSyncHelper.performSync();

		} catch (IOException ex) {
			Log.e(TAG, "Error syncing.", ex);
			// A non-zero numIoExceptions marks the run as a soft error for the sync framework,
			// which may then retry it.
			mSyncResult.stats.numIoExceptions++;
		} catch (ApiCallException e) {
			ApiCallException.handleError(mContext, e);
		}
	}
	
	private void syncUser(String userId){

		try {
			
			// Static helper call. It takes the token from the shared helper instance but does not
			// run on that instance.
			SyncHelper.syncUser(mContext, mSyncHelper.getToken(), userId);
			
		} catch (IOException ex) {

			Log.e(TAG, "Error syncing.", ex);
			mSyncResult.stats.numIoExceptions++;
		} catch (ApiCallException e) {
			ApiCallException.handleError(mContext, e);
		}
	}

	private void syncProjectList() {

		try {

			mSyncHelper.syncProjects();

		} catch (IOException ex) {

			Log.e(TAG, "Error syncing.", ex);
			mSyncResult.stats.numIoExceptions++;
		} catch (ApiCallException e) {
			ApiCallException.handleError(mContext, e);
		}
	}

	private void syncProjectFull(String projectClientId) {

		try {

			mSyncHelper.syncProjectFull(projectClientId);
			
		} catch (IOException ex) {
			Log.e(TAG, "Error syncing.", ex);
			mSyncResult.stats.numIoExceptions++;
		} catch (ApiCallException e) {
			ApiCallException.handleError(mContext, e);
		}
	}
	
	private void syncComments(String projectClientId, String mockupClientId){

		try {

			mSyncHelper.syncComments(projectClientId, mockupClientId);
			
		} catch (IOException ex) {

			Log.e(TAG, "Error syncing.", ex);
			mSyncResult.stats.numIoExceptions++;
		} catch (ApiCallException e) {
			ApiCallException.handleError(mContext, e);
		}
	}

	private void syncNotification() {
		
		try {
			
			mSyncHelper.syncNotification();

		} catch (IOException ex) {
			
			Log.e(TAG, "Error syncing.", ex);
			mSyncResult.stats.numIoExceptions++;
		} catch (ApiCallException e) {
			ApiCallException.handleError(mContext, e);
		}
	}
	
	private void updateProject(String projectServerId){
		
		try {
			
			mSyncHelper.fetchProject(projectServerId);
			
		} catch (IOException ex) {
			
			Log.e(TAG, "Error syncing.", ex);
			mSyncResult.stats.numIoExceptions++;
		} catch (ApiCallException e) {
			ApiCallException.handleError(mContext, e);
		}
		
	}
	
	private void deleteLocalProject(String projectClientId){
		
		// There is no try block: this helper method throws no checked exception, so only unchecked
		// failures could leave onPerformSync.
		mSyncHelper.deleteProject(projectClientId, true);
	}
	
	private void updateMockup(String projectServerId, String mockupServerid){

		try {
			
			mSyncHelper.fetchMockup(projectServerId, mockupServerid);
			
		} catch (IOException ex) {
			
			Log.e(TAG, "Error syncing.", ex);
			mSyncResult.stats.numIoExceptions++;
		} catch (ApiCallException e) {
			
			ApiCallException.handleError(mContext, e);
		}
		
	}

	private void deleteLocalMockup(String projectClientId, String mockupClientId){
		
		mSyncHelper.deleteMockup(projectClientId, mockupClientId, true);
	}
	
	private void updateElement(String mockupServerId, String elementServerId, String projectClientId, String mockupClientId){

		// Like the local deletes, it has no exception handling, unlike the fetch methods around
		// it.
		mSyncHelper.updateElement(mockupServerId, elementServerId, projectClientId, mockupClientId);
	}
	
	private void deleteLocalElement(String projectClientId, String mockupClientId, String elementClientId){
		
		mSyncHelper.deleteElement(projectClientId, mockupClientId, elementClientId, true);
	}
	
	private void updateComment(String mockupServerId, String commentServerId, String projectClientId, String mockupClientId){

		try {
			
			mSyncHelper.updateComment(mockupServerId, commentServerId, projectClientId, mockupClientId);
			
		} catch (IOException ex) {
			
			Log.e(TAG, "Error syncing.", ex);
			mSyncResult.stats.numIoExceptions++;
		} catch (ApiCallException e) {
			
			ApiCallException.handleError(mContext, e);
			
			// This handler also prints the stack trace, which the other handlers do not.
			e.printStackTrace();
		}
	}
	
	private void deleteLocalComment(String projectClientId, String mockupClientId, String commentClientId){

		mSyncHelper.deleteComment(projectClientId, mockupClientId, commentClientId, true);
	}
}
