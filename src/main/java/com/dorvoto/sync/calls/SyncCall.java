/*
 * Base for one queued unit of server work. run fetches the database helper and REST client, calls
 * the subclass's runSync and records failure, completion and progress; the helper is released at
 * the end even on error. Queued duplicates are folded through coalesceQueued, which subclasses
 * implement with mergeDefaults to move flags and listeners to the surviving call. Progress is kept
 * as units synced out of unitsToSync, and the attached SyncService is told of each change.
 */
package com.dorvoto.sync.calls;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.SyncService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a call to the server with an update indicator so the 
 * user knows a server call is in progress. 
 */
abstract public class SyncCall implements Runnable {

	private Context context;
	private String id;
	private boolean canceled;
	private boolean completed;
	private boolean failed;
	private boolean indicateToUser;
	/**
	 * Defaults to true; subclasses that only read from the server clear it.
	 */
	private boolean isWriteCall = true;
	private boolean triggerFileUploads; 
	/**
	 * Set by mergeDefaults when a merge cancelled a call that had already started, and cleared by
	 * onRestart.
	 */
	private boolean hasCoalesceCancelledRunner = false;
	
	private long unitsToSync;
	private long unitsSynced;
	/**
	 * -1 until setDelay or setStartTime is called; mergeDefaults keeps the earlier start time.
	 */
	private long startTime = -1;
	private long delay = -1;
	
	private Set<SyncCallListener> listeners = new HashSet<SyncCall.SyncCallListener>();

	private SyncService syncService;

	public interface SyncCallListener {
		public void onFinished(boolean error);
	}
		

	public SyncCall(Context context, String id) {
		this.id = id;
		this.context = context.getApplicationContext();
		setUnitsToSync(100);
		setProgress(0);
	}
	
	/**
	 * Combines two calls into replacement. Each flag ends up set if either call had it set, the
	 * earlier start time is kept, and every listener moves from source to replacement.
	 */
	protected static void mergeDefaults(SyncCall source, SyncCall replacement, boolean didCancelExecutedRunner) {
		replacement.setIndicateToUser(source.getIndicateToUser() || replacement.getIndicateToUser());
		// For example, start times 5000 and 3000 give 3000, so the merged call runs no later than
		// the earlier one wanted.
		replacement.setStartTime(Math.min(replacement.getStartTime(), source.getStartTime()));
		replacement.setTriggerFileUploads(source.isTriggerFileUploads() || replacement.isTriggerFileUploads());
		replacement.setIsWriteCall(source.isWriteCall() || replacement.isWriteCall());
		replacement.hasCoalesceCancelledRunner = replacement.hasCoalesceCancelledRunner || didCancelExecutedRunner;
		replacement.listeners.addAll(source.listeners);
		// Clearing source's set ensures each listener is held by only one of the two calls.
		source.listeners.clear();
	}
	
	public void addSyncCallListener(SyncCallListener l) {
		listeners.add(l);
	}
	
	abstract public SyncCall coalesceQueued(SyncCall c);
	
	public boolean failed() {
		return failed;
	}
	
	public long getDelay() {
		return delay;
	}
	

	public String getId() {
		return id;
	}
	
	public boolean getIndicateToUser() {
		return indicateToUser;
	}
	

	public Set<SyncCallListener> getListeners() {
		return listeners;
	}

	public long getStartTime() {
		return startTime;
	}

	public SyncService getSyncService() {
		return syncService;
	}

	public long getUnitsSynced() {
		return unitsSynced;
	}

	public long getUnitsToSync() {
		return unitsToSync;
	}
	
	public boolean hasCoalesceCancelledRunner() {
		return hasCoalesceCancelledRunner;
	}
	
	public boolean isCanceled() {
		return canceled;
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isTriggerFileUploads() {
		return triggerFileUploads;
	}

	public boolean isWriteCall() {
		return isWriteCall;
	}

	public void onCancel() {
		canceled = true;
	}
	
	public void onRestart() {
		canceled = false;
		completed = false;
		failed = false;
		hasCoalesceCancelledRunner = false;
	}
	
	@Override
	final public void run() {	
		try {
			DbHelper db = DbHelper.get(context); 
			setProgress(0);
			runSync(db, RestApi.get(context));
			setProgress(100);
		} catch (Exception e) {
			failed = true;
			// A cancelled call or a lost connection still counts as failed but is not logged or
			// reported as an analytics event.
			if (!isCanceled() && syncService.isConnected()) {
				e.printStackTrace();
				Map<String, String> attr = new HashMap<String, String>();
				attr.put("Class", this.getClass().toString());
				attr.put("Error", e.getMessage());
				attr.put("Error Class", e.getClass().toString());
				FlurryAgent.logEvent("Sync failed", attr);
			}
		} finally {
			// Runs on success and on failure, releasing the helper fetched at the start of run.
			completed = true;
			DbHelper.releaseHelper();
		}
	}
	
	abstract public void runSync(DbHelper db, RestApi api) throws Exception;

	
	
	/**
	 * Sets delay and startTime together, so each can be read back consistently.
	 */
	public void setDelay(long d) {
		delay = d;
		startTime = System.currentTimeMillis() + d;
	}
	
	public void setIndicateToUser(boolean indicateToUser) {
		this.indicateToUser = indicateToUser;
	}
	
	
	public void setIsWriteCall(boolean isWriteCall) {
		this.isWriteCall = isWriteCall;
	}

	protected void setProgress(long progress) {
		// Multiplication comes first, so with unitsToSync 250 and progress 50 this is 12500/100 =
		// 125.
		this.unitsSynced = unitsToSync * progress / 100;
		if (syncService != null) {
			syncService.fireStateChange();
		}
	}

	/**
	 * Keeps delay consistent with time; a start time already in the past gives a negative delay.
	 */
	public void setStartTime(long time) {
		startTime = time;
		delay = time - System.currentTimeMillis();
	}
	
	public void setSyncService(SyncService syncService) {
		this.syncService = syncService;
	}
		
	public void setTriggerFileUploads(boolean triggerFileUploads) {
		this.triggerFileUploads = triggerFileUploads;
	}
	
	public void setUnitsToSync(long unitsToSync) {
		this.unitsToSync = unitsToSync;
	}
	
	@Override
	public String toString() {
		return id;
	}
	
}
