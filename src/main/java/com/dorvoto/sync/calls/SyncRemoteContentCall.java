/*
 * Posts one Content of a project to the server and stores the returned row locally, keeping the
 * local seq. The call id is "image." plus the content uuid, while the entity handed to the base
 * class is the project.
 */
package com.dorvoto.sync.calls;

import android.content.Context;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

public class SyncRemoteContentCall extends SyncEntityCall {

    private Content content;
    private Project project;

    public SyncRemoteContentCall(Context context, Project project, Content content) {
        super(context, project, "image", content.uuid);
        this.content = content;
        this.project = project;
        setTriggerFileUploads(true);
    }

    @Override
    public void runSync(DbHelper dbHelper, RestApi api) throws Exception {
        //only post once the parent project is synced
        if (dbHelper.getContentDao().isParentSynced(content)) {
            // When the parent is not yet synced, the call returns normally without posting.
            ApiRequest.Future<Content> req = api.serialPostContentRemote(project, content);
            setRequestFuture(req);
            Content returnedContent = req.get();
            // The result is stored only if the call was not canceled while waiting. The local seq
            // replaces the returned one before the write.
            if (!isCanceled()) {
                returnedContent.seq = content.seq;
                dbHelper.getContentDao().updateFromServer(returnedContent);
                dbHelper.getContentDao().notifyChanges();
            }
        }
    }
}
