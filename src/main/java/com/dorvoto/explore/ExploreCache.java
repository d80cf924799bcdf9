/*
 * Keeps caches for explore lists and per-entry comments in static fields, so every instance shares
 * the same data. Explore pages are stored per list type and merged into one deduplicated list on
 * each append. Comments are kept per entry uuid in an LRU cache, each with an uptime deadline that
 * network and local updates push forward. Expired comment entries report null so loaders know to
 * fetch again, and a locally added comment also rewrites the commentCount of matching cached
 * explore entries.
 */
package com.dorvoto.explore;

import android.os.SystemClock;
import android.support.v4.util.LruCache;

import com.dorvoto.toolbox.ExploreList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExploreCache {

    /**
     * One cached value per list type, created on the first update for that type.
     */
    private static Map<ExploreList, ExploreCachedValue> exploreCache = new HashMap<>();

    /**
     * Holds comment state for at most ten entries, keyed by entry uuid; the least recently used
     * entry is evicted first.
     */
    private static LruCache<String, CommentCacheValue> commentCache = new LruCache<>(10);


    /**
     * Creates an empty value on a miss; a new value has expire 0, so it counts as expired until
     * the first put. Locking commentCache makes the get-then-put one step across loader threads.
     */
    private CommentCacheValue getCachedCommentValue(ExploreData exploreData) {
        synchronized (commentCache) {
            CommentCacheValue commentCacheValue = commentCache.get(exploreData.uuid);
            if (commentCacheValue == null) {
                commentCacheValue = new CommentCacheValue();
                commentCache.put(exploreData.uuid, commentCacheValue);
            }
            return commentCacheValue;
        }
    }

    private void updateCommentsCache(ExploreData exploreData, Comment ... comments) {
        CommentCacheValue cacheValue = getCachedCommentValue(exploreData);
        cacheValue.putAllFromNetwork(comments);
    }


    /**
     * Returns null while the entry is expired, and also when the entry was refreshed but has never
     * received a comment.
     */
    public List<Comment> getComments(ExploreData exploreData) {
        CommentCacheValue cacheValue = getCachedCommentValue(exploreData);

        // cache has expired no results to show yet
        if (cacheValue.hasExpired()) {
            return null;
        }

        return cacheValue.getAsSortedList();
    }

    public List<ExploreData> getExploreData(ExploreList listType) {
        ExploreCachedValue cachedValue = exploreCache.get(listType);
        return cachedValue == null ? null : cachedValue.projects;
    }


    /**
     * -1 when the list type has never been loaded, so the next page a loader asks for is 0.
     */
    public int getLastPageLoad(ExploreList listType) {
        ExploreCachedValue cachedValue = exploreCache.get(listType);
        return cachedValue == null ? -1 : cachedValue.lastPage;
    }

    public boolean hasMorePagesToLoad(ExploreList listType) {
        ExploreCachedValue cachedValue = exploreCache.get(listType);
        return cachedValue != null && cachedValue.hasMorePagesToLoad();
    }



    /**
     * An expired entry is left alone, so getComments keeps returning null and the caller reloads
     * instead. Otherwise the comment is merged in through the network path, which pushes expiry
     * two minutes ahead, and the new total is copied to cached explore entries with the same uuid.
     */
    void updateCommentLocally(ExploreData exploreData, Comment comment) {
        if (getCachedCommentValue(exploreData).hasExpired()) {
            return;
        }
        updateCommentsCache(exploreData, comment);
        List<Comment> comments = getComments(exploreData);
        updateCommentsCount(exploreData.uuid, comments != null ? comments.size() : 0);
    }

    /**
     * Walks every list type, since one entry can appear in several lists; the ExploreData objects
     * are the ones getExploreData hands out, so loaders see the new count.
     */
    public void updateCommentsCount(String exploreDataUuid, int commentCount) {
        for (ExploreCachedValue cachedValue : exploreCache.values()) {
            if (cachedValue.projects != null) {
                for (ExploreData data : cachedValue.projects) {
                    if (data.uuid.equals(exploreDataUuid)) {
                        data.commentCount = commentCount;
                    }
                }
            }
        }
    }

    void updateCommentsFromNetwork(ExploreData exploreData, Comment[] comments) {
        updateCommentsCache(exploreData, comments);
    }

    /**
     * pageable is the page index being stored.
     */
    public void updateExploreCache(ExploreList listType, int pageable, ExploreResults results) {
        ExploreCachedValue cachedValue = exploreCache.get(listType);
        if (cachedValue == null) {
            cachedValue = new ExploreCachedValue(listType);
            exploreCache.put(listType, cachedValue);
        }
        cachedValue.append(results, pageable);
    }

    private class ExploreCachedValue {
        public int lastPage;
        private Map<Integer, ExploreResults> pages = new LinkedHashMap<>();
        public ExploreList listType;
        public List<ExploreData> projects;

        public ExploreCachedValue(ExploreList listType) {
            this.listType = listType;
        }

        public void append(ExploreResults results, int page) {

            // Storing page N drops stored pages after N: with pages 0 to 3 held and N = 1, size is
            // 4 and the loop removes keys 2 and 3, so reloading an early page discards the later
            // ones.
            pages.put(page, results);

            int size = pages.size();
            for (int i = page + 1; i < size; i++ ) {
                pages.remove(i);
            }

            Set<String> uuids = new HashSet<>();
            List<ExploreData> projects = new ArrayList<>();

            // iterate on order of pages
            for (int i = 0; i< pages.size(); i++) {
                ExploreResults r = pages.get(i);
                if (r.results != null) {
                    for (ExploreData d : r.results) {
                        if (!uuids.contains(d.uuid)) {
                            projects.add(d);
                            uuids.add(d.uuid);
                        }

                    }
                }
            }

            this.projects = projects;
            // Set to the page just stored even when it is lower than before, which lets a reload
            // of page 0 restart paging from 1.
            lastPage = page;
        }

        /**
         * True only when the highest stored page has a next link and fewer pages are stored than
         * the list type's maximum.
         */
        public boolean hasMorePagesToLoad() {
            int size = pages.size();
            boolean hasNext = size == 0 ? false : pages.get(size - 1).next != null;
            return hasNext && pages.size() < listType.getMaxPages();
        }
    }

    /**
     * all maps uuid to comment, so a comment received again replaces its old copy; sorted is built
     * lazily and cleared on each change; expire is an uptime deadline in milliseconds.
     */
    private class CommentCacheValue {
        private Map<String, Comment> all;
        private List<Comment> sorted;
        private long expire;


        /**
         * Sorts by createdAt, oldest first, and reuses the result until the next change clears it.
         */
        private synchronized List<Comment> getAsSortedList() {
            if (sorted == null && all != null) {
                sorted = new ArrayList<>(all.values());
                Collections.sort(sorted, new Comparator<Comment>() {
                    @Override
                    public int compare(Comment c1, Comment c2) {
                        return c1.createdAt.compareTo(c2.createdAt);
                    }
                });
            }
            return sorted;
        }

        private Map<String, Comment> getMap() {
            if (all == null) {
                all = new HashMap<>();
            }
            return all;
        }

        private synchronized boolean hasExpired() {
            return expire < SystemClock.uptimeMillis();
        }

        public synchronized void putAllFromNetwork(Comment[] results) {
            final int expireInMillis = 1000 * 60 * 2;
            // Never shortens the deadline: with expire 300000 and now 100000, it stays 300000
            // instead of 220000. A null array still refreshes the deadline.
            expire = Math.max(expire, SystemClock.uptimeMillis() + expireInMillis);

            if (results != null) {
                for (Comment c : results) {
                    sorted = null; // invalidate cache on change
                    getMap().put(c.uuid, c);
                }
            }
        }

        public synchronized void putFromLocal(Comment comment) {
            if (comment != null) {
                final int expireInMillis = 1000 * 60;
                expire = Math.max(expire, SystemClock.uptimeMillis() + expireInMillis);
                sorted = null; // invalidate cache on change
                getMap().put(comment.uuid, comment);
            }
        }
    }
}
