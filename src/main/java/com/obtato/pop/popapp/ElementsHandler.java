/*
 * Keeps the local element rows of each mockup in step with the server through the content provider
 * and the REST API wrappers. processNew uploads rows that have no server_id, and processUpdated
 * sends only the fields whose per-field update time is newer than synced_at; both write the
 * outcome back into the row so later passes skip it. In the other direction, batchElements and
 * handleElement turn server elements into ContentProviderOperations added to a caller-owned batch,
 * which this class only fills and never applies. Elements flagged for destruction are deleted on
 * the server when they have a server_id, then removed locally.
 */
package com.obtato.pop.popapp;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.CreateServerObject;
import com.obtato.pop.api.DeleteServerObject;
import com.obtato.pop.api.UpdateServerObject;
import com.obtato.pop.popapp.model.Elements;
import com.obtato.pop.popapp.uat.ElementUat;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementsHandler {
    private static final String TAG = ElementsHandler.class.getSimpleName();
    /**
     * Used for every content resolver call and preference lookup made by the instance methods; the
     * static methods take their own Context instead.
     */
    private Context mContext;
    /**
     * Auth token passed to the API call in createElement; the static paths receive their token as
     * a parameter.
     */
    private String mToken;

    public ElementsHandler(Context context, String token) {
        mContext = context;
        mToken = token;
    }

    /**
     * Same as processNew(false); the flag only reaches the create URL built by
     * ApiConfig.POST_MOCKUP_ELEMENT_API.
     */
    public int processNew() {
        return processNew(false);
    }

    /**
     * Walks every element row with no server_id. Rows flagged for destruction are removed locally
     * without any API call. Rows whose mockup already has a server id are posted with all their
     * fields. Rows whose mockup has none are left as they are and picked up again on a later call.
     * Returns the number of rows the query matched, including skipped and deleted ones, not the
     * number uploaded.
     */
    public int processNew(boolean merge) {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(PopContract.Elements.RAW_URI, null, "server_id IS NULL",null,null);
        int xIndex = c.getColumnIndex("x");
        int yIndex = c.getColumnIndex("y");
        int hIndex = c.getColumnIndex("h");
        int wIndex = c.getColumnIndex("w");
        int linkToIndex = c.getColumnIndex("link_to");
        int transitionIndex = c.getColumnIndex("transition");
        int gestureIndex = c.getColumnIndex("gesture");
        int autoLinkBackIndex = c.getColumnIndex("is_auto_link_back");
        int updateAtIndex = c.getColumnIndex("updated_at");
        int mockupClientIdIndex = c.getColumnIndex("mockup_client_id");
        int elementClientIdIndex = c.getColumnIndex("client_id");
        int needDestroyIndex = c.getColumnIndex("elements_need_destroy");
        int size = c.getCount();

        while (c.moveToNext()){
            int x = c.getInt(xIndex);
            int y = c.getInt(yIndex);
            int w = c.getInt(wIndex);
            int h = c.getInt(hIndex);
            String linkTo = c.getString(linkToIndex);
            String transition = c.getString(transitionIndex);
            String gesture = c.getString(gestureIndex);
            String isAutoLinkBack = c.getString(autoLinkBackIndex);
            String updateAt = c.getString(updateAtIndex);
            String mockupClientId = c.getString(mockupClientIdIndex);
            String elementClientId = c.getString(elementClientIdIndex);
            String needDestroy = c.getString(needDestroyIndex);

            Log.d(TAG, "process new element with clientId:" + elementClientId);
            // Needed to build the element URI used when the row is deleted or updated locally.
            String projectClientId = DatabaseUtils.getProjectClientIdFromMockupClientId(mContext,mockupClientId);

            // "1" marks an element deleted locally; with syncToServer false and null server ids,
            // deleteServerElement makes no API call and only deletes the local row.
            if (needDestroy.equals("1")){
                Log.d(TAG, "Element been deleted, no need up sync. client id = "+elementClientId);
                deleteServerElement(mContext, mToken,null, null, projectClientId, mockupClientId, elementClientId, false);
                continue;
            }

            String mockupServerId = DatabaseUtils.getMockupServerIdFromClientId(mContext, mockupClientId);
            // The create URL needs the mockup's server id, so an element whose mockup is not
            // uploaded yet keeps its null server_id and stays in this query for the next pass.
            if (!TextUtils.isEmpty(mockupServerId)) {
                Log.d(TAG, "Sync element to server. client id = " + elementClientId);
                JSONObject param = new JSONObject();
                try {
                    param.put("x", x);
                    param.put("y", y);
                    param.put("h",h);
                    param.put("w", w);
                    param.put("link_to",linkTo);
                    param.put("transition",transition);
                    param.put("gesture",gesture);
                    param.put("is_auto_link_back",isAutoLinkBack);
                    param.put("updated_at",updateAt);
                    param.put("client_id",elementClientId);
                    // On success createElement writes the returned _id and updated_at into the
                    // row; on failure the row keeps no server_id and is tried again on the next
                    // call.
                    createElement(merge, mockupServerId, projectClientId,mockupClientId, elementClientId, param);
                } catch (JSONException e) {
                    // A JSON failure skips only this element; the loop goes on with the next row.
                    Log.e(TAG, "ElementsHandler: exception:" + e);
                }
            }
        }
        c.close();
        return size;
    }

    /**
     * Pushes local edits of one mockup's elements to the server. currentTime becomes the new
     * synced_at of each row whose flag is cleared. mockupServerId goes into the update and delete
     * URLs, so it must be the uploaded mockup's id for those calls to reach the right element.
     */
    public static void processUpdated(Context context, String token, String projectClientId, String mockupClientId, String mockupServerId, String currentTime){
        ContentResolver resolver = context.getContentResolver();
        // local_changed is stored as the text "true" or "false"; clearUpdateFlag writes "false",
        // which drops the row from this query on the next pass.
        Cursor c = resolver.query(PopContract.Elements.RAW_URI, null, "local_changed=? AND mockup_client_id=?", new String[]{"true",mockupClientId},null);
        if (c != null) {
            int size = c.getCount();

            int xUatIndex = c.getColumnIndex("x_uat");
            int yUatIndex = c.getColumnIndex("y_uat");
            int wUatIndex = c.getColumnIndex("w_uat");
            int hUatIndex = c.getColumnIndex("h_uat");
            int linkToUatIndex = c.getColumnIndex("link_to_uat");
            int transitionUatIndex = c.getColumnIndex("transition_uat");
            int gestureUatIndex = c.getColumnIndex("gesture_uat");
            int autoLinkBackUatIndex = c.getColumnIndex("is_auto_link_back_uat");

            int xIndex = c.getColumnIndex("x");
            int yIndex = c.getColumnIndex("y");
            int hIndex = c.getColumnIndex("h");
            int wIndex = c.getColumnIndex("w");
            int linkToIndex = c.getColumnIndex("link_to");
            int transitionIndex = c.getColumnIndex("transition");
            int gestureIndex = c.getColumnIndex("gesture");
            int autoLinkBackIndex = c.getColumnIndex("is_auto_link_back");
            int syncAtIndex = c.getColumnIndex("synced_at");
            int updatedIndex = c.getColumnIndex("updated_at");
            int clientIdIndex = c.getColumnIndex("client_id");
            int serverIdIndex = c.getColumnIndex("server_id");
            int needDestroyIndex = c.getColumnIndex("elements_need_destroy");

            for (int i =0; i< size; i++){
                c.moveToPosition(i);
                Long updated = c.getLong(updatedIndex);
                Long syncedTime = c.getLong(syncAtIndex);
                String clientId = c.getString(clientIdIndex);
                String serverId = c.getString(serverIdIndex);
                // A row edited after its last sync has updated_at above synced_at; when it does
                // not, there is nothing to send and only the flag is reset.
                if (syncedTime >= updated){
                    Log.e(TAG, "element not change, should not happened. clientId "+clientId);
                    clearUpdateFlag(context, projectClientId, mockupClientId, clientId, currentTime);
                } else {
                    boolean needDestroy = false;
                    if ("1".equals(c.getString(needDestroyIndex))) {
                        needDestroy = true;
                    }
                    // A row never uploaded belongs to processNew; here a destroyed one is just
                    // dropped locally, and otherwise its local_changed flag is left set.
                    if (TextUtils.isEmpty(serverId)) {
                        Log.d(TAG, "element server id is null. client id = " + clientId);
                        if (needDestroy)
                            clearLocalDatabase(context, projectClientId, mockupClientId, clientId, true);
                    } else {
                        if (needDestroy) {
                            // Sends the delete request, then removes the row locally even when the
                            // request fails, because deleteServerElement catches the API error
                            // itself.
                            deleteServerElement(context, token, mockupServerId, serverId, projectClientId, mockupClientId, clientId, true);
                        } else {
                            boolean updateForElement = false;
                            try {
                                JSONObject param = new JSONObject();
                                Long xUat = c.getLong(xUatIndex);
                                Long yUat = c.getLong(yUatIndex);
                                Long wUat = c.getLong(wUatIndex);
                                Long hUat = c.getLong(hUatIndex);
                                Long linkToUat = c.getLong(linkToUatIndex);
                                Long transitionUat = c.getLong(transitionUatIndex);
                                Long gestureUat = c.getLong(gestureUatIndex);
                                Long autoLinkBackUat = c.getLong(autoLinkBackUatIndex);

                                // Each field goes out only when its own update time is after the
                                // last sync, together with that time. Example: synced_at 100,
                                // x_uat 150 and y_uat 90 send x and x_uat but not y or y_uat.
                                if (syncedTime < xUat) {
                                    int x = c.getInt(xIndex);
                                    param.put("x", x);
                                    param.put("x_uat", xUat);
                                    updateForElement = true;
                                }
                                if (syncedTime < yUat) {
                                    int y = c.getInt(yIndex);
                                    param.put("y", y);
                                    param.put("y_uat", yUat);
                                    updateForElement = true;
                                }
                                if (syncedTime < wUat) {
                                    int w = c.getInt(wIndex);
                                    param.put("w", w);
                                    param.put("w_uat", wUat);
                                    updateForElement = true;
                                }
                                if (syncedTime < hUat) {
                                    int h = c.getInt(hIndex);
                                    param.put("h", h);
                                    param.put("h_uat", hUat);
                                    updateForElement = true;
                                }
                                if (syncedTime < linkToUat) {
                                    String linkTo = c.getString(linkToIndex);
                                    param.put("link_to", linkTo);
                                    param.put("link_to_uat", linkToUat);
                                    updateForElement = true;
                                }
                                if (syncedTime < transitionUat) {
                                    String transition = c.getString(transitionIndex);
                                    param.put("transition", transition);
                                    param.put("transition_uat", transitionUat);
                                    updateForElement = true;
                                }
                                if (syncedTime < gestureUat) {
                                    String gesture = c.getString(gestureIndex);
                                    param.put("gesture", gesture);
                                    param.put("gesture_uat", gestureUat);
                                    updateForElement = true;
                                }
                                if (syncedTime < autoLinkBackUat) {
                                    String isAutoLinkBack = c.getString(autoLinkBackIndex);
                                    param.put("is_auto_link_back", isAutoLinkBack);
                                    param.put("is_auto_link_back_uat", autoLinkBackUat);
                                    updateForElement = true;
                                }
                                // No request is made when no field time beats synced_at, even
                                // though updated_at did; updated_at is sent only along with at
                                // least one changed field.
                                if (updateForElement) {
                                    param.put("updated_at", updated);
                                    updateElement(context, token, mockupServerId, serverId, param);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "syncUpdate: exception:" + e);
                            }
                            // The flag is cleared after the attempt whatever its outcome: API
                            // errors are caught inside updateElement and JSON errors just above,
                            // so the row counts as synced either way.
                            clearUpdateFlag(context, projectClientId, mockupClientId, clientId, currentTime);
                        }
                    }
                }
            }
            c.close();
        }
    }

    /**
     * Writes synced_at and resets local_changed through the sync-adapter URI of one element;
     * synced_at is the value that the whole-row and per-field checks in processUpdated compare
     * against.
     */
    private static void clearUpdateFlag(Context context, String projectClientId, String mockupClientId, String clientId, String currentTime) {
        ContentValues cv = new ContentValues();
        cv.put("synced_at",currentTime);
        cv.put("local_changed", "false");
        context.getContentResolver().update(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildElementUri(projectClientId, mockupClientId, clientId)), cv, null, null);
    }

    /**
     * Posts one element under its mockup and, on success, stores the returned _id and updated_at
     * in the local row. Returns false, leaving the row unchanged, when the API call fails (after
     * ApiCallException.handleError) or the reply lacks either field.
     */
    private boolean createElement(boolean merge, String mockupServerId, String projectClientId, String mockupClientId, String elementClientId, JSONObject param) {

        CreateServerObject newElement = new CreateServerObject(ApiConfig.POST_MOCKUP_ELEMENT_API(mockupServerId, merge), new CreateServerObject.CreateParam(param));
        JSONObject response;
        String elementServerId;
        long updateTime;
        // Sent with the request next to the token, as in updateElement and deleteServerElement.
        String socketUid = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.SOCKET_ID");
        try {
            response = (JSONObject) newElement.process(mToken, socketUid);
            elementServerId = response.getString("_id");
            updateTime = response.getLong("updated_at");
        } catch (ApiCallException e) {
            ApiCallException.handleError(mContext, e);
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        updateElementInfo(elementServerId,projectClientId, mockupClientId, elementClientId,updateTime);
        return true;
    }

    /**
     * Sends a partial update built by processUpdated; the time given to UpdateServerObject is the
     * moment of sending, while the element's updated_at travels inside param. Errors go to
     * ApiCallException.handleError and are not passed back to the caller.
     */
    private static void updateElement(Context context, String token, String mockupServerId, String elementServerId, JSONObject param){
        UpdateServerObject update = new UpdateServerObject(ApiConfig.ELEMENT_API(mockupServerId, elementServerId),param,System.currentTimeMillis());
        String socketUid = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.SOCKET_ID");
        try {
            update.process(token, socketUid);
        } catch (ApiCallException e) {
            ApiCallException.handleError(context, e);
        }
    }

    /**
     * Removes one element. With syncToServer true the server delete is tried first and the local
     * row is deleted whether it succeeds or not; with false, as processNew uses it, only the local
     * row goes and the server ids may be null.
     */
    private static void deleteServerElement(Context context, String token, String mockupServerId, String elementServerId, String projectClientId, String mockupClientId, String elementClientId,boolean syncToServer){
        String socketUid = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.SOCKET_ID");
        if (syncToServer){
            DeleteServerObject delete = new DeleteServerObject(ApiConfig.DELETE_MOCKUP_ELEMENT_API(mockupServerId,elementServerId));
            try {
                delete.process(token, socketUid);
            } catch (ApiCallException e) {
                ApiCallException.handleError(context, e);
            }
        }

        context.getContentResolver().delete(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildElementUri(projectClientId,mockupClientId,elementClientId)),null,null);
    }

    /**
     * Deletes every element of a mockup in one provider call; fromSyncAdapter only picks the URI
     * carrying the caller-is-sync-adapter parameter.
     */
    public static void clearFromMockupId(Context context, String projectClientId, String mockupId, boolean fromSyncAdapter){
        Uri uri;
        if (fromSyncAdapter)
            uri = PopContract.addCallerIsSyncAdapterParameter(PopContract.buildElementsUri(projectClientId,mockupId));
        else
            uri = PopContract.buildElementsUri(projectClientId,mockupId);
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Deletes one element row; as in clearFromMockupId, fromSyncAdapter only decides whether the
     * sync-adapter parameter is added to the URI.
     */
    public static void clearLocalDatabase(Context context, String projectClientId, String mockupClientId, String elementId, boolean fromSyncAdapter){
        if (fromSyncAdapter){
            context.getContentResolver().delete(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildElementUri(projectClientId,mockupClientId,elementId)),null,null);
        } else {
            context.getContentResolver().delete(PopContract.buildElementUri(projectClientId,mockupClientId,elementId),null,null);
        }
    }

    /**
     * Stores the server id and sets both updated_at and synced_at to the server's time, so the row
     * leaves processNew's query and passes processUpdated's synced_at >= updated_at test until it
     * is edited again. An empty id is only logged.
     */
    private void updateElementInfo(String serverId, String projectClientId, String mockupClientId,String clientId, long updateTime){
        if (!TextUtils.isEmpty(serverId)) {
            ContentValues cv = new ContentValues();
            cv.put("server_id", serverId);
            cv.put("updated_at", updateTime);
            cv.put("synced_at", updateTime);
            mContext.getContentResolver().update(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildElementUri(projectClientId,mockupClientId,clientId)),cv,null,null);
        } else {
            Log.e(TAG, "Can't update element server id (null) for element client id = "+clientId);
        }
    }

    /**
     * Loads the stored timestamps of one element so a server copy can be compared with them. The
     * ElementUat arguments follow the projection order: updated_at first, then the x, y, w, h,
     * link_to, transition, gesture and auto-link-back times. Returns null when no row has that
     * client id.
     */
    private static ElementUat getLocalElementUat(Context context, String projectClientId, String mockupClientId, String elementClientId){
        Cursor c = context.getContentResolver().query(PopContract.buildElementUri(projectClientId,mockupClientId, elementClientId),new String[]{"updated_at", "x_uat", "y_uat", "w_uat", "h_uat", "link_to_uat", "transition_uat", "gesture_uat", "is_auto_link_back_uat"},null,null,null);
        ElementUat element = null;
        if (c.moveToFirst()){
            element = new ElementUat(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getLong(5), c.getLong(6), c.getLong(7), c.getLong(8));
        }
        c.close();
        return element;
    }

    /**
     * Queues the change for one server element, if there is one, stamping updated_at with the
     * server's value and synced_at with the current time so the row passes the synced_at >=
     * updated_at test.
     */
    public static void handleElement(Context context, String projectClientId, String mockupClientId, Elements element, ArrayList<ContentProviderOperation> batch){
        ContentProviderOperation.Builder builder = getElementOperations(context,projectClientId,mockupClientId,element);
        if (builder != null) {
            builder.withValue("updated_at", element.updated_at);
            builder.withValue("synced_at", System.currentTimeMillis());
            batch.add(builder.build());
        }
    }

    /**
     * Builds an update for an existing local row or an insert for a new one. For an update nothing
     * is set when ElementUat.isUpdated rejects the server's updated_at; otherwise each field is
     * copied with its own update time only when the matching ElementUat check accepts it. Returns
     * null when no field was set, so callers add nothing to the batch; an insert always counts as
     * changed.
     */
    public static ContentProviderOperation.Builder getElementOperations(Context context, String projectClientId, String mockupClientId,Elements element){
        ElementUat elementUat =getLocalElementUat(context,projectClientId, mockupClientId,element.client_id);
        boolean changed = false;
        ContentProviderOperation.Builder builder;
        if (elementUat != null){
            builder = ContentProviderOperation.newUpdate(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildElementUri(projectClientId,mockupClientId,element.client_id)));
            if (!elementUat.isUpdated(element.updated_at)){
                Log.d(TAG,"element " + element.client_id+" on server is not updated, ignore");
            } else {
                if (elementUat.isXUpdate(element.x_uat)) {
                    builder.withValue("x", element.x);
                    builder.withValue("x_uat", element.x_uat);
                    changed = true;
                }
                if (elementUat.isYUpdate(element.y_uat)) {
                    builder.withValue("y", element.y);
                    builder.withValue("y_uat", element.y_uat);
                    changed = true;
                }
                if (elementUat.isWUpdate(element.w_uat)) {
                    builder.withValue("w", element.w);
                    builder.withValue("w_uat", element.w_uat);
                    changed = true;
                }
                if (elementUat.isHUpdate(element.h_uat)) {
                    builder.withValue("h", element.h);
                    builder.withValue("h_uat", element.h_uat);
                    changed = true;
                }
                if (elementUat.isLinkToUpdate(element.link_to_uat)) {
                    builder.withValue("link_to", element.link_to);
                    builder.withValue("link_to_uat", element.link_to_uat);
                    changed = true;
                }
                if (elementUat.isTransitionUpdate(element.transition_uat)) {
                    builder.withValue("transition", element.transition);
                    builder.withValue("transition_uat", element.transition_uat);
                    changed = true;
                }
                if (elementUat.isGestureUpdate(element.gesture_uat)) {
                    builder.withValue("gesture", element.gesture);
                    builder.withValue("gesture_uat", element.gesture_uat);
                    changed = true;
                }
                if (elementUat.isAutoLinkBackUpdate(element.is_auto_link_back_uat)){
                    builder.withValue("is_auto_link_back",element.is_auto_link_back);
                    builder.withValue("is_auto_link_back_uat",element.is_auto_link_back_uat);
                    changed = true;
                }
            }
        } else {
            // The insert leaves the per-field _uat columns and the sync times unset; handleElement
            // and batchElements add updated_at and synced_at afterwards.
            builder = ContentProviderOperation.newInsert(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildElementsUri(projectClientId,mockupClientId)));
            builder.withValue("server_id", element.serverId);
            builder.withValue("client_id", element.client_id);
            builder.withValue("mockup_client_id", mockupClientId);
            builder.withValue("user_id", element.user_id);

            builder.withValue("w",element.w);
            builder.withValue("h", element.h);
            builder.withValue("x", element.x);
            builder.withValue("y", element.y);
            builder.withValue("link_to", element.link_to);
            builder.withValue("created_at", element.created_at);
            builder.withValue("is_auto_link_back",element.is_auto_link_back);
            builder.withValue("gesture", element.gesture);
            builder.withValue("transition", element.transition);
            changed = true;
        }
        if (!changed){
            builder = null;
        }
        return builder;
    }

    /**
     * Reconciles a mockup with the server's element list. An empty or null list deletes every
     * local element of the mockup that has a server_id right away, outside the batch. Otherwise, local rows that
     * already have a server_id but are missing from the list are queued for deletion. Rows with no
     * server_id are kept because they have not been uploaded yet.
     */
    public static synchronized void batchElements(Context context, ArrayList<ContentProviderOperation> batch, ArrayList<Elements> elements, String projectClientId, String mockupClientId){
        if (elements == null || elements.size() == 0) {
            context.getContentResolver().delete(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildElementsUri(projectClientId,mockupClientId)), "server_id IS NOT NULL", null);
        } else {
            // Every uploaded local element starts as a deletion candidate and each client id in
            // the server list is then struck off. Example: local a, b, c against server a, c, d
            // gives updates for a and c if newer, an insert for d and a delete for b.
            Cursor c = context.getContentResolver().query(PopContract.buildElementsUri(projectClientId, mockupClientId), new String[]{"client_id"}, "server_id IS NOT NULL", null, null);
            ArrayList<String> deleteElements = new ArrayList<String>();
            int size = c.getCount();
            for (int i = 0; i < size; i++) {
                c.moveToPosition(i);
                deleteElements.add(c.getString(0));
            }
            c.close();
            for (Elements element: elements){
                ContentProviderOperation.Builder builder = getElementOperations(context,projectClientId,mockupClientId, element);
                if (builder != null){
                    builder.withValue("updated_at", element.updated_at);
                    builder.withValue("synced_at", System.currentTimeMillis());
                    batch.add(builder.build());
                }
                // Removes one matching id; an element not stored locally is simply absent from the
                // list and nothing happens.
                deleteElements.remove(element.client_id);
            }
            if (deleteElements.size()>0) {
                for (String clientId : deleteElements) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(PopContract.addCallerIsSyncAdapterParameter(PopContract.buildElementUri(projectClientId,mockupClientId,clientId)));
                    batch.add(builder.build());
                }
            }
        }

    }

    /**
     * Builds unsaved Elements that copy the size, position, link, gesture, transition and
     * auto-link-back values of each cursor row into mockup mockupToClientId, with the current user
     * and fresh timestamps, without setting a server id. When newIds is given it supplies the
     * client id for row i and needs at least as many entries as the cursor has rows; otherwise
     * each copy gets a new UUID. Returns null for an empty cursor.
     */
    public static ArrayList<Elements> copyElements(Context context, String mockupToClientId, String[] newIds, Cursor c){
        ArrayList<Elements> elements = null;
        if (c.moveToFirst()) {
            String userId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
            int elementCount = c.getCount();
            elements = new ArrayList<Elements>(elementCount);

            for (int i = 0; i < elementCount; i++) {
                String newId;
                if (newIds != null)
                    newId = newIds[i];
                else
                    newId = StringUtils.genUUID();
                c.moveToPosition(i);
                Elements element = new Elements();
                element.client_id = newId;
                element.mockup_id = mockupToClientId;
                element.user_id = userId;
                // Size and position columns are read as strings into the Elements fields.
                element.w = c.getString(c.getColumnIndex("w"));
                element.h = c.getString(c.getColumnIndex("h"));
                element.x = c.getString(c.getColumnIndex("x"));
                element.y = c.getString(c.getColumnIndex("y"));
                element.link_to = c.getString(c.getColumnIndex("link_to"));
                // updated_at is kept as a number while created_at holds the same kind of time as
                // decimal text.
                element.updated_at = System.currentTimeMillis();
                element.created_at = Long.toString(System.currentTimeMillis());
                element.is_auto_link_back = c.getString(c.getColumnIndex("is_auto_link_back"));
                element.gesture = c.getString(c.getColumnIndex("gesture"));
                element.transition = c.getString(c.getColumnIndex("transition"));
                elements.add(element);
            }
        }
        return elements;
    }
}
