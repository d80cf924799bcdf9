/*
 * Keeps at most one app icon per project in the local store, keyed by the project uuid in the
 * "parent" column. A user-chosen icon replaces every existing icon of the project, is flagged as a
 * local modification and is linked to the project through projectDao. A server icon replaces all
 * other icons of the project and is then saved through updateFromServer, which keeps the file uris
 * already stored locally when the server sends none.
 */
package com.dorvoto.db.dao;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Project;
import com.dorvoto.toolbox.StringUtil;

import java.util.List;
import java.util.concurrent.Callable;

public class AppIconDao extends ContentBaseDao<AppIcon> {

    public static final Uri URI = BaseDao.createUri("/appicon");


    public AppIconDao(Dao<AppIcon, String> dao) {
        super(URI, dao);
    }

    /**
     * Runs as one batch, so the deletes, the insert and the project link commit together; returns
     * the same instance that was passed in.
     */
    public AppIcon createAndInsertNewIcon(final AppIcon appIcon, final Project parent) {

        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // delete any existing app icons
                QueryBuilder<AppIcon, String> builder = queryBuilder();
                builder.where().eq("parent", parent.uuid);
                for (AppIcon icon : builder.query()) {
                    delete(icon);
                }

                // insert new icon
                createFromUser(parent.uuid, appIcon);
                notifyChanges();

                projectDao.setAppIcon(parent, appIcon);
                projectDao.notifyChanges();
                return null;
            }
        });

        return appIcon;
    }

    @Override
    public String findProjectId(AppIcon m) {
        return m.getParentUid();
    }

    @Override
    public int getForeignReferenceCount() {
        // There are no child DAOs, so deleteRecursive, diffing and purgeSoftDeletes stop at the
        // icon itself.
        return 0;
    }

    @Override
    public BaseDao<?> getForeignReferenceDao(int index) {
        return null;
    }

    @Override
    public boolean isParentSynced(AppIcon appIcon) {
        Project project = projectDao.queryForId(appIcon.getParentUid());
        return project.getServerId() > 0;
    }

    @Override
    public boolean isUpdateRequired(AppIcon local, AppIcon remote) {
        return (local.version != remote.version) || !StringUtil.equals(remote.hotspotsDelta, local.hotspotsDelta);
    }

    public void replaceAppIconFromServer(final Project project, final AppIcon item) {
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // delete any other existing app icons
                QueryBuilder<AppIcon, String> builder = queryBuilder();
                builder.where().eq("parent", project.uuid);
                for (AppIcon icon : builder.query()) {
                    // The icon with the incoming uuid is kept so that updateFromServer can update
                    // its row in place.
                    if (!icon.uuid.equals(item.uuid)) {
                        delete(icon);
                    }
                }

                // store the server icon
                updateFromServer(item);
                return null;
            }
        });
    }

    @Override
    public int updateFromServer(AppIcon item) {
        AppIcon existingItem = queryForSameId(item);
        // Without this, a server copy lacking image uris would overwrite the stored image and
        // thumbnail uris with null.
        if (item.imageFileUri == null && existingItem != null) {
            item.imageFileUri = existingItem.imageFileUri;
            item.thumbFileUri = existingItem.thumbFileUri;
        }
        return super.updateFromServer(item);
    }
}
