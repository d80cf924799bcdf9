package com.dorvoto.db.dao;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.toolbox.AppLog;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Base for the synced entity DAOs: tracks user modifications, computes server diffs, and cascades
 * deletes through foreign reference helpers. The sibling DAOs and the context must be set through
 * the setters before use.
 */
public abstract class BaseDao<T extends Entity> extends RuntimeExceptionDao<T, String> {

    private static final Uri BASE_URI = Uri.parse("marveldb://com.dorvoto/uri");

    private Uri contentUri;
    private Context context;


    private List<T> queryForAllCachedList;
    private String queryForAllCacheString;

    protected AppIconDao appIconDao;
    protected ContentDao contentDao;
    protected HotSpotDao hotSpotDao;
    protected ProjectDao projectDao;
    protected PropertyDao propertyDao;
    protected UserModDao userModDao;


    public BaseDao(Uri uri, Dao<T, String> innerDao) {
        super(innerDao);
        // The object cache is off, so every query returns fresh instances.
        setObjectCache(false);
        contentUri = uri;
    }

    public static Uri createUri(String path) {
        return Uri.withAppendedPath(BASE_URI, path);
    }

    private static final ThreadLocal<int[]> BATCH_DEPTH = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    /**
     * A batch started inside another (deleteSoftly within deleteImagesById, ...) runs in the outer
     * one's transaction: ORMLite 5.1 on Android begins a transaction for the inner batch that it
     * never ends, leaving the database locked for every other thread.
     */
    @Override
    public <CT> CT callBatchTasks(Callable<CT> callable) {
        int[] depth = BATCH_DEPTH.get();
        if (depth[0] > 0) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        depth[0]++;
        try {
            return super.callBatchTasks(callable);
        } finally {
            depth[0]--;
        }
    }

