package com.obtato.pop.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.e.a.a.a.e;
import com.e.a.a.a.h;
import com.e.a.a.a.j;
import com.e.a.a.a.m;
import com.obtato.pop.binder.SocketListener;
import com.obtato.pop.event.DropboxResultEvent;
import com.obtato.pop.event.ProjectDeletedEvent;
import com.obtato.pop.event.SessionEvent;
import com.obtato.pop.util.DataSync;
import com.obtato.pop.util.Logger;
import com.obtato.pop.util.MockupRepository;
import com.obtato.pop.util.NetworkUtil;
import com.obtato.pop.util.PrefsStore;
import com.obtato.pop.popapp.data.SocketEventType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends Service implements h, m, com.e.a.a.a.c_2, e, com.e.a.a.a.d_2 {
    static final String TAG = SocketService.class.getSimpleName();


    private String socketId = null;
    String currentProjectId = null;

    private Handler handler = new Handler();


    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate");
        socketId = PrefsStore.getString(this, "com.obtato.pop.pref.SOCKET_ID");
        connection = new SocketConnection(this);
        worker = new SocketWorker(this, connection);
        workerThread = new Thread(worker);
        workerThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        disconnect();
        worker.quit();
        workerThread.interrupt();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand");
        return START_STICKY;
    }

    final boolean isConnected() {
        return socket != null && socket.b();
    }

    final void joinRoom(String lastProjectId) {
        String projectServerId = TextUtils.isEmpty(lastProjectId) ? null : MockupRepository.getProjectServerId(this, lastProjectId);
        if (TextUtils.isEmpty(projectServerId)) {
            Logger.debug(TAG, "can not get project serverId");
            b.a.a.c_2.a().c(new DropboxResultEvent(14, lastProjectId));
        } else {
            JSONObject params = new JSONObject();
            try {
                params.put("project_id", projectServerId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendAction("join_room", params);
        }
    }

    final void leaveRoom(String lastProjectId) {
        String projectServerId = TextUtils.isEmpty(lastProjectId) ? null : MockupRepository.getProjectServerId(this, lastProjectId);
        if (TextUtils.isEmpty(projectServerId)) {
            Logger.debug(TAG, "can not get project serverId");
            b.a.a.c_2.a().c(new DropboxResultEvent(15, lastProjectId));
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
        synchronized (worker) {
            worker.markConnectFailed();
            worker.notify();
        }
        sendBroadcast(new Intent("socket_connect_error"));
    }

    final synchronized void connect() {
        String token = PrefsStore.getString(this, "com.obtato.pop.pref.TOKEN");
        if (TextUtils.isEmpty(token)) {
            return;
        }

        //do not attempt connect if no network
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Logger.debug(TAG, "no network");
            notifyConnectError();
            return;
        }

        String url = "http://socket.app-host.example:80/?token=" + token;
        Logger.debug(TAG, "connect socket");
        com.e.a.a.a.j.a(url, new com.e.a.a.a.b_2() {
            @Override
            public void a(Exception e, j webSocket) {
                if (e != null) {
                    Logger.error(TAG, "connect socket exception", e);
                    notifyConnectError();
                } else {
                    socket = webSocket;
                    webSocket.a((com.e.a.a.a.c_2) SocketService.this);
                    webSocket.a((com.e.a.a.a.d_2) SocketService.this);
                    webSocket.a((h) SocketService.this);
                    webSocket.a((m) SocketService.this);
                    Logger.debug(TAG, "connect complete");
                    sendBroadcast(new Intent("socket_connect"));
                    synchronized (worker) {
                        worker.notify();
                    }

                    //listen event
                    webSocket.a(SocketEventType.PROJECT_UPDATED.toString(), SocketService.this);
                    webSocket.a(SocketEventType.PROJECT_DELETED.toString(), SocketService.this);
                    webSocket.a(SocketEventType.MOCKUP_UPDATED.toString(), SocketService.this);
                    webSocket.a(SocketEventType.MOCKUP_DELETED.toString(), SocketService.this);
                    webSocket.a(SocketEventType.ELEMENT_UPDATED.toString(), SocketService.this);
                    webSocket.a(SocketEventType.ELEMENT_DELETED.toString(), SocketService.this);
                    webSocket.a(SocketEventType.COMMENT_UPDATED.toString(), SocketService.this);
                    webSocket.a(SocketEventType.COMMENT_DELETED.toString(), SocketService.this);
                    webSocket.a(SocketEventType.DROPBOX_SYNC_START.toString(), SocketService.this);
                    webSocket.a(SocketEventType.DROPBOX_SYNC_STOP.toString(), SocketService.this);
                    webSocket.a(SocketEventType.JOIN_ROOM_SUCCESS.toString(), SocketService.this);

                    if (!TextUtils.isEmpty(currentProjectId)) {
                        joinRoom(currentProjectId);
                    }
                }
            }
        }, handler);
    }

    public void disconnect() {
        Logger.debug(TAG, "disconnect");
        if (socket != null && socket.b()) {
            socket.c();
        }
    }

    @Override
    public void a(Exception ex) {
        Logger.error(TAG, "onDisconnect", ex);
        sendBroadcast(new Intent("socket_disconnect"));
        socket = null;
    }

    @Override
    public void a(String message) {

    }

    @Override
    public void a(JSONObject json, com.e.a.a.a.a_2 ack) {

    }

    @Override
    public void a(String text, com.e.a.a.a.a_2 ack) {

    }

    @Override
    public void a(String event, JSONArray args, com.e.a.a.a.a_2 ack) {
        Logger.debug(TAG, "onEvent:" + event + " with argument:" + args);
        SocketEventType eventType = SocketEventType.fromName(event);
        DropboxResultEvent dropboxEvent = null;
        ProjectDeletedEvent projectChangeEvent = null;
        try {
            switch (eventType) {
                case PROJECT_UPDATED:
                    JSONObject projectUpdateObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(projectUpdateObj)) {
                        String serverId = projectUpdateObj.getString("project_id");
                        DataSync.fetchProject(this, serverId);
                    }
                    break;
                case PROJECT_DELETED:
                    JSONObject projectDeleteObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(projectDeleteObj)) {
                        String projectServerId = projectDeleteObj.getString("project_id");
                        Logger.debug(TAG, "delete project");
                        String projectLocalId = MockupRepository.getProjectLocalId(this, projectServerId);
                        DataSync.deleteProject(this, projectLocalId);
                        projectChangeEvent = new ProjectDeletedEvent(12, projectLocalId);
                    }
                    break;
                case MOCKUP_UPDATED:
                    JSONObject mockupUpdateObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(mockupUpdateObj)) {
                        String mockupServerId = mockupUpdateObj.getString("mockup_id");
                        String projectServerId = mockupUpdateObj.getString("project_id");
                        DataSync.fetchMockup(this, mockupServerId, projectServerId);
                    }
                    break;
                case MOCKUP_DELETED:
                    JSONObject mockupDeleteObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(mockupDeleteObj)) {
                        String mockupServerId = mockupDeleteObj.getString("mockup_id");
                        String projectServerId = mockupDeleteObj.getString("project_id");
                        Logger.debug(TAG, "delete mockup");
                        String mockupLocalId = MockupRepository.getMockupLocalId(this, mockupServerId);
                        String projectLocalId = MockupRepository.getProjectLocalId(this, projectServerId);
                        DataSync.deleteMockup(this, projectLocalId, mockupLocalId);
                        projectChangeEvent = new ProjectDeletedEvent(14, mockupLocalId);
                    }
                    break;
                case ELEMENT_UPDATED:
                    JSONObject elementUpdateObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(elementUpdateObj)) {
                        String mockupServerId = elementUpdateObj.getString("mockup_id");
                        String elementServerId = elementUpdateObj.getString("element_id");
                        String mockupLocalId = MockupRepository.getMockupLocalId(this, mockupServerId);
                        String projectLocalId = MockupRepository.getProjectLocalIdByMockup(this, mockupLocalId);
                        Logger.debug(TAG, "fetch element");
                        DataSync.fetchElement(this, mockupServerId, elementServerId, projectLocalId, mockupLocalId);
                    }
                    break;
                case ELEMENT_DELETED:
                    JSONObject elementDeleteObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(elementDeleteObj)) {
                        String mockupServerId = elementDeleteObj.getString("mockup_id");
                        String serverId = elementDeleteObj.getString("element_id");
                        Logger.debug(TAG, "delete element");
                        String localId = MockupRepository.getElementLocalId(this, serverId);
                        String mockupLocalId = MockupRepository.getMockupLocalId(this, mockupServerId);
                        String projectLocalId = MockupRepository.getProjectLocalIdByMockup(this, mockupLocalId);
                        DataSync.deleteElement(this, projectLocalId, mockupLocalId, localId);
                    }
                    break;
                case COMMENT_UPDATED:
                    JSONObject commentUpdateObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(commentUpdateObj)) {
                        String mockupServerId = commentUpdateObj.getString("mockup_id");
                        String serverId = commentUpdateObj.getString("comment_id");
                        String mockupLocalId = MockupRepository.getMockupLocalId(this, mockupServerId);
                        String projectLocalId = MockupRepository.getProjectLocalIdByMockup(this, mockupLocalId);
                        Logger.debug(TAG, "fetch comment");
                        DataSync.fetchComment(this, mockupServerId, serverId, projectLocalId, mockupLocalId);
                    }
                    break;
                case COMMENT_DELETED:
                    JSONObject commentDeleteObj = (JSONObject) args.get(0);
                    if (!isSentByThisClient(commentDeleteObj)) {
                        String mockupServerId = commentDeleteObj.getString("mockup_id");
                        String serverId = commentDeleteObj.getString("comment_id");
                        Logger.debug(TAG, "delete comment");
                        String localId = MockupRepository.getCommentLocalId(this, serverId);
                        String mockupLocalId = MockupRepository.getMockupLocalId(this, mockupServerId);
                        String projectLocalId = MockupRepository.getProjectLocalIdByMockup(this, mockupLocalId);
                        DataSync.deleteComment(this, projectLocalId, mockupLocalId, localId);
                    }
                    break;
                case DROPBOX_SYNC_START:
                    dropboxEvent = new DropboxResultEvent(11);
                    break;
                case DROPBOX_SYNC_STOP:
                    dropboxEvent = new DropboxResultEvent(12);
                    break;
                case JOIN_ROOM_SUCCESS:
                    JSONObject joinRoomObj = (JSONObject) args.get(0);
                    String projectServerId = joinRoomObj.getString("project_id");
                    currentProjectId = MockupRepository.getProjectLocalId(this, projectServerId);
                    break;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        if (dropboxEvent != null) {
            b.a.a.c_2.a().c(dropboxEvent);
        }

        if (projectChangeEvent != null) {
            b.a.a.c_2.a().c(projectChangeEvent);
        }
    }

    private boolean isSentByThisClient(JSONObject jsonObject) throws JSONException {
        String sendFrom = null;
        if (jsonObject.has("send_from")) {
            sendFrom = jsonObject.getString("send_from");
        }
        return socketId.equals(sendFrom);
    }

    private boolean sendAction(String actionName, JSONObject jsonObject) {
        JSONArray ja = new JSONArray();
        boolean success = false;
        try {
            jsonObject.put("action", actionName);
            if (socket != null && socket.b()) {
                ja.put(jsonObject);
                socket.a("exec", ja);
                success = true;
            } else {
                Logger.warn(TAG, "fail to send action:" + actionName + " param:" + jsonObject);
            }
        } catch (JSONException ex) {
            Logger.error(TAG, "json error", ex);
        }
        return success;
    }


    public void onEvent(SessionEvent event) {
        if (2 == event.type) {
            connect();
        }
    }

    private Thread workerThread;
    SocketConnection connection;
    SocketWorker worker;
    j socket;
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
