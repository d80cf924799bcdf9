/*
 * Lists the image items still waiting for upload and clears upload flags bit by bit. A pending
 * item is one with a local image file that ImageUrlUtil does not report as uploaded. Results can
 * be limited to one project and are always ordered by parent. A change to a flag is saved through
 * updateFromUser under the item's parent.
 */
package com.dorvoto.db.dao;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.toolbox.ImageUrlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The upload queue shared by the DAOs of image items (screens and app icons).
 */
public abstract class ContentBaseDao<T extends ContentBase> extends BaseDao<T> {

    public ContentBaseDao(Uri uri, Dao<T, String> innerDao) {
        super(uri, innerDao);
    }

    public List<T> queryForPendingUploads() {
        return queryForPendingUploads(null);
    }

    /**
     * A null parentUuid returns pending items of all projects, ordered by parent.
     */
    public List<T> queryForPendingUploads(String parentUuid) {
        List<T> pendingIcons;
        QueryBuilder<T, String> builder = queryBuilder();

        try {
            if (parentUuid != null) {
                // Only rows with a local image file are candidates; a parent uuid also limits them
                // to that project.
                builder.where().isNotNull("imageFileUri").and().eq("parent", parentUuid);
            } else {
                builder.where().isNotNull("imageFileUri");
            }
            builder.orderBy("parent", true);
            pendingIcons = builder.query();

            // remove assets that have been uploaded already
            for (int i = pendingIcons.size() - 1; i >= 0; i--) {
                // Walks backwards so that removing index i does not shift the entries still to be
                // checked.
                if (ImageUrlUtil.hasUploadedToServer(pendingIcons.get(i))) {
                    pendingIcons.remove(i);
                }
            }

        }  catch (Exception e) {
            // A failed query is printed and returns an empty list, the same as having nothing
            // pending.
            e.printStackTrace();
            pendingIcons = new ArrayList<T>();
        }

        return pendingIcons;
    }

    public void removeUploadStatusFlag(String uuid, int flag) {
        T appIcon = queryForId(uuid);
        if (appIcon != null) {
            // Clears only the given bits, so state 3 with flag 2 becomes 1, and an unknown uuid
            // changes nothing.
            appIcon.uploadState = appIcon.uploadState & ~flag;
            updateFromUser(appIcon.getParentUid(), appIcon, false);
        }
    }
}
