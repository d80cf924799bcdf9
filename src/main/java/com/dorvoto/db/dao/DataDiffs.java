/*
 * Collects, for one DAO, the entities to add, update and remove, plus nested diffs produced by
 * child DAOs, and applies them to the local database. BaseDao fills it in findItemDiffs and
 * findListDiffs. commitDifferencesBatch then applies this level and every nested child inside the
 * DAO's batch, so the whole tree commits together.
 */
package com.dorvoto.db.dao;

import android.annotation.SuppressLint;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.dorvoto.db.entities.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressLint("UseSparseArrays")
public class DataDiffs<T extends Entity> {

    /**
     * BaseDao may replace these collections outright, for example removed with a map's value view,
     * so they are not always ArrayLists.
     */
    protected Collection<T> updated = new ArrayList<T>();
    protected Collection<T> added = new ArrayList<T>();
    protected Collection<T> removed = new ArrayList<T>();

    private Collection<DataDiffs<? extends Entity>> childDifferences = new ArrayList<DataDiffs<? extends Entity>>();

    private BaseDao<T> dao;

    public DataDiffs(BaseDao<T> dao) {
        this.dao = dao;
    }

    private void commitDifferences() {

        // handle deleted items first, removing their children too
        for (T item : removed) {
            dao.deleteRecursive(item.uuid);
        }

        for (T item : added) {
            createSupressErrors(item); // errors are logged instead of thrown
        }

        // Updates go through updateFromServer, which marks each item synced and calls
        // onItemSynced.
        for (T item : updated) {
            dao.updateFromServer(item);
        }

        // handle children
        for (DataDiffs<? extends Entity> diffs : childDifferences) {
            // Children commit after this level's rows are created, each through its own DAO.
            diffs.commitDifferences();
        }

        dao.notifyChanges();
    }

    private void createSupressErrors(T item) {
        try {
            // An entity without a uuid is logged and skipped, not inserted; createOrUpdate
            // reporting an update means the row already existed, which is logged but still stored.
            if (item != null && item.uuid == null) {
                logCreateObjectError("Entity UUID is null", item, null);
            } else {
                CreateOrUpdateStatus status = dao.createOrUpdate(item);
                boolean updated = status.isUpdated();
                if (updated) {
                    logCreateObjectError("Entity Update not create", item, null);
                }
            }

        } catch (Exception e) {
            // Any failure is logged and swallowed, so the remaining items of the batch are still
            // committed.
            e.printStackTrace();

            String msg = e.getMessage();
            logCreateObjectError(msg, item, e);
        }
    }

    private void logCreateObjectError(String reason, T item, Exception e) {
        // Logging must not fail the commit, so any exception raised while building the log entry
        // is ignored.
        try {
            Log.i("WARN", reason);
            Log.i("WARN", "Entity....... " + item.getClass() + " " + item.uuid + " " + item.id);
            Log.i("WARN", "Parent....... " + item.getParentUid() + " " + item.getServerId());
            Log.i("WARN", "Project...... " + dao.findProjectId(item));

            Map<String, String> info = new HashMap<String, String>();
            info.put("Item", item.getClass() + " " + item.uuid + " " + item.id);
            info.put("Parent", item.getParentUid() + " " + item.getServerId());
            info.put("Project", dao.findProjectId(item));

            FlurryAgent.logEvent("WARN: " + reason, info);
            if (e != null) {
                FlurryAgent.onError("WARN: " + reason, "", e);
            }
        } catch (Exception e2) {
            // ignore
        }
    }

    public void addChildDiffs(DataDiffs<?> diffs) {
        childDifferences.add(diffs);
    }

    public void commitDifferencesBatch() {
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                commitDifferences();
                return null;
            }
        });
    }

    public Collection<T> getAdded() {
        return added;
    }

    public Collection<DataDiffs<? extends Entity>> getChildDifferences() {
        return childDifferences;
    }

    public Collection<T> getRemoved() {
        return removed;
    }

    public Collection<T> getUpdated() {
        return updated;
    }

    /**
     * Appends the three lists without removing duplicates; the argument's child diffs are not
     * copied, and callers add those with addChildDiffs.
     */
    public void merge(DataDiffs<T> childDiffs) {
        added.addAll(childDiffs.added);
        removed.addAll(childDiffs.removed);
        updated.addAll(childDiffs.updated);
    }

    public void notifyChanges() {
        // check if there are any changes before notifying
        if (added.size() > 0 || updated.size() > 0 || removed.size() > 0) {
            dao.notifyChanges();

            // children notify with their own dao
            for (Iterator<DataDiffs<? extends Entity>> iterator =
                    childDifferences.iterator(); iterator.hasNext();) {
                iterator.next().notifyChanges();
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Writes one line per level as "Name updated removed added", for example "AppIconDao 1 0
        // 2", followed by each child's text, recursively.
        result.append(dao.getClass().getSimpleName() + " "+ updated.size() +" "+ removed.size() +" " + added.size());
        result.append("\n");

        for (DataDiffs<? extends Entity> children: childDifferences) {
            result.append(children.toString());
            result.append("\n");
        }

        return result.toString();
    }
}
