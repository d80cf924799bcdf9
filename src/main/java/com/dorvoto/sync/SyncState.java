/*
 * Holds the overall sync status that SyncService builds through the static factories and sends as
 * a Serializable broadcast extra. Receivers read the state code, progress, connection flag and the
 * time left until the next sync.
 */
package com.dorvoto.sync;

import java.io.Serializable;

public class SyncState implements Serializable{

    /**
     * Codes returned by getState.
     */
    public static final int SYNCING = 1;
    public static final int PENDING = 2;
    public static final int SYNCED = 3;
    public static final int PAUSED_SIGNED_OUT = 6;

    private int state;
    private boolean hasConnection;
    private boolean indicateToUser;
    private long nextSyncTime;
    private int progressPercent;

    public static SyncState newPausedSignedOut(){
        // Signed out reports progress 0 and a connection, whatever the network.
        return new SyncState(PAUSED_SIGNED_OUT, 0, false, -1, true);
    }

    public static SyncState newPending(boolean indicateToUser, long nextSyncTime, boolean noConnection){
        // The factories take noConnection and store its inverse; pending and synced always report
        // 100 percent.
        return new SyncState(PENDING, 100, indicateToUser, nextSyncTime, ! noConnection);
    }

    public static SyncState newSynced(boolean noConnection){
        return new SyncState(SYNCED, 100, false, -1, ! noConnection);
    }

    public static SyncState newSyncing(boolean indicateToUser, int progressPercent){
        // Only pending states carry a next-sync time; the others store -1.
        return new SyncState(SYNCING, progressPercent, indicateToUser, -1, true);
    }

    public SyncState(int state, int progressPercent, boolean indicateToUser, long nextSyncTime, boolean hasConnection){
        this.state = state;
        this.progressPercent = progressPercent;
        this.indicateToUser = indicateToUser;
        this.nextSyncTime = nextSyncTime;
        this.hasConnection = hasConnection;
    }

    /**
     * Equal when all five fields match; SyncService relies on this to skip repeated broadcasts.
     */
    @Override
    public boolean equals(Object o) {
        SyncState otherState = (SyncState) o;
        return otherState.state == this.state &&
                otherState.progressPercent == progressPercent &&
                otherState.nextSyncTime == nextSyncTime &&
                otherState.indicateToUser == indicateToUser &&
                otherState.hasConnection == hasConnection;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    /**
     * Example: a next sync 4500 ms away gives 4; a past time or the -1 placeholder gives 0.
     */
    public long getSecondsTillNext(){
        long now = System.currentTimeMillis();
        return Math.max(0, (nextSyncTime-now)/1000);
    }

    public int getState() {
        return state;
    }

    public boolean hasConnection() {
        return hasConnection;
    }

    public boolean indicateToUser() {
        return indicateToUser;
    }

    public String toString(){
        // Codes without a case fall back to Object.toString.
        return state == SYNCING ? "sync state = SYNCING " + getProgressPercent()
                :
                state == PENDING ? "sync state = PENDING " + getProgressPercent()
                        :
                        state == SYNCED ? "sync state = SYNCED " + getProgressPercent() :
                                state == PAUSED_SIGNED_OUT ? "sync state = PAUSED_SIGNED_OUT " + getProgressPercent() : super.toString();
    }

}
