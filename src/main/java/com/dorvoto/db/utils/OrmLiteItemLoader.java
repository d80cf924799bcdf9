package com.dorvoto.db.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import com.dorvoto.db.dao.BaseDao;

public abstract class OrmLiteItemLoader<T> extends AsyncTaskLoader<T> {

    private DbHelper helper;
    private Context context;
    private Uri contentUri;
    private T item;

    /**
     * Callbacks run on the main thread; both onChange overloads mark the content changed.
     */
    private ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {


        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onContentChanged();
        }
    };

    /**
     * Takes a helper reference and starts observing at once; both are released only in onReset.
     */
    public OrmLiteItemLoader(Context c, Uri registerOn) {
        super(c);
        this.context = c;
        this.helper = DbHelper.get(c);
        this.contentUri = registerOn;
        // Passing true also reports changes on URIs below contentUri.
        context.getContentResolver().registerContentObserver(this.contentUri, true, observer);
    }

    @Override
    public void deliverResult(T item) {
        // The loaded item is dropped and not cached.
        if (isReset()) {
            // The loader has been reset; ignore the result and invalidate the data.
            // This can happen when the Loader is reset while an asynchronous query
            // is working in the background. That is, when the background thread
            // finishes its work and attempts to deliver the results to the client,
            // it will see here that the Loader has been reset and discard any
            // resources associated with the new data as necessary.
            return;
        }

        // Cached even when stopped, so the next onStartLoading can deliver it without reloading.
        this.item = item;
        if (isStarted()) {
            // If the Loader is started, immediately deliver its results.
            super.deliverResult(item);
        }
    }

    public final BaseDao<?> getDao(DbHelper helper) {
        return null;
    }

    protected abstract T queryForItem(DbHelper helper);

    @Override
    public T loadInBackground() {
        return queryForItem(helper);
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        super.onReset();
        onStopLoading();
        context.getContentResolver().unregisterContentObserver(observer);
        // Balances the DbHelper.get in the constructor.
        DbHelper.releaseHelper();

    }

    @Override
    protected void onStartLoading() {
        // Reading the flag also clears it, so a change is acted on once.
        boolean changed = takeContentChanged();
        if (!changed && item != null) {
            deliverResult(item);
        }

        // A null cached item always triggers a load, so a query returning null reloads on each
        // start.
        if (changed || item == null) {
            // Force a new load
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}
