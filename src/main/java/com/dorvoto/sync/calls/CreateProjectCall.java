/*
 * Pushes one locally created project to the server through the project merge endpoint, waits for
 * the reply and commits each returned project's differences into the local project table. The
 * database work is skipped if the call was cancelled while the request was running.
 */
package com.dorvoto.sync.calls;

import android.content.Context;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

/**
 * Sends a newly created project to the server and merges the server's
 * response into the local database.
 */
public class CreateProjectCall extends SyncEntityCall {
	
	/**
	 * The project being sent; the constructor also passes it and its uuid to the parent entity
	 * call.
	 */
	private Project project;

	public CreateProjectCall(Context context, Project project) {
		super(context, project, "project", project.uuid);
		this.project = project;
	}

	@Override
	public void runSync(DbHelper db, RestApi api) throws Exception {

		// The merge endpoint takes an array, so the single project is wrapped in one.
		ApiRequest.Future<?> future = api.syncMergeProjects(new Project[]{project});
		// Hands the pending request to the parent class before blocking on it.
		setRequestFuture(future);
		// Blocks this worker thread until the server answers; a failed request throws out of
		// runSync.
		Project[] result = (Project[]) future.get();

		if (!isCanceled()) {
			ProjectDao projectDao = db.getProjectDao();
			for (Project t : result) {
				// Each returned project is diffed against the stored row and the differences are
				// written in one batch, and listeners are notified after every project.
				projectDao.findItemDiffs(false, false, null, t).commitDifferencesBatch();
				projectDao.notifyChanges();
			}
		}
		
	}

}
