package com.obtato.pop.util;

/**
 * One session shared by the screens that show a project; the last close ends it.
 */
public class SessionManager {
    private static SessionManager instance;
    private static int users = 0;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        users++;
        return instance;
    }

    public void close() {
        synchronized (SessionManager.class) {
            if (users > 0 && --users == 0) {
                instance = null;
            }
        }
    }
}
