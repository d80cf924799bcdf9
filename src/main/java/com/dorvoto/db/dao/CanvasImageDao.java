/*
 * Looks up canvas images by destination uri, by original uri, or by a positive upload attempt
 * count; the single lookups return null and the pending query returns an empty list when the query
 * fails.
 */
package com.dorvoto.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorvoto.db.entities.CanvasImage;

import java.util.ArrayList;
import java.util.List;

public class CanvasImageDao extends RuntimeExceptionDao<CanvasImage, String> {

    public CanvasImageDao(Dao<CanvasImage, String> dao) {
        super(dao);
        setObjectCache(false);
    }

    public List<CanvasImage> queryForAllMapped(List<String> mappedFileUrisToCheck) {
        List<CanvasImage> result = queryForAll();
        // Walks backwards so that removing index i leaves the unvisited indices unchanged; for
        // destinations a, b, c and the list [b], indices 2 and 0 are removed, leaving [b].
        for (int i=result.size()-1; i >= 0; i--) {
            CanvasImage item = result.get(i);
            if (!mappedFileUrisToCheck.contains(item.destination)) {
                result.remove(i);
            }
        }
        return result;
    }

    /**
     * Returns the first row whose destination equals fileName, or null if none matches or the
     * query throws.
     */
    public CanvasImage queryForMappedUri(String fileName) {
        CanvasImage result = null;
        QueryBuilder<CanvasImage, String> qb = queryBuilder();
        try {
            qb.where().eq("destination", fileName);
            result = qb.queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public CanvasImage queryForOriginalUri(String originalFileUri) {
        CanvasImage result = null;
        QueryBuilder<CanvasImage, String> qb = queryBuilder();
        try {
            qb.where().eq("original", originalFileUri);
            result = qb.queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<CanvasImage> queryForPendingUploads() {
        List<CanvasImage> pendingImages;
        QueryBuilder<CanvasImage, String> builder = queryBuilder();

        try {

            // Rows with zero attempts are not pending; only counts above 0 match.
            builder.where().gt("uploadAttempts", 0);
            pendingImages = builder.query();

        }  catch (Exception e) {
            e.printStackTrace();
            pendingImages = new ArrayList<CanvasImage>();
        }

        return pendingImages;
    }
}
