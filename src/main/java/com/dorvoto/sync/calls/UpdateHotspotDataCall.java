/*
 * Posts one hotspot of a content item to the server once its parent is synced, then stores the
 * returned hotspot unless the call was canceled while the post was pending. The call id is
 * "hotspot." plus the hotspot uuid.
 */
package com.dorvoto.sync.calls;

import android.content.Context;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

public class UpdateHotspotDataCall extends SyncEntityCall {

    private HotSpot hotspot;
    private Project project;
    private Content content;

    public UpdateHotspotDataCall(Context context, Project project, Content content, HotSpot hotspot) {
        super(context, hotspot, "hotspot", hotspot.uuid);
        this.hotspot = hotspot;
        this.project = project;
        this.content = content;
    }

    @Override
    public void runSync(DbHelper dbHelper, RestApi api) throws Exception {
        //only post once the parent is synced
        if (dbHelper.getHotSpotDao().isParentSynced(hotspot)) {
            // The content is reloaded from the database so the post uses the currently stored row
            // instead of the copy held since construction.
            content = dbHelper.getContentDao().queryForSameId(content);
            ApiRequest.Future<HotSpot> req = api.serialPostHotspot(project, content, hotspot);
            setRequestFuture(req);
            HotSpot returnedData = req.get();
            if (!isCanceled()) {
                dbHelper.getHotSpotDao().updateFromServer(returnedData);
                dbHelper.getHotSpotDao().notifyChanges();
            }
        }
    }

}
