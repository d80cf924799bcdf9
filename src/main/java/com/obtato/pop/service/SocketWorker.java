/*
 * A worker thread runs a loop that takes one queued request at a time. A disconnect is carried out
 * unconditionally, and a leave only when connected. A join first connects and waits, then joins
 * only if the connection succeeded. The loop ends when the thread is interrupted during a wait, or
 * after quit once the next request has been taken.
 */
package com.obtato.pop.service;

/**
 * Carries out the socket requests in order. A connect waits until SocketService reports the
 * connection made or failed (it notifies this worker), so a room is joined only once connected.
 */
class SocketWorker implements Runnable {
    /**
     * A connect waits at most 15 seconds; after that a join goes ahead only if isConnected has
     * become true.
     */
    private static final long CONNECT_TIMEOUT_MS = 15000;

    private final SocketService service;
    private final SocketConnection connection;
    /**
     * This is volatile because quit is called from another thread. It is checked only after a take
     * returns, so quit alone does not wake a worker blocked on an empty queue.
     */
    private volatile boolean running = true;
    private boolean connectFailed = false;

    SocketWorker(SocketService service, SocketConnection connection) {
        this.service = service;
        this.connection = connection;
    }

    void quit() {
        running = false;
    }

    void markConnectFailed() {
        connectFailed = true;
    }

    @Override
    public void run() {
        try {
            while (running) {
                SocketConnection.Request request = connection.take();
                switch (request.type) {
                    case SocketConnection.CONNECT:
                        connectAndWait();
                        break;
                    case SocketConnection.DISCONNECT:
                        service.disconnect();
                        break;
                    case SocketConnection.JOIN_ROOM:
                        connectAndWait();
                        if (service.isConnected()) {
                            service.joinRoom(request.projectId);
                        }
                        break;
                    case SocketConnection.LEAVE_ROOM:
                        if (service.isConnected()) {
                            service.leaveRoom(request.projectId);
                        }
                        break;
                }
            }
        } catch (InterruptedException e) {
            // the service is going away
        }
    }

    /**
     * This is synchronized because wait needs this object's monitor, so whoever wakes the worker
     * must notify on this same object. The flag is reset first so an earlier failure cannot skip
     * this wait. Both conditions are checked after connect() in case the outcome was already known
     * when the call returned, since otherwise the worker would sit out the full timeout.
     */
    private synchronized void connectAndWait() throws InterruptedException {
        if (service.isConnected()) {
            return;
        }
        connectFailed = false;
        service.connect();
        if (!service.isConnected() && !connectFailed) {
            // This returns on a notify or on the timeout. An interrupt throws and ends run, and
            // callers re-check isConnected afterwards.
            wait(CONNECT_TIMEOUT_MS);
        }
    }
}
