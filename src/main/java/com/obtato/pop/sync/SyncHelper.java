/*
 * Keeps the local content provider in step with the remote server for the signed-in user. Most
 * instance methods follow one path: read the current user id and token from shared preferences,
 * fetch a server resource through ReadServerObject, let a handler turn the response into
 * ContentProviderOperations, then apply them as one batch under the "in.obtato.pop" authority.
 * performSync instead pushes local inserts and updates out in a fixed order, and syncProjects
 * pulls the project list and then queues a full sync for each known project on a single-thread
 * executor. The static methods cover login, sign-up, Facebook login and user sync, using only
 * their arguments and no instance state.
 */
package com.obtato.pop.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.ApiCreate;
import com.obtato.pop.api.CreateServerObject;
import com.obtato.pop.api.ReadServerObject;
import com.obtato.pop.popapp.CommentsHandler;
import com.obtato.pop.popapp.ElementsHandler;
import com.obtato.pop.popapp.ErrorsHandler;
import com.obtato.pop.popapp.ImagesHandler;
import com.obtato.pop.popapp.MockupHandler;
import com.obtato.pop.popapp.NotificationHandler;
import com.obtato.pop.popapp.ProjectsHandler;
import com.obtato.pop.popapp.UsersHandler;
import com.obtato.pop.popapp.model.Comments;
import com.obtato.pop.popapp.model.Elements;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.tasks.SyncProjectFull;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.InternetUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.Result2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper to synchronize remote server with local database.
 */
public class SyncHelper {
    private static final String TAG = SyncHelper.class.getSimpleName();
    private final Context mContext;
    /**
     * Reloaded from preferences by performSync and by most sync and fetch methods; updateElement
     * and updateComment do not refresh it.
     */
    private String mUserId;
    /**
     * Overwritten from preferences at the start of every instance sync, so it holds the token read
     * by the most recent call, or null if none has run yet.
     */
    private String mToken;
    /**
     * Replaced on each syncProjects call; the old executor is shut down first, which stops it
     * taking new tasks but lets already queued ones finish.
     */
    ExecutorService mExecutor;

    public SyncHelper(Context context){
        mContext = context;
    }

    /**
     * Returns only what the last sync call stored, with no preference lookup of its own.
     */
    public String getToken() {
        return mToken;
    }

    /**
     * True only when the device is online and a non-empty current user id is stored; the token is
     * not checked here, so callers that need it must test it themselves.
     */
    public boolean checkAvailable() {
        if(!InternetUtils.isOnline(mContext)){
            Log.d(TAG, "no interconnection, abort sync");
            return false;
        }else{
            String id = PreferenceUtils.getStringSharePreference(mContext,
                    "com.obtato.pop.pref.CURRENT_USER_ID");
            return !TextUtils.isEmpty(id);
        }
    }

    /**
     * Does not call checkAvailable, so it runs without a connectivity test; an empty token is the
     * only early exit. Any ApiCallException or IOException from a handler propagates and skips
     * every later step.
     */
    public void performSync() throws ApiCallException, IOException{
        mUserId = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.CURRENT_USER_ID");
        mToken = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.TOKEN");
        // Captured before any push so processUpdated receives the moment this sync began, not the
        // moment the project updates are sent.
        String currentTime = Long.toString(System.currentTimeMillis());

        if (TextUtils.isEmpty(mToken)) {
            Log.d(TAG, "not login yet");
            return;
        }
        //local updated -> server update, new local -> new server
        //update user table
        UsersHandler.processUpdated(mContext);
        //new local table->new remote here
        //process new local insert elements
        new ProjectsHandler(mContext, mToken).processNew(mUserId);
        new MockupHandler(mContext, mToken).processNew();
        new ElementsHandler(mContext, mToken).processNew();
        new CommentsHandler(mContext, mToken).processNew();

        //update remote after everything updated
        new ProjectsHandler(mContext, mToken).processUpdated(mUserId, currentTime);
        //get remote updated here
        new NotificationHandler(mContext, mToken).processUpdated();
        //clean deleted images
        new ImagesHandler(mContext, mToken).processPendingDelete();
        //handler error at last
        new ErrorsHandler(mContext, mToken).processError();
    }

