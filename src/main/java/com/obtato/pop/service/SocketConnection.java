/*
 * Requests may be added from any thread. The queue is unbounded, so add never blocks or fails for
 * lack of room. The worker receives the requests in the order they were added, one call to take at
 * a time.
 */
package com.obtato.pop.service;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queue of requests that bound clients make of the socket; SocketWorker carries them out one
 * after another on its own thread.
 */
class SocketConnection {
    /**
     * SocketWorker switches on these type codes.
     */
    static final int CONNECT = 1;
    static final int DISCONNECT = 2;
    static final int JOIN_ROOM = 3;
    static final int LEAVE_ROOM = 4;

    static class Request {
        final int type;
        /**
         * This is null for connect and disconnect requests.
         */
        final String projectId;

        Request(int type, String projectId) {
            this.type = type;
            this.projectId = projectId;
        }
    }

    private final SocketService service;
    private final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();

    SocketConnection(SocketService service) {
        this.service = service;
    }

    void requestConnect() {
        requests.add(new Request(CONNECT, null));
    }

    void requestDisconnect() {
        requests.add(new Request(DISCONNECT, null));
    }

    void requestJoinRoom(String projectId) {
        requests.add(new Request(JOIN_ROOM, projectId));
    }

    void requestLeaveRoom(String projectId) {
        requests.add(new Request(LEAVE_ROOM, projectId));
    }

    /**
     * This blocks until a request arrives; interrupting the waiting thread throws, which ends the
     * worker's loop.
     */
    Request take() throws InterruptedException {
        return requests.take();
    }
}
