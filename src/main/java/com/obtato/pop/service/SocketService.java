/*
 * Runs an Android service that holds one socket.io connection to the backend and turns server push
 * events into local database sync. Bound clients go through the binder, which hands requests to a
 * SocketConnection shared with a SocketWorker running on its own thread; the package-private
 * connect, joinRoom and leaveRoom methods do the actual socket work. Once connected, onEvent
 * dispatches each registered event: changes not sent by this client, recognised by the stored
 * socket id, trigger fetches or local deletes through SyncUtils, and results are posted on the
 * EventBus. Connection state changes are announced with the broadcasts socket_connect,
 * socket_disconnect and socket_connect_error.
 */
package com.obtato.pop.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.JSONCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.StringCallback;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.binder.SocketListener;
import com.obtato.pop.event.DropboxSyncStatus;
import com.obtato.pop.event.SocketIOEvent;
import com.obtato.pop.event.SessionEvent;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.InternetUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.SyncUtils;
import com.obtato.pop.popapp.data.SocketEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class SocketService extends Service implements JSONCallback, StringCallback, DisconnectCallback, EventCallback, ErrorCallback {
    static final String TAG = SocketService.class.getSimpleName();


    /**
     * Loaded once in onCreate; isSentByThisClient compares each event's send_from against it to
     * skip echoes of this client's own changes.
     */
    private String socketId = null;
    /**
     * Set when the server confirms a room join, and used after a later successful connect to
     * rejoin that project's room.
     */
    String currentProjectId = null;

    /**
     * The no-argument Handler binds to the looper of the thread creating the service; it is handed
     * to SocketIOClient.connect for delivering the connect callback.
     */
    private Handler handler = new Handler();


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        socketId = PreferenceUtils.getStringSharePreference(this, "com.obtato.pop.pref.SOCKET_ID");
        // connection must exist before the worker, which receives it, and the thread is started
        // only after both are built.
        connection = new SocketConnection(this);
        worker = new SocketWorker(this, connection);
        workerThread = new Thread(worker);
        workerThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // The socket is disconnected before the worker is told to quit; the interrupt breaks the
        // worker thread out of any blocking wait so it can end.
        disconnect();
        worker.quit();
        workerThread.interrupt();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bound client gets the same binder instance.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which may then be null, is never read here.
        return START_STICKY;
    }

    final boolean isConnected() {
        // socket is cleared in onDisconnect, so this is false both before the first connect and
        // after any disconnect.
        return socket != null && socket.isConnected();
    }

    final void joinRoom(String lastProjectId) {
        // An empty client id skips the database lookup; when no server id is found, a status event
        // carrying the client id is posted instead of sending anything.
        String projectServerId = TextUtils.isEmpty(lastProjectId) ? null : DatabaseUtils.getProjectServerIdFromClientId(this, lastProjectId);
        if (TextUtils.isEmpty(projectServerId)) {
            Log.d(TAG, "can not get project serverId");
            EventBus.getDefault().post(new DropboxSyncStatus(14, lastProjectId));
        } else {
            JSONObject params = new JSONObject();
            try {
                params.put("project_id", projectServerId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // sendAction returns false when the socket is not connected, and that result is
            // dropped here, so the join is lost apart from a warning log.
            sendAction("join_room", params);
        }
    }

    final void leaveRoom(String lastProjectId) {
        // Same lookup and fallback as joinRoom, posting a different status value when the server
        // id is missing.
        String projectServerId = TextUtils.isEmpty(lastProjectId) ? null : DatabaseUtils.getProjectServerIdFromClientId(this, lastProjectId);
        if (TextUtils.isEmpty(projectServerId)) {
            Log.d(TAG, "can not get project serverId");
            EventBus.getDefault().post(new DropboxSyncStatus(15, lastProjectId));
        } else {
            JSONObject params = new JSONObject();
            try {
                params.put("project_id", projectServerId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendAction("leave_room", params);
        }
    }

    final void notifyConnectError() {
        // The failure flag is set and notify called while holding the worker's monitor, so a
        // thread waiting on that monitor wakes and sees the flag; the broadcast comes after.
        synchronized (worker) {
            worker.markConnectFailed();
            worker.notify();
        }
        sendBroadcast(new Intent("socket_connect_error"));
    }

    /**
     * synchronized on the service only covers starting the attempt; the completion callback runs
     * later on the handler's thread, outside this lock.
     */
    final synchronized void connect() {
        String token = PreferenceUtils.getStringSharePreference(this, "com.obtato.pop.pref.TOKEN");
        if (TextUtils.isEmpty(token)) {
            // With no stored token the attempt ends silently: no broadcast and no worker
            // notification.
            return;
        }

        //do not attempt connect if no network
        if (!InternetUtils.isOnline(this)) {
            Log.d(TAG, "no network");
            notifyConnectError();
            return;
        }

        // The token is appended to the query string as stored, without URL encoding.
        String url = ApiConfig.SOCKETIO_PATH + "/?token=" + token;
        Log.d(TAG, "connect socket");
        SocketIOClient.connect(url, new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception e, SocketIOClient webSocket) {
                if (e != null) {
                    Log.e(TAG, "connect socket exception", e);
                    notifyConnectError();
                } else {
                    // socket is assigned before the broadcast and the worker notify, so anything
                    // woken by them already sees isConnected() as true.
                    socket = webSocket;
                    webSocket.setDisconnectCallback(SocketService.this);
                    webSocket.setErrorCallback(SocketService.this);
                    webSocket.setJSONCallback(SocketService.this);
                    webSocket.setStringCallback(SocketService.this);
                    Log.d(TAG, "connect complete");
                    sendBroadcast(new Intent("socket_connect"));
                    synchronized (worker) {
                        worker.notify();
                    }

                    //listen event
                    webSocket.addListener(SocketEvent.PROJECT_UPDATED.toString(), SocketService.this);
                    webSocket.addListener(SocketEvent.PROJECT_DELETED.toString(), SocketService.this);
                    webSocket.addListener(SocketEvent.MOCKUP_UPDATED.toString(), SocketService.this);
                    webSocket.addListener(SocketEvent.MOCKUP_DELETED.toString(), SocketService.this);
                    webSocket.addListener(SocketEvent.ELEMENT_UPDATED.toString(), SocketService.this);
                    webSocket.addListener(SocketEvent.ELEMENT_DELETED.toString(), SocketService.this);
                    webSocket.addListener(SocketEvent.COMMENT_UPDATED.toString(), SocketService.this);
                    webSocket.addListener(SocketEvent.COMMENT_DELETED.toString(), SocketService.this);
                    webSocket.addListener(SocketEvent.DROPBOX_SYNC_START.toString(), SocketService.this);
                    webSocket.addListener(SocketEvent.DROPBOX_SYNC_STOP.toString(), SocketService.this);
                    webSocket.addListener(SocketEvent.JOIN_ROOM_SUCCESS.toString(), SocketService.this);

                    // Rejoins the last confirmed room after each successful connect, so a
                    // reconnect restores the room without a client request.
                    if (!TextUtils.isEmpty(currentProjectId)) {
                        joinRoom(currentProjectId);
                    }
                }
            }
        }, handler);
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        // socket is not cleared here; that happens when the library reports the disconnect through
        // onDisconnect.
        if (socket != null && socket.isConnected()) {
            socket.disconnect();
        }
    }

    @Override
    public void onDisconnect(Exception ex) {
        Log.e(TAG, "onDisconnect", ex);
        sendBroadcast(new Intent("socket_disconnect"));
        // Clearing socket makes isConnected false and makes sendAction refuse to emit until the
        // next successful connect.
        socket = null;
    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onJSON(JSONObject json, Acknowledge ack) {

    }

    @Override
    public void onString(String text, Acknowledge ack) {

    }

    @Override
    public void onEvent(String event, JSONArray args, Acknowledge ack) {
        Log.d(TAG, "onEvent:" + event + " with argument:" + args);
        SocketEvent eventType = SocketEvent.getEnum(event);
        DropboxSyncStatus dropboxEvent = null;
        SocketIOEvent projectChangeEvent = null;
        // Each payload-bearing case reads the first element of args as a JSONObject and pulls ids
        // out of it by key.
        try {
            switch (eventType) {
                case PROJECT_UPDATED:
                    JSONObject projectUpdateObj = (JSONObject) args.get(0);
                    // Changes made by this client are skipped so its own edits are not fetched
                    // back from the server.
                    if (!isSentByThisClient(projectUpdateObj)) {
                        String serverId = projectUpdateObj.getString("project_id");
                        SyncUtils.fetchProject(this, serverId);
                    }
                    break;
                case PROJECT_DELETED:
                    JSONObject projectDeleteObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(projectDeleteObj)) {
                        String projectServerId = projectDeleteObj.getString("project_id");
                        Log.d(TAG, "delete project");
                        String projectLocalId = DatabaseUtils.getProjectClientIdFromServerId(this, projectServerId);
                        SyncUtils.deleteLocalProject(this, projectLocalId);
                        // Delete cases post an event with the local id after the local delete;
                        // update cases leave the fetch to SyncUtils and post nothing here.
                        projectChangeEvent = new SocketIOEvent(12, projectLocalId);
                    }
                    break;
                case MOCKUP_UPDATED:
                    JSONObject mockupUpdateObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(mockupUpdateObj)) {
                        String mockupServerId = mockupUpdateObj.getString("mockup_id");
                        String projectServerId = mockupUpdateObj.getString("project_id");
                        SyncUtils.fetchMockup(this, mockupServerId, projectServerId);
                    }
                    break;
                case MOCKUP_DELETED:
                    JSONObject mockupDeleteObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(mockupDeleteObj)) {
                        String mockupServerId = mockupDeleteObj.getString("mockup_id");
                        String projectServerId = mockupDeleteObj.getString("project_id");
                        Log.d(TAG, "delete mockup");
                        String mockupLocalId = DatabaseUtils.getMockupClientIdFromServerId(this, mockupServerId);
                        String projectLocalId = DatabaseUtils.getProjectClientIdFromServerId(this, projectServerId);
                        SyncUtils.deleteLocalMockup(this, projectLocalId, mockupLocalId);
                        projectChangeEvent = new SocketIOEvent(14, mockupLocalId);
                    }
                    break;
                case ELEMENT_UPDATED:
                    JSONObject elementUpdateObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(elementUpdateObj)) {
                        String mockupServerId = elementUpdateObj.getString("mockup_id");
                        String elementServerId = elementUpdateObj.getString("element_id");
                        // The payload carries only server ids, so the mockup's local id is
                        // resolved first and the project's local id is derived from that mockup.
                        String mockupLocalId = DatabaseUtils.getMockupClientIdFromServerId(this, mockupServerId);
                        String projectLocalId = DatabaseUtils.getProjectClientIdFromMockupClientId(this, mockupLocalId);
                        Log.d(TAG, "fetch element");
                        SyncUtils.fetchElement(this, mockupServerId, elementServerId, projectLocalId, mockupLocalId);
                    }
                    break;
                case ELEMENT_DELETED:
                    JSONObject elementDeleteObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(elementDeleteObj)) {
                        String mockupServerId = elementDeleteObj.getString("mockup_id");
                        String serverId = elementDeleteObj.getString("element_id");
                        Log.d(TAG, "delete element");
                        String localId = DatabaseUtils.getElementClientIdFromServerId(this, serverId);
                        String mockupLocalId = DatabaseUtils.getMockupClientIdFromServerId(this, mockupServerId);
                        String projectLocalId = DatabaseUtils.getProjectClientIdFromMockupClientId(this, mockupLocalId);
                        SyncUtils.deleteLocalElement(this, projectLocalId, mockupLocalId, localId);
                    }
                    break;
                case COMMENT_UPDATED:
                    JSONObject commentUpdateObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(commentUpdateObj)) {
                        String mockupServerId = commentUpdateObj.getString("mockup_id");
                        String serverId = commentUpdateObj.getString("comment_id");
                        String mockupLocalId = DatabaseUtils.getMockupClientIdFromServerId(this, mockupServerId);
                        String projectLocalId = DatabaseUtils.getProjectClientIdFromMockupClientId(this, mockupLocalId);
                        Log.d(TAG, "fetch comment");
                        SyncUtils.fetchComment(this, mockupServerId, serverId, projectLocalId, mockupLocalId);
                    }
                    break;
                case COMMENT_DELETED:
                    JSONObject commentDeleteObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(commentDeleteObj)) {
                        String mockupServerId = commentDeleteObj.getString("mockup_id");
                        String serverId = commentDeleteObj.getString("comment_id");
                        Log.d(TAG, "delete comment");
                        String localId = DatabaseUtils.getCommentClientIdFromServerId(this, serverId);
                        String mockupLocalId = DatabaseUtils.getMockupClientIdFromServerId(this, mockupServerId);
                        String projectLocalId = DatabaseUtils.getProjectClientIdFromMockupClientId(this, mockupLocalId);
                        SyncUtils.deleteLocalComment(this, projectLocalId, mockupLocalId, localId);
                    }
                    break;
                case DROPBOX_SYNC_START:
                    // Sync start and stop events carry no payload and only produce a status event
                    // posted after the switch.
                    dropboxEvent = new DropboxSyncStatus(11);
                    break;
                case DROPBOX_SYNC_STOP:
                    dropboxEvent = new DropboxSyncStatus(12);
                    break;
                case JOIN_ROOM_SUCCESS:
                    JSONObject joinRoomObj = (JSONObject) args.get(0);
                    String projectServerId = joinRoomObj.getString("project_id");
                    // Join confirmations are not filtered by sender; the stored local id drives
                    // the rejoin in connect.
                    currentProjectId = DatabaseUtils.getProjectClientIdFromServerId(this, projectServerId);
                    break;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Events are posted only after the switch and its error handling, so each call posts at
        // most one status and one change event.
        if (dropboxEvent != null) {
            EventBus.getDefault().post(dropboxEvent);
        }

        if (projectChangeEvent != null) {
            EventBus.getDefault().post(projectChangeEvent);
        }
    }

    /**
     * A payload without send_from gives null, and socketId.equals(null) is false, so such events
     * are treated as coming from another client.
     */
    private boolean isSentByThisClient(JSONObject jsonObject) throws JSONException {
        String sendFrom = null;
        if (jsonObject.has("send_from")) {
            sendFrom = jsonObject.getString("send_from");
        }
        return socketId.equals(sendFrom);
    }

    /**
     * Adds an action key to the caller's object and emits it as the single element of an exec
     * array; for example, joining project server id s1 emits exec with
     * [{"project_id":"s1","action":"join_room"}].
     */
    private boolean sendAction(String actionName, JSONObject jsonObject) {
        JSONArray ja = new JSONArray();
        boolean success = false;
        try {
            jsonObject.put("action", actionName);
            if (socket != null && socket.isConnected()) {
                ja.put(jsonObject);
                socket.emit("exec", ja);
                success = true;
            } else {
                Log.w(TAG, "fail to send action:" + actionName + " param:" + jsonObject);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "json error", ex);
        }
        return success;
    }


    /**
     * Follows the EventBus onEvent naming for SessionEvent delivery; a type of 2 calls connect
     * directly instead of going through the connection request queue.
     */
    public void onEvent(SessionEvent event) {
        if (2 == event.type) {
            connect();
        }
    }

    private Thread workerThread;
    SocketConnection connection;
    SocketWorker worker;
    /**
     * Set only in the connect callback and cleared only in onDisconnect; null means no usable
     * connection.
     */
    SocketIOClient socket;
    /**
     * for bound clients to access.
     */
    private SocketListener binder = new SocketListener() {
        @Override
        public void connect() {
            connection.requestConnect();
        }

        @Override
        public void disconnect() {
            connection.requestDisconnect();
        }

        @Override
        public boolean joinRoom(String projectId) {
            connection.requestJoinRoom(projectId);
            // Returns true once the request is queued, whether or not the join later succeeds.
            return true;
        }

        @Override
        public void leaveRoom(String projectId) {
            connection.requestLeaveRoom(projectId);
        }

        @Override
        public boolean isConnected() {
            return SocketService.this.isConnected();
        }
    };

}