    /**
     * Pulls all of the user's projects in one batch, then fans out a full sync for each project
     * that has a server id. Returns silently when checkAvailable fails.
     */
    public void syncProjects() throws IOException, ApiCallException {
        if(!checkAvailable()) return;
        ContentResolver resolver = mContext.getContentResolver();

        mUserId = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.CURRENT_USER_ID");
        mToken = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.TOKEN");

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        Log.d(TAG, "syncing remote projects");
        // The response from the all-projects endpoint for mUserId is parsed into operations and
        // applied in one applyBatch call.
        batch.addAll(new ProjectsHandler(mContext, mToken).parseProjects(new
                ReadServerObject(ApiConfig.ALL_PROJECT_API(mUserId)).read(mToken)));
        try {
            resolver.applyBatch("in.obtato.pop", batch);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }

        // An earlier executor from a previous call is shut down before being replaced, so at most
        // one executor per helper accepts new tasks.
        if(mExecutor!=null){
            mExecutor.shutdown();
        }
        mExecutor = Executors.newSingleThreadExecutor();
        //sync other data;
        Cursor c = resolver.query(PopContract.Projects.CONTENT_URI, new
                String[]{"client_id"}, "server_id NOT NULL", null, null );
        // moveToFirst is false on an empty result, so no task is queued; otherwise every row is
        // visited by index from 0 to count minus one.
        if( c.moveToFirst() ){
            int length = c.getCount();
            for( int i=0; i<length; i++){
                c.moveToPosition(i);
                // Each task gets the project's client id and the current token; on a single-thread
                // executor the tasks run one after another in cursor order.
                new SyncProjectFull(mContext).executeOnExecutor(mExecutor, c.getString(0), mToken);
            }
        }
        c.close();
    }

    public void cancelSync() {
    }

