/*
 * Uploads the image file of one Content or AppIcon for a project, then pulls the server's version
 * back into the local database. runSync calls upload, which first checks that the project and the
 * item already have server ids and that the local file still exists. upload then posts the file,
 * reporting progress through setProgress, and runs a refetch-and-store step on the sync service's
 * data queue, waiting for that step to finish. A false result from upload makes runSync throw.
 */
package com.dorvoto.sync.calls;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.dao.AppIconDao;
import com.dorvoto.db.dao.ContentDao;
import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.SyncQueue;
import com.dorvoto.toolbox.ImageUrlUtil;

import java.io.File;
import java.net.URI;

public class SyncImagesCall extends SyncCall {
    private ContentBase image;

    public SyncImagesCall(Context context, ContentBase image) {
        // The id is "image-upload-" plus the item's uuid, so coalesceQueued merges only uploads
        // for the same item.
        super(context, "image-upload-" + image.uuid);
        this.image = image;
    }

    private boolean hasServerReturnedBlankImage(ContentBase img) {
        return img.uuid == null || img.uuid.trim().equals("") || img.width == 0 || img.height == 0;
    }


    /**
     * this function validates whether the file uri for the given content actually has
     * a file saved at that location. If it doesn't, the file uris are cleared, the status
     * is set to -2 (image file not found) and the database is updated accordingly.
     *
     * @return false if the image file is missing or empty, true otherwise
     */
    private boolean isLocalFileStillAvailable(DbHelper dbHelper, Project project, ContentBase content) {
        // Any exception here, such as a malformed URI, is printed and the file is treated as
        // available. upload then goes on and meets the same URI again when it builds the File.
        try {
            File file = new File(new URI(content.imageFileUri));
            if (file.exists() && file.length() > 0) {
                return true;
            }

            // A missing or zero-length file clears both file URIs, and the item is stored and
            // announced through the DAO matching its type. upload then reports success without
            // posting anything.
            content.imageFileUri = null;
            content.thumbFileUri = null;
            content.status = -2;

            String projectUid = content.getParentUid();
            if (content instanceof Content) {
                dbHelper.getContentDao().updateFromUser(projectUid, (Content) content, false);
                dbHelper.getContentDao().notifyChanges();
            } else {
                dbHelper.getAppIconDao().updateFromUser(projectUid, (AppIcon) content, false);
                dbHelper.getAppIconDao().notifyChanges();
            }
            return false;

        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns true after a stored upload, and also when nothing was posted: the parent project or
     * the item lacks a server id, or the file is gone. Returns false only when the server's
     * returned URL fails ImageUrlUtil.isValidImageUrl.
     */
    private boolean upload (DbHelper dbHelper, final RestApi api, final ContentBase content) throws Exception {
        final ProjectDao projectDao  = dbHelper.getProjectDao();
        final ContentDao contentDao  = dbHelper.getContentDao();
        final AppIconDao appIconDao  = dbHelper.getAppIconDao();

        final Project project = projectDao.queryForId(content.getParentUid());
        // The file URI is captured before the upload so the later write can check that the stored
        // row still points to the same file.
        final String fileUrl = content.imageFileUri;
        if (project != null && project.getServerId() > 0 && content.getServerId() > 0) {
            if (!isLocalFileStillAvailable(dbHelper, project, content)) {
                return true;
            }

            RestApi.ProgressListener listener = new RestApi.ProgressListener() {
                @Override
                public void onUpdate(long progress) {
                    setProgress(progress);
                }
            };
            SyncQueue queue = getSyncService().getDataQueue();
            File file = new File(new URI(content.imageFileUri));

            if (content instanceof Content) {
                final Content updatedImg = api.uploadContentImg(file, project, (Content) content, listener).get();
                if (!ImageUrlUtil.isValidImageUrl(updatedImg.url)) {
                    return false;
                }

                queue.runOnQueueAndWait(new SyncQueue.QueueRunner() {
                    @Override
                    public void call () throws Exception {
                        // The item is fetched again from the server and given the local file URIs
                        // and seq. The write, the removal of upload status flag 4 and the
                        // notification happen only if the call was not canceled, the row still
                        // exists, and its file URI still equals the URI captured before the
                        // upload. This keeps a newer local image from being overwritten.
                        Content serverImg = api.serialGetContent(project, content.id).get();
                        serverImg.setParent(project);
                        serverImg.imageFileUri = content.imageFileUri;
                        serverImg.thumbFileUri = content.thumbFileUri;
                        serverImg.seq = ((Content) content).seq;

                        Content existing = (Content) contentDao.queryForSameId(serverImg);
                        if (!isCanceled() && existing != null && fileUrl.equals(existing.imageFileUri)) {
                            contentDao.updateFromServer(serverImg);
                            contentDao.removeUploadStatusFlag(serverImg.uuid, 4);
                            contentDao.notifyChanges();
                        }
                    }
                });
            }
            else {
                final AppIcon updatedIcon = api.uploadAppIconImg(file, project, (AppIcon) content, listener).get();
                if (!ImageUrlUtil.isValidImageUrl(updatedIcon.url)) {
                    return false;
                }

                queue.runOnQueueAndWait(new SyncQueue.QueueRunner() {
                    @Override
                    public void call () throws Exception {
                        // Same refetch-and-store step as for Content, except that seq is not
                        // copied.
                        AppIcon serverIcon = api.serialGetAppIcon(project, content.id).get();
                        serverIcon.setParent(project);
                        serverIcon.imageFileUri = content.imageFileUri;
                        serverIcon.thumbFileUri = content.thumbFileUri;

                        AppIcon existing = (AppIcon) appIconDao.queryForSameId(serverIcon);
                        if (!isCanceled() && existing != null && fileUrl.equals(existing.imageFileUri)) {
                            appIconDao.updateFromServer(serverIcon);
                            appIconDao.removeUploadStatusFlag(serverIcon.uuid, 4);
                            appIconDao.notifyChanges();
                        }
                    }
                });
            }
        }

        return true;
    }

    @Override
    public SyncCall coalesceQueued(SyncCall sc) {
        // Unlike SyncEntityCall, this returns itself for a queued call with the same id.
        // mergeDefaults receives the queued call first and false as its flag.
        SyncCall res = this;
        if (sc.getId().equals(getId())) {
            SyncCall.mergeDefaults(sc, this, false);
        } else {
            res = null;
        }
        return res;
    }

    @Override
    public void runSync(DbHelper dbHelper, RestApi api) throws Exception {
        // The success event is logged whenever upload returns true, including the cases where
        // nothing was posted.
        boolean didUpload = upload(dbHelper, api, image);
        if (!didUpload) {
            throw new IllegalStateException("Image Upload Fail");
        }
        FlurryAgent.logEvent("Image Upload Success");
    }
}
