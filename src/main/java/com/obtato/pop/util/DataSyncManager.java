/*
 * One instance for the whole app holds the set of project ids and the socket. Ids are kept whether
 * or not the service is bound, so any room added before binding is joined once it connects. init
 * and release register and unregister the connect receiver, while start and stop bind and unbind
 * on their own.
 */
package com.obtato.pop.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.obtato.pop.binder.SocketListener;
import com.obtato.pop.service.SocketService;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the shown data in step with the server while a screen is in front: it binds SocketService
 * (start/stop), joins the socket room of each project a screen shows (addProject/subscribe,
 * removeProject/unsubscribe), and requests a sync (startSync), telling its listener when the socket
 * has (re)connected, since changes made meanwhile came by no socket event.
 */
public class DataSyncManager {
    private static final String TAG = DataSyncManager.class.getSimpleName();

    /**
     * Built from the application context, so it outlives the screens that use it.
     */
    private static DataSyncManager instance;

    public static synchronized DataSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new DataSyncManager(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;
    /**
     * Holds each id once, in the order added, so a reconnect rejoins each room once.
     */
    private final Set<String> projects = new LinkedHashSet<String>();
    private SocketListener socket;
    private boolean bound = false;
    private DataSyncListener listener;
    private boolean receiverRegistered = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            socket = (SocketListener) service;
            if (socket != null) {
                // Connects, then joins every project added so far, including ones added while
                // unbound.
                socket.connect();
                for (String projectId : projects) {
                    socket.joinRoom(projectId);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the service connects again, addProject and removeProject only record ids.
            socket = null;
        }
    };

    private final BroadcastReceiver socketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast with the socket_connect action is passed on as a data change.
            Log.d(TAG, "socket connected");
            if (listener != null) {
                listener.onDataChanged();
            }
        }
    };

    private DataSyncManager(Context context) {
        this.context = context;
    }

    public void init() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter("socket_connect");
            // The flag form is used from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from other
            // apps out.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(socketReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(socketReceiver, filter);
            }
            // The flag keeps a second init from registering twice and lets release unregister only
            // what was registered.
            receiverRegistered = true;
        }
    }

    public void setListener(DataSyncListener listener) {
        this.listener = listener;
    }

    public void startSync() {
        start();
        // The sync request does not wait for the service to connect, since binding is
        // asynchronous.
        SyncUtils.defaultSync(context);
    }

    public void stopSync() {
        stop();
    }

    public void release() {
        if (receiverRegistered) {
            context.unregisterReceiver(socketReceiver);
            receiverRegistered = false;
        }
        // Dropping the listener keeps the singleton from holding on to the screen that set it.
        listener = null;
    }

    public void start() {
        if (!bound) {
            // bound holds the result of bindService, so a failed bind is tried again on the next
            // start.
            bound = context.bindService(new Intent(context, SocketService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void stop() {
        if (bound) {
            // socket is cleared here as well, because onServiceDisconnected is not called for an
            // unbind.
            context.unbindService(serviceConnection);
            bound = false;
            socket = null;
        }
    }

    /**
     * Same as addProject.
     */
    public void subscribe(String projectId) {
        addProject(projectId);
    }

    public void unsubscribe(String projectId) {
        removeProject(projectId);
    }

    public void addProject(String projectId) {
        projects.add(projectId);
        if (socket != null) {
            socket.joinRoom(projectId);
        }
    }

    public void removeProject(String projectId) {
        // A leave is sent at once only while connected; otherwise removing the id just keeps it
        // from being joined on the next connect.
        projects.remove(projectId);
        if (socket != null) {
            socket.leaveRoom(projectId);
        }
    }
}