    /**
     * Maps the local client id to its server id first; a missing or empty server id is logged and
     * the method returns without any network call.
     */
    public void syncProjectFull(String projectClientId) throws ApiCallException, IOException {
        if(!checkAvailable()) return;
        String serverId = DatabaseUtils.getProjectServerIdFromClientId(mContext, projectClientId);
        if(TextUtils.isEmpty(serverId)){
            Log.e(TAG, "sync project full fail because can't get project server id. project client id = " +
                    projectClientId);
            return;
        }
        ContentResolver resolver = mContext.getContentResolver();
        mUserId = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.CURRENT_USER_ID");
        mToken = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.TOKEN");

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        // The full-project response is parsed and applied as one batch, so its rows change
        // together or the whole batch throws.
        batch.addAll(new ProjectsHandler(mContext, mToken).parseProjectFull(new
                ReadServerObject(ApiConfig.FULL_PROJECT_API(serverId)).read(mToken)));
        try {
            resolver.applyBatch("in.obtato.pop", batch);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }

    /**
     * Looks up the mockup's server id, fetches that mockup's comments, and applies the operations
     * from refreshComments, which receives both client ids.
     */
    public void syncComments(String projectClientId, String mockupClientId) throws ApiCallException, IOException {
        if(!checkAvailable()) return;
        String serverId = DatabaseUtils.getMockupServerIdFromClientId(mContext, mockupClientId);
        if(TextUtils.isEmpty(serverId)){
            Log.e(TAG, "sync mockup comment fail because can't get mockup server id. mockup client id = " +
                    mockupClientId);
            return;
        }
        ContentResolver resolver = mContext.getContentResolver();
        mUserId = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.CURRENT_USER_ID");
        mToken = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.TOKEN");

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.addAll(CommentsHandler.refreshComments(mContext, projectClientId, mockupClientId, new
                ReadServerObject(ApiConfig.COMMENT_API(serverId)).read(mToken)));

        // applyBatch runs only when refreshComments produced at least one operation; with an empty
        // list nothing is written.
        if( batch.size() != 0 )
            try {
                resolver.applyBatch("in.obtato.pop", batch);
            } catch (RemoteException e) {
                throw new RuntimeException("Problem applying batch operation", e);
            } catch (OperationApplicationException e) {
                throw new RuntimeException("Problem applying batch operation", e);
            }
    }

    /**
     * Reads the notification endpoint, which takes no user or project id, and applies the parsed
     * operations in one batch.
     */
    public void syncNotification() throws ApiCallException, IOException {
        if(!checkAvailable()) return;
        ContentResolver resolver = mContext.getContentResolver();
        mUserId = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.CURRENT_USER_ID");
        mToken = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.TOKEN");

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.addAll(new NotificationHandler(mContext, mToken).parseNotifications(new
                ReadServerObject(ApiConfig.NOTIFICATION).read(mToken)));

        try {
            resolver.applyBatch("in.obtato.pop", batch);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }


    /**
     * Sends email, password and agent "android" to the token endpoint. getString throws
     * JSONException when the reply lacks "id" or "token". The result pairs key "user_server_id"
     * with the id and key "token" with the token. Nothing is written to preferences here.
     */
    public static Result2<String, String> getTokenFromServer(Context context,
                                                             String mail,
                                                             String  password)
            throws ApiCallException, JSONException {
        Map<String, String> param = new HashMap<>();
        param.put("email", mail);
        param.put("password", password);
        param.put("agent", "android");
        ApiCreate login = new ApiCreate(ApiConfig.TOKEN_API, param);
        JSONObject jsonObject = login.call();
        String user_id = jsonObject.getString("id");
        String token = jsonObject.getString("token");
        return new Result2<>("user_server_id", user_id,
                "token", token);
    }

    /**
     * Builds the request with "confirm" set to the same value as "password". A JSONException while
     * building returns false without a server call. Otherwise it returns true only when the
     * response is a JSONObject; null or any other type gives false.
     */
    public static boolean signUp(String name, String mail, String password)
            throws ApiCallException {
        JSONObject content = new JSONObject();
        try {
            content.put("email", mail);
            content.put("name", name);
            content.put("password", password);
            content.put("confirm", password);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        CreateServerObject.CreateParam param = new CreateServerObject.CreateParam(content);
        CreateServerObject signup = new CreateServerObject(ApiConfig.USER_API, param);
        Object response = signup.process(null, null);
        Log.d(TAG, "signup response:" + response);
        return response != null && response instanceof JSONObject;
    }

    /**
     * A null reply becomes ApiCallException. The server id is read from "_id", not "id" as in
     * getTokenFromServer, and a missing field throws JSONException. The result is the pair of
     * server id and token.
     */
    public static Pair<String, String> loginWithFacebook(Context context, String facebookId,
                                                         String facebookToken) throws
            ApiCallException, JSONException {
        Map<String, String> param = new HashMap<String, String>();
        param.put("fb_id", facebookId);
        param.put("fb_token", facebookToken);
        ApiCreate loginFB = new ApiCreate(ApiConfig.FACEBOOK_API, param);
        JSONObject response = loginFB.call();
        if(response == null){
            throw new ApiCallException("no response from server.");
        }
        Log.w(TAG, "loginWithFacebook response received");
        String server_id = response.getString("_id");
        String token = response.getString("token");
        return new Pair<String,String>(server_id, token);
    }

    /**
     * Uses the token and server user id it is given instead of reading preferences, and runs no
     * connectivity check, so it can be called right after login before anything is saved.
     */
    public static void syncUser(Context context, String token, String serverUserId)
            throws ApiCallException, IOException{
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        Log.d(TAG, "syncing user");
        batch.addAll(UsersHandler.parseUser(context, new
                ReadServerObject(ApiConfig.USER_API(serverUserId)).read(token), serverUserId ));
        try {
            resolver.applyBatch("in.obtato.pop", batch);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }

    /**
     * Fetches one project through the user-scoped endpoint built from mUserId and the project
     * server id, and applies the operations parsed by parseProjectOverview.
     */
    public void fetchProject(String projectServerId) throws ApiCallException, IOException {
        if(!checkAvailable()) return;
        ContentResolver resolver = mContext.getContentResolver();
        mUserId = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.CURRENT_USER_ID");
        mToken = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.TOKEN");
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.addAll(new ProjectsHandler(mContext, mToken).parseProjectOverview(new
                ReadServerObject(ApiConfig.USER_PROJECT_API(mUserId, projectServerId)).read(mToken)));
        try {
            resolver.applyBatch("in.obtato.pop", batch);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }

    /**
     * Fetches one mockup by its project and mockup server ids and applies the operations from
     * parseMockup; the freshly loaded user id is not used in the request.
     */
    public void fetchMockup(String projectServerId, String mockupServerId) throws ApiCallException, IOException {
        if(!checkAvailable()) return;
        ContentResolver resolver = mContext.getContentResolver();
        mUserId = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.CURRENT_USER_ID");
        mToken = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.TOKEN");
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.addAll(new MockupHandler(mContext, mToken).parseMockup(new
                ReadServerObject(ApiConfig.PROJECT_MOCKUP_API(projectServerId, mockupServerId)).read(mToken)));
        try {
            resolver.applyBatch("in.obtato.pop", batch);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }

    /**
     * Only the token is refreshed here. The element endpoint's reply is mapped onto Elements with
     * Gson; when that yields null, nothing is written. Otherwise handleElement adds operations to
     * the batch for the given project and mockup client ids, and the batch is applied.
     */
    public void updateElement( String mockupServerId, String elementServerId, String projectClientId,
                               String mockupClientId){
        if(!checkAvailable()) return;
        ContentResolver resolver = mContext.getContentResolver();
        mToken = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.TOKEN");
        Elements element = new Gson().fromJson(new ReadServerObject(ApiConfig.ELEMENT_API(mockupServerId,
                elementServerId)).read(mToken), Elements.class);
        if(element!=null) {
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            ElementsHandler.handleElement(mContext, projectClientId, mockupClientId, element, batch);
            if(batch!=null) {
                try {
                    resolver.applyBatch("in.obtato.pop", batch);
                } catch (RemoteException e) {
                    throw new RuntimeException("Problem applying batch operation", e);
                } catch (OperationApplicationException e) {
                    throw new RuntimeException("Problem applying batch operation", e);
                }
            }
        }
    }

    /**
     * Local only: no connectivity check and no server call; fromAdapter is passed through
     * unchanged.
     */
    public void deleteProject(String projectClientId, boolean fromAdapter) {
        ProjectsHandler.clearLocalDatabase(mContext, projectClientId, fromAdapter);
    }

    /**
     * Local removal of one mockup under its project, delegated to MockupHandler with the same
     * pass-through flag.
     */
    public void deleteMockup(String projectClientId, String mockupClientId, boolean fromAdapter) {
        MockupHandler.clearLocalDatabase(mContext, projectClientId, mockupClientId, fromAdapter);
    }

    /**
     * Local removal of one element identified by its project, mockup and element client ids.
     */
    public void deleteElement(String projectClientId, String mockupClientId, String elementClientId,
                              boolean fromAdapter) {
        ElementsHandler.clearLocalDatabase(mContext, projectClientId, mockupClientId, elementClientId, fromAdapter);
    }

    /**
     * Follows the same path as updateElement but for one comment, fetched from the comment
     * endpoint for the given mockup and comment server ids. Unlike updateElement, it declares
     * ApiCallException and IOException.
     */
    public void updateComment(String mockupServerId, String commentServerId, String projectClientId,
                               String mockupClientId) throws ApiCallException, IOException {
        if(!checkAvailable()) return;
        ContentResolver resolver = mContext.getContentResolver();
        mToken = PreferenceUtils.getStringSharePreference(mContext,
                "com.obtato.pop.pref.TOKEN");
        Comments comment = new Gson().fromJson(new ReadServerObject(ApiConfig.COMMENT_API(mockupServerId,
                commentServerId)).read(mToken), Comments.class);
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        CommentsHandler.handleComment(mContext, projectClientId, mockupClientId, comment, batch);
        if(batch!=null) {
            try {
                resolver.applyBatch("in.obtato.pop", batch);
            } catch (RemoteException e) {
                throw new RuntimeException("Problem applying batch operation", e);
            } catch (OperationApplicationException e) {
                throw new RuntimeException("Problem applying batch operation", e);
            }
        }
    }

    /**
     * The root status of the comment is looked up from the local database first and handed to
     * CommentsHandler with fromAdapter, so the clearing step can treat root and non-root comments
     * differently.
     */
    public void deleteComment(String projectClientId, String mockupClientId, String commentClientId,
                               boolean fromAdapter) {
        boolean isRoot = DatabaseUtils.isCommentRoot(mContext, projectClientId, mockupClientId, commentClientId);
        CommentsHandler.clearLocalDatabase(mContext, projectClientId, mockupClientId, commentClientId, fromAdapter, isRoot);
    }
}
