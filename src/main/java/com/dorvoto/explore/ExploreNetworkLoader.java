package com.dorvoto.explore;

import android.content.Context;

import com.dorvoto.api.RestApi;
import com.dorvoto.toolbox.ExploreList;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged explore list loader; pages go into the shared static cache and the merged list is
 * delivered.
 */
public class ExploreNetworkLoader extends NetworkLoader<List<ExploreData>> {

    private static ExploreCache exploreCache = new ExploreCache();

    private Context context;

    private ExploreList listType;
    private int pageToLoad;
    private boolean forcePageLoad;
    private volatile int pageRequest;

    private List<LoadStateListener> listeners = new ArrayList<>();
    private boolean isLoading = false;

    public ExploreNetworkLoader(Context context, ExploreList listType) {
        super(context);

        this.listType = listType;
        this.context = context;
        pageToLoad = 0;

    }

    /**
     * Listeners are notified only on a real change of the loading flag.
     */
    private void setIsLoading(boolean isLoading) {
        if (isLoading != this.isLoading) {
            this.isLoading = isLoading;
            for (LoadStateListener listener : listeners) {
                listener.onLoadStateChanged(listType, this);
            }
        }
    }

    public void addListener(LoadStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void deliverResult(List<ExploreData> data) {
        if (isReset()) {
            // An async query came in while the loader is stopped
            return;
        }
        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }
        // Cleared after every delivery attempt, including when stopped, so the spinner does not
        // stay on.
        setIsLoading(false);
    }

    @Override
    public void forceLoad() {
        super.forceLoad();
        setIsLoading(true);
    }

    public boolean hasMorePagesToLoad() {
        return exploreCache.hasMorePagesToLoad(listType);
    }

    public boolean isLoading() {
        return isLoading;
    }

    /* Runs on a separate thread */
    @Override
    public List<ExploreData> loadInBackground() {
        RestApi api = RestApi.get(context);
        try {
            // -1 marks the requested page as already handled, so repeat loads just return the
            // cache.
            int request = pageRequest;
            int page = pageToLoad;
            if (page != -1) {
                int lastPageLoaded = exploreCache.getLastPageLoad(listType);
                // Without forcePageLoad, a page at or below the last one loaded is not refetched.
                boolean shouldLoad = forcePageLoad || lastPageLoaded< page;
                if (shouldLoad) {
                    ExploreResults results = api.serialLoadExploreList(listType, page).get();
                    exploreCache.updateExploreCache(listType, page, results);
                    // Reset only after success; on failure the page stays pending and the next
                    // load retries it. A newer page request made meanwhile stays pending.
                    if (request == pageRequest) {
                        pageToLoad = -1;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return exploreCache.getExploreData(listType);
    }

    public void loadNextPage() {
        int lastPageLoaded = exploreCache.getLastPageLoad(listType);
        // With page 2 as the last loaded, page 3 is requested.
        pageToLoad = lastPageLoaded+1;
        pageRequest++;
        forceLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
    }

    @Override
    protected void onStartLoading() {
        // Set before any cached delivery, whose deliverResult may clear it again.
        setIsLoading(true);

        List<ExploreData> exploreData = exploreCache.getExploreData(listType);
        if (exploreData != null) {
            // deliver while caches loads
            deliverResult(exploreData);
        }

        if (takeContentChanged() || exploreData == null) {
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
        setIsLoading(false);
    }

    public void refreshAll() {
        pageToLoad = 0;
        pageRequest++;
        // forcePageLoad is never cleared, so after a refresh every requested page is refetched
        // even if cached.
        forcePageLoad = true;
        forceLoad();
    }

    public void removeListener(LoadStateListener listener) {
        listeners.remove(listener);
    }

    public interface LoadStateListener {
        void onLoadStateChanged(ExploreList listType, ExploreNetworkLoader loader);
    }

}
