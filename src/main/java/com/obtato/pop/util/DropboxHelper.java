/*
 * Keeps one Socket.IO connection for a single project so the app hears about server-side Dropbox
 * sync activity and shows a notification while it runs. connect opens the socket with the user's
 * token, registers this object for disconnects, errors, raw messages and five named events, then
 * joins the project's room; disconnect leaves the room before closing. onEvent tracks whether a
 * sync is running and whether any mockup changed during it, and when a sync stops it posts a
 * DropboxSyncStatus. The notification is shown on join, update and delete, and hidden on stop, on
 * disconnect, or three seconds after joining unless a sync start cancels that delayed hide.
 */
package com.obtato.pop.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.JSONCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.StringCallback;
import com.obtato.pop.R;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.event.DropboxSyncStatus;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropboxHelper implements DisconnectCallback, ErrorCallback, EventCallback,
        JSONCallback, StringCallback {
    private static final String TAG = DropboxHelper.class.getSimpleName();
    private static final String ACTION_JOIN_ROOM = "join_room";
    private static final String EVENT_START = "dropbox_sync_start";
    private static final String EVENT_STOP = "dropbox_sync_stop";
    private static final String EVENT_UPDATE = "mockup_updated";
    private static final String EVENT_JOIN_ROOM_SUCCESS = "join_room_success";
    private static final String EVENT_DELETE = "mockup_deleted";
    private static final String ACTION_LEAVE_ROOM = "leave_room";
    /**
     * Set only after a successful connect and cleared on disconnect, so null means there is no
     * usable socket.
     */
    private SocketIOClient mClient;
    private String mProjectClientId ;
    /**
     * Looked up from the local database on the first send and then reused for later room messages.
     */
    private String mProjectServerId = null;
    private String mPopToken;
    private Context mContext;
    private DropboxHelper mInstance;
    private NotificationHelper mNotificationHelper;
    /**
     * Set when an update or delete arrives and cleared at sync stop, so one stop posts at most one
     * change notice however many mockups changed.
     */
    boolean mIsMockupUpdate;
    boolean mIsSyncStart;
    /**
     * Stops a second connect from starting while one is in progress; the connect callback clears
     * it on both success and failure.
     */
    private boolean mConnecting;
    private int CANCEL = 1;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this helper; its
     * CANCEL message hides the notification.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == CANCEL) {
                mNotificationHelper.hideNotification();
            }
        }
    };

    public DropboxHelper(Context context, String popToken, String projectClientId) {
        mProjectClientId = projectClientId;
        mPopToken = popToken;
        mContext = context;
        mNotificationHelper = new NotificationHelper(context);
        // The notification is built once here; later calls only show or hide it.
        mNotificationHelper.buildNotification(context.getString(R.string.app_name),
                context.getString(R.string.SYNCING_DROPBOX), R.drawable.ic_dropbox, 1);
    }

    public boolean isConnected()
    {
        return mClient != null ? mClient.isConnected() : false;
    }

    public void connect() {
        // No connection is attempted without a token.
        if(TextUtils.isEmpty(mPopToken))
            return;
        // Nothing happens when a connect is already pending or the client is connected; a client
        // that has dropped is replaced by a new connection.
        if(!mConnecting && (mClient == null || !mClient.isConnected())) {
            mConnecting = true;
            String url = ApiConfig.DROPBOX_SOCKETIO_PATH + "/?token="+mPopToken;
            SocketIOClient.connect(url, new ConnectCallback() {

                @Override
                public void onConnectCompleted(Exception e, SocketIOClient socketIOClient) {
                    // Cleared before the error check so that after a failed attempt connect can be
                    // called again.
                    mConnecting = false;
                    if (e != null) {
                        Log.e(TAG, "exception", e);
                        return;
                    }
                    mClient = socketIOClient;
                    socketIOClient.setDisconnectCallback(DropboxHelper.this);
                    socketIOClient.setErrorCallback(DropboxHelper.this);
                    socketIOClient.setJSONCallback(DropboxHelper.this);
                    socketIOClient.setStringCallback(DropboxHelper.this);
                    socketIOClient.addListener(EVENT_UPDATE, DropboxHelper.this);
                    socketIOClient.addListener(EVENT_JOIN_ROOM_SUCCESS, DropboxHelper.this);
                    socketIOClient.addListener(EVENT_START, DropboxHelper.this);
                    socketIOClient.addListener(EVENT_STOP, DropboxHelper.this);
                    socketIOClient.addListener(EVENT_DELETE, DropboxHelper.this);
                    // The listeners are in place before the join request goes out, so its success
                    // reply reaches onEvent.
                    sendMessage(ACTION_JOIN_ROOM);
                    EventBus.getDefault().post(new DropboxSyncStatus(5));
                }
            }, new Handler());
        }
    }

    /**
     * Emits one "exec" message whose argument is a one-element JSON array holding the action and
     * the project's server id, for example {"action":"join_room","project_id":<server id>}. If the
     * project has no server id yet, nothing is sent and the lookup runs again on the next call.
     * When the socket is not connected, the message is dropped.
     */
    private void sendMessage(String action) {
        JSONArray params = new JSONArray();
        JSONObject param = new JSONObject();
        if(TextUtils.isEmpty(mProjectServerId)) {
            mProjectServerId = DatabaseUtils.getProjectServerIdFromClientId(mContext, mProjectClientId);
            if(TextUtils.isEmpty(mProjectServerId)) {
                Log.e(TAG,"error project don't have server id");
                return;
            }
        }
        try {
            param.put("action", action);
            param.put("project_id", mProjectServerId);
            if(mClient.isConnected()) {
                params.put(param);
                mClient.emit("exec", params);
            }
        } catch (JSONException e) {
            Log.e(TAG, "json error", e);
        }
    }
    public void disconnect() {
        if(mClient != null && mClient.isConnected()) {
            // The room is left while the socket is still open, since sendMessage emits only on a
            // connected client.
            sendMessage(ACTION_LEAVE_ROOM);
            mClient.disconnect();
        }
    }

    @Override
    public void onDisconnect(Exception e) {
        Log.d(TAG,"onDisconnect", e);
        // Clearing the client lets a later connect open a fresh socket.
        mClient = null;
        mInstance = null;

        EventBus.getDefault().post(new DropboxSyncStatus(6));
        mNotificationHelper.hideNotification();
    }

    @Override
    public void onError(String s) {
        Log.d(TAG,"onError:"+ s);
    }

    @Override
    public void onJSON(JSONObject jsonObject, Acknowledge acknowledge) {
        Log.d(TAG, "onJSON:"+jsonObject.toString());
    }

    @Override
    public void onString(String s, Acknowledge acknowledge) {
        Log.d(TAG, "onString:" + s);
    }

    @Override
    public void onEvent(String event, JSONArray argument, Acknowledge acknowledge) {
        Log.d(TAG,"onEvent:"+event);
        if(EVENT_START.equals(event)) {
            mIsSyncStart = true;
            // A sync start cancels the pending hide from the join, so the notification stays up
            // until the stop event.
            mHandler.removeMessages(CANCEL);
        } else if(EVENT_STOP.equals(event)) {
            // A change notice is posted only if an update or delete arrived since the last stop.
            if(mIsMockupUpdate) {
                mIsMockupUpdate = false;
                EventBus.getDefault().post(new DropboxSyncStatus(11));
            }
            mNotificationHelper.hideNotification();
            mIsSyncStart = false;
        } else if(EVENT_UPDATE.equals(event)) {
            mNotificationHelper.showNotification();
            mIsMockupUpdate = true;
        } else if(EVENT_DELETE.equals(event)) {
            mNotificationHelper.showNotification();
            mIsMockupUpdate = true;
        } else if(EVENT_JOIN_ROOM_SUCCESS.equals(event)) {
            mNotificationHelper.showNotification();
            // Hides the join notification after three seconds unless a sync starts first.
            mHandler.sendEmptyMessageDelayed(CANCEL, 1000*3);
        }
    }
}
