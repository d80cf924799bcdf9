package com.dorvoto.db.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import com.dorvoto.db.entities.Entity;

import java.util.List;

/**
 * Base loader for entity lists that reloads when anything under contentUri changes; subclasses
 * supply only the query, which runs off the UI thread.
 */
public abstract class OrmLiteListLoader<T extends Entity> extends AsyncTaskLoader<List<T>>{

    private List<T> list;

    private Context context = null;
    private DbHelper helper;

    /**
     * Callbacks are posted to the main looper so onContentChanged runs on the UI thread, as loader
     * state changes require.
     */
    private ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())){

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onContentChanged();
        }
    };

    private Uri contentUri;

    public OrmLiteListLoader(Context context, Uri contentUri) {
        super(context);

        this.context = context;
        helper = DbHelper.get(context);

        this.contentUri = contentUri;
        // Registered for descendants too, so changes to any child URI also trigger a reload; the
        // observer is removed only in onReset.
        context.getContentResolver().registerContentObserver(this.contentUri, true, observer);

    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(List<T> data) {
        if (isReset()) {
            // An async query came in while the loader is stopped
            return;
        }

        // The result is kept even when stopped, so onStartLoading can redeliver it without
        // querying again.
        list = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }

    }

    /* Runs on a separate thread */
    @Override
    public List<T> loadInBackground() {
        return queryForAll(helper);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        context.getContentResolver().unregisterContentObserver(observer);

        // Each loader takes a helper in its constructor and releases it here, so reset must happen
        // exactly once per loader.
        DbHelper.releaseHelper();

    }

    @Override
    protected void onStartLoading() {

        // takeContentChanged clears the flag, so it is read only once and kept in a local.
        boolean changed = takeContentChanged();

        if(!changed){
            if(list != null)
                deliverResult(list);
        }

        if (changed || list == null) {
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

    protected abstract List<T> queryForAll(DbHelper helper);
}