    /**
     * Deletes all entities and their children with the given parent from the local database.
     * Iterates over all items to make sure DAOs of potential children get the chance to delete their
     * children.
     */
    private void deleteWhereParentIdEquals(String parentUid) {
        try {
            QueryBuilder<T, String> builder = queryBuilder();
            // Failures are rethrown, so a failed child delete stops the parent delete.
            builder.where().eq("parent", parentUid);
            for (T item : builder.query()) {
                // deleteRecursive already deletes the item by id, so the following deleteById is a
                // second delete of the same row.
                deleteRecursive(item.uuid);
                deleteById(item.uuid);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Helper method to find the diffs for a list of items that have the same parent id (folder and
     * level items). Local items matched by the passed query that are missing from the remote items
     * are treated as removed.
     *
     * @param filterUnsynced whether or not items for unsynced projects should be filtered
     * @param forceUpdate whether or not existing items are updated even if no update is required
     * @param differences The differences which the differences should be added to
     */
    private void findListDiffs(boolean filterUnsynced, boolean forceUpdate, DataDiffs<T> differences, PreparedQuery<T> preparedQuery, Collection<T> items) {

        // Every local item matched by the query starts as a removal candidate and is taken off the
        // list once a remote item with the same uuid is seen.
        List<T> localItems = query(preparedQuery);
        Map<String, T> localMappedItems = new HashMap<String, T>();
        Set<T> updatedItems = new HashSet<T>();
        Set<T> addedItems = new HashSet<T>();
        Set<String> unsyncedLocalItems = new HashSet<String>();
        for (T item : localItems) {
            // don't allow modification of items in unsynced projects
            if (filterUnsynced) {
                String projectUid = findProjectId(item);
                // Items of projects with unsynced local changes are kept out of the removal
                // candidates, and remote copies of them are ignored below.
                if (userModDao.hasUnsyncedModifications(projectUid)) {
                    unsyncedLocalItems.add(item.uuid);
                    continue;
                }
            }
            localMappedItems.put(item.uuid, item);
        }


        // iterate over the list of remote items and load from local storage to find possible diffs
        for (T item : items) {

            // an item cannot be added or updated if it is for a currently unsynced project or deleted remotely
            if (!unsyncedLocalItems.contains(item.uuid) && (item.isDeleted== false)) {

                // Remote items flagged as deleted are skipped and stay as candidates, so they end
                // up in the removed set.
                if (localMappedItems.containsKey(item.uuid)) {
                    // updated
                    T localItem = queryForId(item.uuid);
                    // only update item if forced or required, otherwise the mod time will be bumped because object is set as dirty
                    if (forceUpdate || isUpdateRequired(item, localItem)) {
                        updatedItems.add(item);
                    }

                } else {
                    // check if uuid is set
                    if (item.uuid != null) {
                    // added
                    addedItems.add(item);
                    }
                }

                // item is still present remotely
                localMappedItems.remove(item.uuid);
            }
        }


        // all differences found
        DataDiffs<T> listDifferences = new DataDiffs<T>(this);
        // The removed collection is a view of the map's values, so it reflects the map's final
        // state.
        listDifferences.removed = localMappedItems.values(); // remaining local items are deleted
        listDifferences.updated = updatedItems;
        listDifferences.added = addedItems;
        differences.merge(listDifferences);

        // check for all foreign references to see which items need to be taken into account ( children)
        for (int i=0; i < getForeignReferenceCount(); i++) {
            // Children are diffed against this list's differences, not against the merged result
            // passed in.
            DataDiffs<?> diffs = getForeignReferenceHelper(i).findDiffs(filterUnsynced,forceUpdate, listDifferences);
            differences.addChildDiffs(diffs);
        }
    }

    /**
     * Counts items in the Dao for which all conditions in the filter hold true. See {@link
     * #queryForAll(boolean, String)} and {@link #queryForAll(boolean, String, String, boolean)}.
     */
    public long countOf(EqualsFilter filter) {
        long result = 0;
        try {
            QueryBuilder<T, String> builder = queryBuilder();
            Where<T, String> where = null;

            if (filter != null) {
                // Keys are joined with AND; with a null or empty filter every row is counted.
                for (Iterator<String> iterator = filter.equals.keySet().iterator(); iterator.hasNext(); ) {
                    where = (where == null ? builder.where() : where.and());
                    String key = iterator.next();
                    where = where.eq(key, filter.equals.get(key));
                }
            }
            // Any error is rethrown.
            result = builder.countOf();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    public int createFromUser(String projectUuid, T item) {
        return createFromUser(projectUuid, item, true);
    }

    int createFromUser(String projectUuid, T item, boolean setAsDirty) {

        // flag item as modified
        if (setAsDirty) {
            userModDao.flagAsModified(projectUuid, item);
        }
        // The item is flagged as modified before it is created; with setAsDirty false only the row
        // is written.
        return create(item);
    }

    @Override
    public int delete(T item) {
        // Clearing the sync tracking first keeps a deleted entity from being picked up as a
        // pending modification.
        userModDao.flagAsSynced(item); // remove from tracking
        return super.delete(item);
    }

    @Override
    public int deleteById(String uuid) {
        userModDao.flagAsSynced(uuid); // remove from tracking
        return super.deleteById(uuid);
    }

    public void deleteRecursive(String parentUid) {

        // delete all entities that have the passed instance as ancestor
        for (int i=0; i < getForeignReferenceCount(); i++) {
            // Children are removed before the parent so each child DAO can cascade to its own
            // children.
            getForeignReferenceHelper(i).getDao().deleteWhereParentIdEquals(parentUid);
        }

        deleteById(parentUid);
    }

    /**
     * Deletes unsynced items right away; synced items are flagged as deleted and their children removed.
     */
    public void deleteSoftly(final String projectUuid, final String uuid) {

        callBatchTasks(new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                // Assumes the item exists; an unknown uuid throws when its server id is read.
                T item = queryForId(uuid);

                // check if item is synced
                if (item.getServerId() <= 0) {
                    deleteRecursive(item.uuid);
                } else {
                    // Synced items stay as tombstones so the deletion can be sent to the server;
                    // purgeSoftDeletes removes them later.
                    item.isDeleted = true;
                    updateFromUser(projectUuid, item);

                    // delete all children which come under the passed parent
                    for (int i=0; i < getForeignReferenceCount(); i++) {
                        getForeignReferenceHelper(i).getDao().deleteWhereParentIdEquals(item.uuid);
                    }
                }

                return null;
            }
        });
    }

    /**
     * Find differences between the passed instance and its local version.
     *
     * @return a DataDiffs instance, which is never null
     */
    public DataDiffs<T> findItemDiffs(boolean filterUnsynced, boolean forceUpdate, String projectUuid, T item) {

        DataDiffs<T> differences = new DataDiffs<T>(this);
        T localItem = queryForSameId(item);

        // skip items of projects with unsynced modifications
        if (filterUnsynced && (localItem != null)) {
            String localItemProjectUuid = findProjectId(localItem);
            if (userModDao.hasUnsyncedModifications(localItemProjectUuid)) {
                // overwriting local items for unsynced projects is not allowed
                return differences;
            }
        }

        // A deleted remote item with no local copy still goes into removed; deleteRecursive then
        // acts on a missing row.
        if ((localItem == null) && (item.isDeleted == false)) {
            // item is added
            differences.added.add(item);
        } else if (item.isDeleted == true) {
            // item is deleted
            differences.removed.add(item);
        } else {
            // update if forced or required
            if (forceUpdate || isUpdateRequired(item, localItem)) {
                differences.updated.add(item);
            }
        }

        // check for all foreign references to see which items need to be taken into account ( children)
        for (int i=0; i < getForeignReferenceCount(); i++) {
            DataDiffs<?> diffs = getForeignReferenceHelper(i).findDiffs(filterUnsynced,forceUpdate, differences);
            differences.addChildDiffs(diffs);
        }

        return differences;
    }

    /**
     * Several filter columns are combined with AND; with no filter every local row is a removal
     * candidate.
     */
    public DataDiffs<T> findListDiffs(boolean filterUnsynced, boolean forceUpdate, Collection<T> entities, EqualsFilter filter) {
        DataDiffs<T> result = new DataDiffs<T>(this);
        try {

            // create query builder
            QueryBuilder<T, String> builder = queryBuilder();
            Where<T, String> where = null;

            // apply filter if there is one
            if (filter != null) {
                for (Iterator<String> iterator = filter.equals.keySet().iterator(); iterator.hasNext();) {
                    where = (where == null ? builder.where() : where.and());
                    String key = iterator.next();
                    where = where.eq(key, filter.equals.get(key));
                }
            }

            // delegate to findListDiffs(...)
            findListDiffs(filterUnsynced, forceUpdate, result, builder.prepare(), entities);

        } catch (Exception e) {
            // On failure the error is rethrown instead of returning partial differences.
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return result;
    }

    public abstract String findProjectId(T m);

    /***
     * Finds the project id of the item with the given uuid
     */
    public String findProjectId(String uuid) {
        T item = queryForId(uuid);
        // Throws when no item has this uuid, because the abstract overload receives null.
        return findProjectId(item);
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public abstract int getForeignReferenceCount();
    public abstract BaseDao<?> getForeignReferenceDao(int index);
    /**
     * The default returns null, so subclasses reporting a positive reference count must override
     * this.
     */
    public ForeignReferenceHelper<?> getForeignReferenceHelper(int index) {
        return null;
    }

    public abstract boolean isParentSynced(T m);

    public boolean isProjectUnsynced(T item) {
        String parentUid = findProjectId(item);
        return userModDao.hasUnsyncedModifications(parentUid);
    }

    public boolean isProjectUnsynced(String itemUid) {
        String parentUid = findProjectId(itemUid);
        return userModDao.hasUnsyncedModifications(parentUid);
    }

    public abstract boolean isUpdateRequired(T local, T remote);

    public void notifyChanges() {
        notifyChanges((ContentObserver) null);
    }

    public void notifyChanges(ContentObserver observer) {
        // Fails if setContext was never called.
        context.getContentResolver().notifyChange(contentUri, observer);
    }

    /**
     * Called for every item synced from the server to allow Daos to reset
     * variables used for flagging uploads etc.
     */
    public void onItemSynced(T item) {

    }

    /**
     * Hard deletes an entity if it is soft deleted
     */
    public void purgeSoftDelete(String uuid) {
        T existing = queryForId(uuid);
        if ((existing != null) && existing.isDeleted) {
            deleteRecursive(uuid);
        }
    }

    /**
     * Hard deletes entities previously soft deleted from this DAO and all other DAOs it holds foreign references to.
     */
    public void purgeSoftDeletes() {

        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                QueryBuilder<T, String> queryBuilder = queryBuilder();
                Where<T, String> where;

                try {
                    where = queryBuilder.where();
                    where.eq("isDeleted", true);

                    // An SQL error only stops this DAO's purge; referenced DAOs are still purged
                    // below.
                    for (T item : queryBuilder.query()) {
                        deleteRecursive(item.uuid);
                    }

                } catch (SQLException e) {
                }

                // purge soft deletes of referenced DAOs
                for (int i=0; i<getForeignReferenceCount(); i++) {
                    getForeignReferenceDao(i).purgeSoftDeletes();
                }

                return null;
            }
        });
    }

    protected List<T> queryForAll(PreparedQuery<T> preparedQuery, boolean useCache) {
        List<T> result;
        try {

            String preparedQueryString = preparedQuery.getStatement();
            // The cache holds a single statement; any other query replaces it. Cached results can
            // be stale, since writes do not clear the cache.
            if (useCache && preparedQueryString.equals(queryForAllCacheString)) {

                // The cached list instance itself is returned, so callers that change it also
                // change the cache.
                result = queryForAllCachedList;
            } else {
                result = query(preparedQuery);
                queryForAllCacheString = preparedQuery.getStatement();
                queryForAllCachedList = result;
            }

        } catch (Exception e) {
            FlurryAgent.onError("WARN", "queryForAll", e);
            result = Collections.emptyList();
        }
        return result;
    }

    public List<T> queryForAll(boolean includeDeleted) {
        return queryForAll(includeDeleted, null, null, false);
    }

    public List<T> queryForAll(boolean includeDeleted, String parentId) {
        return queryForAll(includeDeleted, parentId, null, false);
    }

    public List<T> queryForAll(boolean includeDeleted, String parentId, String orderString, boolean orderAscending) {
        return queryForAll(includeDeleted, parentId, orderString, orderAscending, false);
    }

    public List<T> queryForAll(boolean includeDeleted, String parentId, String orderString, boolean orderAscending, boolean useCache) {
        return queryForAll(includeDeleted, parentId, orderString, orderAscending, useCache, null);
    }

    /**
     * Queries all items belonging to the passed parent id possibly ordering by the passed field.
     *
     * @param filter may be null
     * @return the matching items, excluding soft deleted items unless includeDeleted is set
     */
    public List<T> queryForAll(boolean includeDeleted, String parentId, String orderString, boolean orderAscending, boolean useCache, EqualsFilter filter) {
        QueryBuilder<T, String> builder = queryBuilder();
        Where<T, String> where = null;

        List<T> result;
        try {

            // apply parent id
            if (parentId != null) {
                where = builder.where().eq("parent", parentId);

                // include deleted
                if (includeDeleted == false) {
                    where = where.and().eq("isDeleted", false);
                }
            } else if (!includeDeleted) {
                where = builder.where().eq("isDeleted", false);
            }

            // apply filter
            if (filter != null) {
                for (Iterator<String> iterator = filter.equals.keySet().iterator(); iterator.hasNext();) {
                    where = (where == null ? builder.where() : where.and());
                    String key = iterator.next();
                    where = where.eq(key, filter.equals.get(key));
                }
            }

            // apply ordering
            if (orderString != null) {
                builder.orderBy(orderString, orderAscending);
            }

            result = queryForAll(builder.prepare(), useCache);

        } catch (Exception e) {
            FlurryAgent.onError("WARN", "queryForAll", e);
            result = Collections.emptyList();
        }
        return result;
    }

    public void setAppIconDao(AppIconDao appIconDao) {
        this.appIconDao = appIconDao;
    }

    public void setContentDao(ContentDao contentDao) {
        this.contentDao = contentDao;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHotSpotDao(HotSpotDao hotSpotDao) {
        this.hotSpotDao = hotSpotDao;
    }

    public void setProjectDao(ProjectDao projectDao) {
        this.projectDao = projectDao;
    }

    public void setPropertyDao(PropertyDao propertyDao) {
        this.propertyDao = propertyDao;
    }

    public void setUserModDao(UserModDao userModDao) {
        this.userModDao = userModDao;
    }

    public int updateFromServer(T item) {
        int rowsAffected = update(item);
        // The row is written before the item is marked synced, and onItemSynced runs last.
        userModDao.flagAsSynced(item);

        // call subclasses to notify them that an item was successfully synced
        onItemSynced(item);

        return rowsAffected;
    }

    public int updateFromUser(String projectUuid, T item) {
        return updateFromUser(projectUuid, item, true);
    }

    public int updateFromUser(String projectUuid, T item, boolean setAsDirty) {

        // flag item as modified
        if (setAsDirty) {
            userModDao.flagAsModified(projectUuid, item);
        } else {
                // This path saves the row without tracking it, so the change is never uploaded.
                AppLog.i("WARN", "Local entitiy updated but not flagged as unsynced, are you sure?");
        }
        return update(item);
    }

    public static class EqualsFilter {
        private Map<String, Object> equals = new HashMap<String, Object>();

        public void addEq(String column, Object value) {
            equals.put(column, value);
        }
    }

    /**
     * Links a parent DAO to one child DAO; subclasses supply the children of a parent and decide
     * whether they should be diffed.
     */
    protected static class ForeignReferenceHelper<E extends Entity> {

        private BaseDao<E> dao;

        public ForeignReferenceHelper(BaseDao<E> dao) {
            this.dao = dao;
        }

        public Collection<E> findChildren(Entity parent) {
            return null;
        }

        public DataDiffs<E> findDiffs(boolean filterUnsynced, boolean forceUpdate, DataDiffs<?> parentDiffs) {
            DataDiffs<E> differences = new DataDiffs<E>(dao);

            // find children to be created
            for (Iterator<?> iterator = parentDiffs.added.iterator(); iterator.hasNext();) {

                Entity parent = (Entity) iterator.next();
                Collection<E> children = findChildren(parent);

                // Children of new parents are diffed against the local rows under that parent id,
                // which is usually empty.
                if ((children != null) && updateChildren(parent)) {
                    dao.findListDiffs(filterUnsynced, forceUpdate, differences, getLookUpQuery(parent.uuid), children);
                }
            }

            // find children to be deleted
            for (Iterator<?> iterator = parentDiffs.removed.iterator(); iterator.hasNext();) {
                Entity parent = (Entity) iterator.next();
                Collection<E> children = findChildren(parent);

                if ((children != null) && updateChildren(parent)) {
                    // Every child of a removed parent is removed without any per-item check.
                    differences.removed.addAll(children);
                }
            }

            // find children to be updated
            for (Iterator<?> iterator = parentDiffs.updated.iterator(); iterator.hasNext();) {
                Entity parent = (Entity) iterator.next();
                Collection<E> children = findChildren(parent);
                if (children == null) {
                    // A null child list is treated as empty, so every local child of an updated
                    // parent becomes a removal candidate.
                    children = Collections.emptyList();
                }

                // check children for diffs only if requested
                if (updateChildren(parent)) {
                    dao.findListDiffs(filterUnsynced, forceUpdate, differences, getLookUpQuery(parent.uuid), children);
                }
            }

            return differences;
        }

        public BaseDao<E> getDao() {
            return dao;
        }

        public PreparedQuery<E> getLookUpQuery(String parentId) {
            PreparedQuery<E> result = null;
            QueryBuilder<E, String> qb = dao.queryBuilder();
            try {
                // apply parent id
                qb.where().eq("parent", parentId);
                result = qb.prepare();
            } catch (Exception e){
            }
            // Returns null when the query cannot be built.
            return result;
        }

        public boolean updateChildren(Entity parent) {
            return true;
        }
    }
}
