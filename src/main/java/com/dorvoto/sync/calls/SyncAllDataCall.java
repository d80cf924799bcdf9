/*
 * Brings the local project data in line with the server in two phases. First it collects locally
 * changed ("dirty") projects into an UnsyncedTree, sends them through the merge endpoint, commits
 * the returned projects, purges soft-deleted rows and fills in missing canvas ids on content. Then
 * it drains a queue of refresh ids: the sentinel FULL_REFRESH re-downloads the whole project list,
 * and any other id re-downloads one project's detail. Queued calls with the same id are folded
 * together by coalesceQueued, which moves refresh ids, flags and listeners between instances.
 */
package com.dorvoto.sync.calls;

import android.content.Context;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.dao.ContentDao;
import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.SyncService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class SyncAllDataCall extends SyncCall {
	
	/* 
	 * Refresh ids still to be fetched by this call, and those already done.
	 * Other SyncAllDataCall instances merge their pending refreshes into this
	 * one through coalesceQueued.
	 */
	private static class PendingRefreshes {
		/**
		 * Ids already fetched in this run; addRefresh ignores them, so a merged-in id is not
		 * fetched twice.
		 */
		private Set<Long> completed = new HashSet<Long>();
		private Set<Long> pending = new HashSet<Long>();

		/**
		 * Keeps at most one project id pending next to an optional FULL_REFRESH: adding project 7
		 * while {FULL_REFRESH, 3} is pending leaves {FULL_REFRESH, 7}.
		 */
		private synchronized void addRefresh(long refreshId) {
			if (!completed.contains(refreshId) ) {
				if (refreshId != FULL_REFRESH) {
					Iterator<Long> it = pending.iterator(); 
					while (it.hasNext()) {
						if (it.next() != FULL_REFRESH) {
							it.remove();
						}
					}
					pending.add(refreshId);
				} else {
					pending.add(FULL_REFRESH);
				}
			}			
		}
		
		
	    /**
	     * Reports whether any pending id is a single-project refresh, that is, anything other than
	     * FULL_REFRESH.
	     */
	    private boolean hasProjectRefresh() {
	    	boolean has = false;
        	for (Long l: pending) {
        		if (l != FULL_REFRESH) {
        			has = true;
        			break;
        		}
        	}		
	    	return has;
	    }
	    
	    /**
	     * Returns FULL_REFRESH ahead of any project id, then an arbitrary project id, and -1 once
	     * nothing is pending, which ends the loop in runSync.
	     */
	    public synchronized long getNext() {
	    	if (pending.contains(FULL_REFRESH)) {
	    		return FULL_REFRESH;
	    	} else if (pending.size() > 0) {
        		return pending.iterator().next();
        	} else {
        		return -1;
	    	}
	    }		
		
		
	    /**
	     * With mergeUnsyncedTree false, a project id from r is dropped whenever this set already
	     * holds a project id. FULL_REFRESH is always taken unless it has already completed.
	     */
	    public synchronized void merge(PendingRefreshes r, boolean mergeUnsyncedTree) {
			for (Long id : r.pending) {
				// always take the full refresh; skip project refreshes when one is
				// already pending, unless mergeUnsyncedTree is set
				if (id == FULL_REFRESH || mergeUnsyncedTree || !hasProjectRefresh()) {
					addRefresh(id);
				}
			}
		}

	    /**
	     * Moving the id into completed stops later merges from queuing it again during this run.
	     */
	    public synchronized void setRefreshCompleted(long id) {
			completed.add(id);			
			pending.remove(id);
		}

	    @Override
	    public String toString() {
	    	return pending.toString();
	    }		
		
	}


	/**
	 * Sentinel for "refresh every project"; Long.MIN_VALUE is used so it is distinct from -1,
	 * which getNext returns for "nothing pending".
	 */
	private static long FULL_REFRESH = Long.MIN_VALUE;
    
    /**
     * Refresh ids owned by this call; coalesceQueued may pour another call's ids into it.
     */
    private PendingRefreshes refreshes = new PendingRefreshes();
    /**
     * The request currently in flight, kept so onCancel from another thread can cancel it.
     */
    private volatile ApiRequest.Future<?> requestFuture;
    private Context context;
    
     
	/**
	 * Used by createSync: no refresh ids are queued, so runSync only sends the unsynced tree.
	 * isWriteCall keeps the parent's default of true.
	 */
	protected SyncAllDataCall(Context context) {
		super(context, "full-content");
		this.context = context;
        setTriggerFileUploads(true);
	}

	/**
	 * Queues projectId as the first refresh. With triggerDataUploads set, the call counts as a
	 * write only when modification rows exist locally.
	 */
	private SyncAllDataCall(Context context, long projectId, boolean triggerDataUploads) {
		super(context, "full-content");
		this.context = context.getApplicationContext();
		refreshes.addRefresh(projectId);
		
		if (triggerDataUploads) {
			// pending local modifications make this a write call
			boolean hasQueuedLocalChanges = false;
			
			if (DbHelper.get(context).getModDataDao().countOf() > 0) {
				hasQueuedLocalChanges = true;
			}
			
			// Releases the helper obtained by DbHelper.get just above, keeping the get/release
			// calls paired.
			DbHelper.releaseHelper();
			
			setIsWriteCall(hasQueuedLocalChanges);
			setTriggerFileUploads(true);			
		} else {
			setIsWriteCall(false);
			setTriggerFileUploads(false);
		}
	}

	public static SyncAllDataCall createFullRefresh(Context context) {
		return new SyncAllDataCall(context, FULL_REFRESH, false);
	}

	public static SyncAllDataCall createProjectRefresh(Context context, long projectId) {
		return new SyncAllDataCall(context, projectId, false);
	}

	public static SyncAllDataCall createSync(Context context) {		
		return new SyncAllDataCall(context);
	}
	
	/*
	* Full refresh that also uploads local changes when a sync is required.
	*/
	public static SyncAllDataCall createSyncFullRefresh(User user, Context context) {
		// Unlike the other factories, this one checks the local queues, so it becomes a write call
		// and triggers file uploads only when syncRequired finds pending work.
		return new SyncAllDataCall(context, FULL_REFRESH, syncRequired(user, context));
	}
	
	/**
	 * Returns the server's copy of item with a canvas id. If the init request fails, the content
	 * is fetched instead, and an ExecutionException is thrown when neither yields a canvas id.
	 */
	private Content setContentCanvasId(RestApi api, Project project, Content item) throws Exception {
		
		// init the canvas id, falling back to fetching the content
		Content remote;
		try {
			remote = api.serialInitEsCanvasId(item, project).get();
		} catch (ExecutionException e) {
			remote = api.serialGetContent(project, item.id).get();
		}
			
		if (remote.esCanvasId == null) {
			throw new ExecutionException(new IllegalStateException("unable to get canvas id"));
		} else {
			/*
			 *  Otherwise save the canvas id.
			 */
			remote.setParent(project);
			// Only the seq is carried over from the local item; the other fields come from the
			// server response.
			remote.seq = item.seq;  // keep the local seq
			return remote;
		}
	}

	public static boolean syncRequired(User user, Context context) {
		return syncRequired(user, context, SyncService.getInstance(context));
	}
	
	/**
	 * True when the sync service has writes pending, or when a user is given and any of five local
	 * queues is non-empty: modification rows, content uploads, canvas uploads, canvas images or
	 * app icons.
	 */
	public static boolean syncRequired(User user, Context context, SyncService s) {
		boolean hasQueuedLocalChanges = false;
		
		DbHelper db = DbHelper.get(context);
		hasQueuedLocalChanges = s.hasWritesPending() || 
				(user != null &&
				 (db.getModDataDao().countOf() > 0
				  || db.getContentDao().queryForPendingUploads().size() > 0
				  || db.getContentDao().queryForPendingCanvasUploads().size() > 0
				  || db.getCanvasImgDao().queryForPendingUploads().size() > 0
				  || db.getAppIconDao().queryForPendingUploads().size() > 0
				 ));
		
		DbHelper.releaseHelper();
		return hasQueuedLocalChanges;
	}
	
	/**
	 * Permanently removes soft-deleted projects, properties, content and hot spots after the
	 * server state has been merged.
	 */
	public final void cleanSoftDeletes(DbHelper db) {
		db.getProjectDao().purgeSoftDeletes();
		db.getPropertyDao().purgeSoftDeletes();
		db.getContentDao().purgeSoftDeletes();
		db.getHotSpotDao().purgeSoftDeletes();
	}

	/**
	 * Folds queued call c into this one and returns the call that remains, or null when c is
	 * neither the same kind of call nor an entity call.
	 */
	@Override
	public SyncCall coalesceQueued(SyncCall c) {
		SyncCall result = this;
		
		if (c == this) {
		} else if (c.getId().equals(this.getId())) {
			// A queued write call wins. It absorbs this call's refresh ids without duplicate
			// project refreshes, takes its listeners and flags, and is returned in place of this
			// call.
			if (c.isWriteCall()) {
				((SyncAllDataCall) c).mergeRefreshIds(refreshes, false);
				mergeDefaults(this, c, true);
				result = c;  // replace the pending call with an updated call
			} else {
				// Otherwise this call takes c's refresh ids, including extra project ids, and c's
				// listeners, and stays the survivor.
				mergeRefreshIds(((SyncAllDataCall) c).refreshes, true);
				mergeDefaults(c, this, false);
			}
			
		} else if (c instanceof SyncEntityCall) {
			// An entity call hands its listeners and flags to this call and is marked as a
			// coalesced cancel.
			mergeDefaults(c, this, true);
		} else {
			result = null;
		}
		return result;
	}
	
	public void mergeRefreshIds(PendingRefreshes r, boolean mergeUnsyncedTree) {
		this.refreshes.merge(r, mergeUnsyncedTree);
	}
	
	@Override
	public void onCancel() {
		super.onCancel();
		// The null check covers a cancel that arrives before any request has started; cancel(true)
		// allows the running request to be interrupted.
		if (requestFuture != null) {
			requestFuture.cancel(true);
		}
	}
	

	@Override
	public void runSync(DbHelper db, RestApi api) throws Exception {

		UnsyncedTree unsyncedTree = new UnsyncedTree(this.context);
		// Sends the dirty projects only if UnsyncedTree found local changes; otherwise the call
		// goes straight to the refresh loop.
		if (!unsyncedTree.isEmpty() ) {
			Project[] tea = unsyncedTree.getDirtyList().toArray(new Project[0]);
			// Progress is scaled to 100 units per dirty project, so 3 projects give 300 units.
			setUnitsToSync(100 * tea.length);
			setProgress(0);
			requestFuture = api.syncMergeProjects(tea);
			Project[] result = (Project[]) requestFuture.get();
			// Projects just returned by the merge are marked completed, so the refresh loop won't
			// fetch them again.
			for (Project t : result) {
				refreshes.setRefreshCompleted(t.getServerId());
			}
			
			ProjectDao projectDao = db.getProjectDao(); 
			ContentDao contentDao = db.getContentDao(); 			
			if (!isCanceled()) {
				for (int i=0; i<result.length; i++) {
					projectDao.findItemDiffs(false, false, null, result[i]).commitDifferencesBatch();
					// Integer division comes first: with 3 results the steps are 80/3 = 26, giving
					// 0, 26 and 52.
					setProgress(80 / result.length * i);
				}				
				cleanSoftDeletes(db);
				setProgress(90);
			}
			
			Collection<Content> contentElectNewCanvasId = new ArrayList<Content>();			

	        // now fill in any missing canvas ids
			if (!isCanceled()) {
				// Each item is re-read from the database so the latest stored row is sent, and its
				// parent project is looked up by uid to build the request.
				for (Content c : unsyncedTree.getContentRequiringEsCanvasId()) {
					c = contentDao.queryForSameId(c);
					Project project = projectDao.queryForId(c.getParentUid()); 
					contentElectNewCanvasId.add(setContentCanvasId(api, project, c));
				}	
			}
			

			// The updates are written only after every canvas id has been fetched, so a failure in
			// that loop writes none of them.
			if (!isCanceled()) {
				for (Content c : contentElectNewCanvasId) {
					contentDao.updateFromServer(c);
				}
			}
			
		}
		

		// Loops until getNext returns -1 or the call is cancelled. Ids that coalesceQueued merges
		// in meanwhile are picked up on a later pass.
		while (true) { 
			long id =  refreshes.getNext();
			if (id == -1 || isCanceled()) {
				break;
			}
			if (id == FULL_REFRESH) {
				requestFuture = api.serialGetAllProjects();
				Project[] result = (Project[]) requestFuture.get();
				if (isCanceled()) {
					return;
				}
				// Diffs the stored project list against the server's full list, restricted to
				// MY_PROJECTS_ONLY, and commits the differences in one batch.
				db.getProjectDao()
					.findListDiffs(true, false, Arrays.asList(result), ProjectDao.MY_PROJECTS_ONLY)
					.commitDifferencesBatch();
			} else {
				requestFuture = api.serialGetProjectDetail(id);
				Project result = (Project) requestFuture.get();
				if (isCanceled()) {
					break;
				}
				db.getProjectDao().findItemDiffs(true, true, null, result).commitDifferencesBatch();
			}
			
			// Reached only when the fetch succeeded and was not cancelled, so a failed id never
			// moves into completed.
			refreshes.setRefreshCompleted(id);
		}
		
		setProgress(100);
		return;
	}


}
