/*
 * Base class for sync calls tied to one entity. The call id is the prefix and the entity id joined
 * by a dot, such as "hotspot.abc", so two calls built from the same prefix and id share an id and
 * coalesce. Subclasses store the request future they block on, so a cancel reaches the pending
 * network request. They can also fill in a missing server id on a locally held entity from the
 * matching row in the database.
 */
package com.dorvoto.sync.calls;

import android.content.Context;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

public abstract class SyncEntityCall extends SyncCall {
    private Context context;
    private Entity entity;

    private ApiRequest.Future<?> future;

    public SyncEntityCall(Context context, Entity ent, String prefix, String id) {
        super(context, prefix + "." + id);
        this.context = context;
        this.entity = ent;
    }

    /**
     * Returns the queued call after merging defaults when that call is this one, a
     * SyncAllDataCall, or a call with the same id. Any other queued call yields null.
     */
    @Override
    public SyncCall coalesceQueued(SyncCall sc) {
        if (sc != this) {
            if (sc instanceof SyncAllDataCall) {
                SyncCall.mergeDefaults(this, sc, true);
            } else if (sc.getId().equals(this.getId())) {
                SyncCall.mergeDefaults(this, sc, true);
            } else {
                sc = null;
            }
        }
        return sc;
    }


    @Override
    public void onCancel() {
        super.onCancel();
        // The future is set only once a subclass has started its post, so before that there is
        // nothing to cancel. cancel(true) lets the blocked request be interrupted.
        if (future != null) {
            future.cancel(true);
        }
    }

    public void refreshServerId(AppIcon dirty) {
        // Only entities without a positive id are looked up, and the stored row's id is copied
        // only if it is positive. The helper obtained in this branch is released in the same
        // branch, whether or not a row was found.
        if (dirty.id <= 0) {
            AppIcon existing = DbHelper.get(context).getAppIconDao().queryForSameId(dirty);
            if (existing != null && existing.id > 0) {
                dirty.id = existing.id;
            }
            DbHelper.releaseHelper();
        }
    }

    public void refreshServerId(Content dirty) {
        if (dirty.id <= 0) {
            Content existing = DbHelper.get(context).getContentDao().queryForSameId(dirty);
            if (existing != null && existing.id > 0) {
                dirty.id = existing.id;
            }
            DbHelper.releaseHelper();
        }
    }

    public void refreshServerId(HotSpot dirty) {
        if (dirty.id <= 0) {
            HotSpot existing = DbHelper.get(context).getHotSpotDao().queryForSameId(dirty);
            if (existing != null && existing.id > 0) {
                dirty.id = existing.id;
            }
            DbHelper.releaseHelper();
        }
    }

    public void refreshServerId(Project dirty) {
        if (dirty.id <= 0) {
            Project existing = DbHelper.get(context).getProjectDao().queryForSameId(dirty);
            if (existing != null && existing.id > 0) {
                dirty.id = existing.id;
            }
            DbHelper.releaseHelper();
        }
    }

    /**
     * this is used by subclasses so that cancelling this call also cancels
     * an in-process post request
     */
    public void setRequestFuture(ApiRequest.Future<?> future) {
        this.future = future;
    }
}
