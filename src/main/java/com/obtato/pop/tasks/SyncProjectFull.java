/*
 * Pulls a project's full contents from the server in the background and stores them through the
 * app's content provider when the server reports a newer update time. execute takes the project's
 * client id and the auth token. The client id is mapped through DatabaseUtils to the owning user
 * id and the server id. v4Sync asks the user-project update-time endpoint and lets
 * DatabaseUtils.isProjectUpdate decide whether to continue. It then parses the full project into
 * ContentProviderOperations and applies them with a latest_uat update in one batch. API errors go
 * to ApiCallException.handleError, IO errors are printed, and provider failures are rethrown.
 */
package com.obtato.pop.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;

import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.ReadServerObject;
import com.obtato.pop.popapp.ProjectsHandler;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Get full project info
 * 3 steps
 * 1. get user project uat
 * 2. has update -> get full project
 * 3. save and update project latest_uat
 */
public class SyncProjectFull extends AsyncTask<String, Void, Void> {

    private static final String TAG = SyncProjectFull.class.getSimpleName();

    private Context mContext;

    public SyncProjectFull(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(String... params) {

        // Callers must pass the client id first and the token second. Fewer than two params throws
        // ArrayIndexOutOfBoundsException.
        String projectId = params[0];
        String token = params[1];
        String userId = DatabaseUtils.getProjectUserId(mContext, projectId);
        String projectServerId = DatabaseUtils.getProjectServerIdFromClientId(mContext, projectId);
        // Without a server id no endpoint URL can be built, so the sync is abandoned with only a
        // log entry.
        if (TextUtils.isEmpty(projectServerId)) {
            Log.e(TAG, "sync project full fail because can't get project server id. project client id = " + projectId);
        } else {
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

            try {
                if ("0.3".equals("0.5")) {
                    v3Sync(token, userId, projectServerId, projectId, batch);
                } else {
                    v4Sync(token, userId, projectServerId, projectId, batch);
                }
            } catch (ApiCallException e) {
                ApiCallException.handleError(mContext, e);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                // Provider failures become unchecked exceptions, which end the background work
                // abnormally instead of being logged like network errors.
                throw new RuntimeException("Problem applying batch operation", e);
            } catch (OperationApplicationException e) {
                throw new RuntimeException("Problem applying batch operation", e);
            }
        }

        return null;
    }

    private void v3Sync(String token, String userId, String projectServerId, String projectId, ArrayList<ContentProviderOperation> batch) throws IOException, RemoteException, OperationApplicationException {
        ContentResolver resolver = mContext.getContentResolver();

        Log.d(TAG, "v3: get project full");
        ProjectsHandler projectsHandler = new ProjectsHandler(mContext, token);
        batch.addAll(
                projectsHandler.parseProjectFull(
                        new ReadServerObject(
                                ApiConfig.FULL_PROJECT_API(projectServerId)).read(token)));

        resolver.applyBatch("in.obtato.pop", batch);
    }

    private void v4Sync(String token, String userId, String projectServerId, String projectId, ArrayList<ContentProviderOperation> batch) throws IOException, RemoteException, OperationApplicationException {
        ContentResolver resolver = mContext.getContentResolver();

        String strUatResponse = new ReadServerObject(ApiConfig.USER_PROJECT_UAT_API(userId, projectServerId)).read(token);
        // isProjectUpdate checks the response against the stored project. A non-negative return is
        // the new update time to record; a negative one means the local copy is current and
        // nothing is fetched.
        long uat = DatabaseUtils.isProjectUpdate(mContext, strUatResponse, projectId);
        if (uat >= 0) {
            Log.d(TAG, "v4: get project full:" + projectId);
            ProjectsHandler projectsHandler = new ProjectsHandler(mContext, token);
            batch.addAll(
                    projectsHandler.parseProjectFull(
                            new ReadServerObject(
                                    ApiConfig.FULL_PROJECT_API(projectServerId)).read(token)));
            // The latest_uat write joins the same batch as the parsed project data, so the
            // recorded update time is applied in the same applyBatch call as the content it
            // describes.
            batch.add(ContentProviderOperation.newUpdate(PopContract.Projects.buildProjectUri(projectId))
                    .withValue("latest_uat", uat)
                    .build());
            // The authority string must match the one the content provider is registered under for
            // applyBatch to reach it.
            resolver.applyBatch("in.obtato.pop", batch);
            Log.d(TAG, "v4: done get project full");
        } else {
            Log.d(TAG, "v4: no update skip project clientId=" + projectId);

        }
    }
}
