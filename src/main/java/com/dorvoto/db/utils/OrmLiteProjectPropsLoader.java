package com.dorvoto.db.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.entities.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads projects sorted by dateCreated, either the user's own or shared ones, and reloads on any
 * change under the project DAO's URI.
 */
public class OrmLiteProjectPropsLoader extends AsyncTaskLoader<List<Project>>{

    private List<Project> list;

    private Context context = null;
    private DbHelper helper;

    private boolean myProjectsOnly;

    private ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())){

        @Override
        public void onChange(boolean selfChange) {
            // Observer calls forceLoad directly, so a change reloads even while the loader is
            // stopped, unlike the generic list loader.
            forceLoad();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            forceLoad();
        }
    };

    private Uri contentUri;

    public OrmLiteProjectPropsLoader(Context context, boolean myProjectsOnly) {
        super(context);

        this.context = context;
        helper = DbHelper.get(context);

        this.myProjectsOnly = myProjectsOnly;
        // The watched URI comes from the project DAO, so the helper must be fetched before this
        // line.
        this.contentUri = helper.getProjectDao().getContentUri();
        context.getContentResolver().registerContentObserver(this.contentUri, true, observer);

    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(List<Project> data) {
        if (isReset()) {
            // An async query came in while the loader is stopped
            return;
        }

        list = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }

    }

    /* Runs on a separate thread */
    @Override
    public List<Project> loadInBackground() {

        List<Project> results = helper.getProjectDao()
                .queryForAll(false, null, "dateCreated", false, false,
                        myProjectsOnly ? ProjectDao.MY_PROJECTS_ONLY : ProjectDao.SHARED_PROJECTS_ONLY);

        // A null query result becomes an empty list, so list is non-null after the first load and
        // onStartLoading will not force another.
        if(results == null)
            results = new ArrayList<>();

        return results;
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        context.getContentResolver().unregisterContentObserver(observer);

        // Pairs with DbHelper.get in the constructor; one release per loader.
        DbHelper.releaseHelper();

    }

    @Override
    protected void onStartLoading() {
        // Cached results are delivered first; a reload follows only if content changed or nothing
        // is cached yet.
        if(list != null)
            deliverResult(list);

        if (takeContentChanged() || list == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }

    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

}
