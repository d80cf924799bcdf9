package com.obtato.pop.binder;

import android.os.Binder;

/**
 * What SocketService offers the clients bound to it.
 */
public abstract class SocketListener extends Binder {

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean joinRoom(String projectId);

    public abstract void leaveRoom(String projectId);

    public abstract boolean isConnected();
}
