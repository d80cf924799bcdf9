package com.dorvoto.explore;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dorvoto.api.RestApi;
import com.dorvoto.toolbox.ExploreList;

import java.util.Collections;
import java.util.List;

/**
 * Loads comments for one project, using ExploreCache so results survive loader recreation for up
 * to the cache expiry.
 */
public class CommentNetworkLoader  extends AsyncTaskLoader<List<Comment>> {

    private ExploreCache exploreCache = new ExploreCache();

    private Context context;

    private ExploreData exploreData;
    private ExploreList listType;

    public CommentNetworkLoader(Context context, ExploreData exploreData) {
        super(context);

        this.exploreData = exploreData;
        listType = listType;
        this.context = context;
    }

    /**
     * Stores the comment in the cache and shows the merged list at once without a network round
     * trip. An expired cache keeps no local comment, so the list is loaded again instead.
     */
    public void addComment(Comment comment) {
        exploreCache.updateCommentLocally(exploreData, comment);
        List<Comment> comments = exploreCache.getComments(exploreData);
        if (comments == null) {
            onContentChanged();
        } else {
            deliverResult(comments);
        }
    }

    @Override
    public void deliverResult(List<Comment> data) {
        if (isReset()) {
            // An async query came in while the loader is stopped
            return;
        }
        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }
    }

    /* Runs on a separate thread */
    @Override
    public List<Comment> loadInBackground() {
        RestApi api = RestApi.get(context);
        try {
            // With a comment count of zero no request is made and only cached comments are
            // returned.
            if (exploreData.commentCount > 0) {
                Comment[] comments = api.serialLoadComments(exploreData).get();
                exploreCache.updateCommentsFromNetwork(exploreData, comments);
            }

        } catch (Exception e) {
            // Network failures are swallowed; whatever the cache holds is still returned.
            e.printStackTrace();
        }

        List<Comment> comments = exploreCache.getComments(exploreData);
        if (comments == null) {
            // getComments returns null once the cache has expired, so an empty list is delivered
            // instead of null.
            comments = Collections.emptyList();
        }

        return comments;
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
    }

    @Override
    protected void onStartLoading() {
        List<Comment> comments = exploreCache.getComments(exploreData);

        // Cached comments are shown immediately; a null here means expired, which forces a network
        // load.
        if (comments != null) {
            // deliver while caches loads
            deliverResult(comments);
        }

        if (takeContentChanged() || comments == null) {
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
