/*
 * Keeps one process-wide sync engine: three SyncQueues, the signed-in user, network connectivity
 * and a count of bound activities. Calls are submitted only while a user is set. Each queue
 * reports a call's start, success and failure back here: a success can fan out pending uploads
 * read from the database, and a failed write while bound clears every queue and queues a full sync
 * with a growing delay. After each change, fireStateChange derives a SyncState from all queues and
 * broadcasts it when it differs from the previous one. The user is reloaded whenever the user URI
 * changes, and a regained connection triggers a full-sync check while bound.
 */
package com.dorvoto.sync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dorvoto.db.dao.UserDao;
import com.dorvoto.db.entities.CanvasImage;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.calls.SyncAllDataCall;
import com.dorvoto.sync.calls.SyncCall;
import com.dorvoto.sync.calls.SyncCanvasCall;
import com.dorvoto.sync.calls.SyncCanvasImageCall;
import com.dorvoto.sync.calls.SyncImagesCall;
import com.dorvoto.toolbox.AppLog;

import java.util.ArrayList;
import java.util.List;

public class SyncService {

    /**
     * Action of the local broadcast that carries the current SyncState under the "sync-state"
     * extra.
     */
    public static final String SYNC_ACTION = "com.dorvoto.db.sync.SYNC_ACTION";

    /**
     * How long a released activity still counts as bound.
     */
    private static final long UNBIND_DELAY_MS = DateUtils.MINUTE_IN_MILLIS;

    private static SyncService instance;
    /**
     * Static so getSyncState can answer before any instance exists; it starts as synced with no
     * connection.
     */
    private static SyncState syncState = SyncState.newSynced(true);

    private User user;
    private Context context;
    private DbHelper dbHelper;

    private ConnectivityReceiver connRec;

    private ConnectivityManager connMan;
    private ContentResolver contentResolver;
    /**
     * Each queue starts its thread here, as a field initializer, before the constructor body runs.
     */
    private SyncQueue dataQueue = new SyncQueue(this);

    private SyncQueue filesQueue = new SyncQueue(this);

    private SyncQueue canvasQueue= new SyncQueue(this);

    /**
     * Every aggregate check and clear iterates this array.
     */
    private SyncQueue[] queues = {dataQueue,filesQueue,canvasQueue};

    /**
     * A count above zero means some UI is attached; first-bind full syncs and failure recovery
     * depend on it.
     */
    private int boundActivityCount = 0;
    private Handler unbindHandler = new Handler(Looper.getMainLooper());
    /**
     * Supplies the retry delay when a call on another queue fails.
     */
    private SyncCall lastDataCall = null;

    //Used to listen to any changes to the user entity. Handled in updateUser()
    private UserObserver userObserver;

    /**
     * Order matters: connMan must be set before the receiver is built, because its field
     * initializer queries the network, and the receiver must exist before updateUser, whose
     * fireStateChange reads it. If the stored user is null, the queues are cleared and the state
     * becomes paused-signed-out.
     */
    private SyncService(Context context){
        this.context = context;
        this.dbHelper = DbHelper.get(context);
        this.connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.connRec = new ConnectivityReceiver();
        context.registerReceiver(connRec, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        updateUser(this.dbHelper.getUserDao().getUser());
        userObserver = new UserObserver();
        this.contentResolver = context.getContentResolver();
        this.contentResolver.registerContentObserver(UserDao.USER_URI, false, userObserver);
    }

    /**
     * Both overloads keep only the application context, so the singleton holds no activity;
     * synchronization ensures that concurrent first calls build a single instance.
     */
    public static synchronized SyncService getInstance(Activity activity){
        if (instance == null){
            instance = new SyncService(activity.getApplicationContext());
        }
        return instance;
    }

    public static synchronized SyncService getInstance(Context context){
        if (instance == null){
            instance = new SyncService(context.getApplicationContext());
        }
        return instance;
    }

    public static SyncState getSyncState(){
        return syncState;
    }

    /**
     * Calls are dropped while no user is set; each submit is followed by a state refresh.
     */
    private void addCanvasSyncCall(SyncCall syncCall){
        if (user != null) {
            canvasQueue.submit(syncCall);
            fireStateChange();
        }
    }

    private void addFileSyncCall(SyncCall syncCall){
        if (user != null) {
            filesQueue.submit(syncCall);
            fireStateChange();
        }
    }

    /**
     * When no full sync is needed, only the state is refreshed, since addContentSyncCall refreshes
     * it otherwise.
     */
    private void checkForContentFullSync(boolean indicateToUser, User user){
        if (SyncAllDataCall.syncRequired(user,context)){
            SyncAllDataCall newSyncAllDataCall = SyncAllDataCall.createSync(context);
            newSyncAllDataCall.setIndicateToUser(indicateToUser);
            addContentSyncCall(newSyncAllDataCall);
        }
        else{
            fireStateChange();
        }
    }

    /**
     * Minimum over all three queues, or NOTHING_SCHEDULED when none holds calls.
     */
    private long getNextSyncTimeForBothQueues(){
        long next = SyncQueue.NOTHING_SCHEDULED;
        for(SyncQueue queue: queues){
            next = Math.min(queue.getScheduledSyncTime(), next);
        }

        return next;
    }

    private int getTotalUnitsSynced(){
        int unitsSynced = 0;

        for(SyncQueue queue: queues){
            unitsSynced += queue.getQueuedUnitsSynced();
        }

        return unitsSynced;
    }

    private int getTotalUnitsToSync(){
        int unitsToSynch = 0;

        for(SyncQueue queue: queues){
            unitsToSynch += queue.getQueuedUnitsToSync();
        }

        return unitsToSynch;
    }

    /**
     * True when some queue holds calls but its earliest start is still in the future, as with a
     * delayed retry.
     */
    private boolean hasRetryPending(){
        boolean retryPending = false;
        for(SyncQueue queue: queues){
            long timeTillNext = queue.getTimeTillNextSync();
            if (timeTillNext != SyncQueue.NOTHING_SCHEDULED
                    && timeTillNext > 0) {
                retryPending = true;
                break;
            }
        }
        return retryPending;
    }

    /**
     * True when some queue has a call that is due now or running.
     */
    private boolean hasSyncingCall(){
        boolean isSyncing = false;
        for(SyncQueue queue: queues){
            long timeTillNext = queue.getTimeTillNextSync();
            if (timeTillNext != SyncQueue.NOTHING_SCHEDULED
                    && timeTillNext <= 0) {
                isSyncing = true;
                break;
            }
        }
        return isSyncing;
    }

    private boolean indicateToUser(){
        boolean indicateToUser = false;
        for (SyncQueue s : queues){
            if (s.indicateToUser()){
                indicateToUser = true;
                break;
            }
        }
        return indicateToUser;
    }

    private boolean isBound(){
        return boundActivityCount > 0;
    }

    private void onUiRebind(){
        AppLog.i("BIND", "on rebind.... ");
        if (SyncAllDataCall.syncRequired(user,context, this)){
            SyncAllDataCall sync = SyncAllDataCall.createSync(context);
            sync.setIndicateToUser(true);
            addContentSyncCall(sync);
        }
    }

    /**
     * All pending rows are read before the helper is released, and the calls are submitted
     * afterwards. Canvas contents and canvas images go to canvasQueue, while other content and app
     * icons go to filesQueue, each with the caller's indicateToUser flag.
     */
    private void populateFileUploads(boolean indicateToUser){
        List<Content> canvases = new ArrayList<>();

        DbHelper dbHelper = DbHelper.get(context);
        canvases.addAll(dbHelper.getContentDao().queryForPendingCanvasUploads());

        List<ContentBase> uploadFiles = new ArrayList<>();
        uploadFiles.addAll(dbHelper.getContentDao().queryForPendingUploads());
        uploadFiles.addAll(dbHelper.getAppIconDao().queryForPendingUploads());

        List<CanvasImage> canvasImgs = new ArrayList<>();
        canvasImgs.addAll(dbHelper.getCanvasImgDao().queryForPendingUploads());

        DbHelper.releaseHelper();

        for(Content content : canvases) {
            SyncCanvasCall syncCanvasCall = new SyncCanvasCall(context, content);
            syncCanvasCall.setIndicateToUser(indicateToUser);
            addCanvasSyncCall(syncCanvasCall);
        }

        for (CanvasImage canvasImage : canvasImgs) {
            SyncCanvasImageCall syncCanvasImageCall = new SyncCanvasImageCall(context, canvasImage);
            syncCanvasImageCall.setIndicateToUser(indicateToUser);
            addCanvasSyncCall(syncCanvasImageCall);
        }

        for(ContentBase uploadFile : uploadFiles) {
            SyncImagesCall syncImagesCall = new SyncImagesCall(context, uploadFile);
            syncImagesCall.setIndicateToUser(indicateToUser);
            addFileSyncCall(syncImagesCall);
        }
    }

    /**
     * Doubling backoff: no delay becomes 5 s, then 10, 20, 40, 80 and 160 s, after which the
     * 3-minute cap holds it at 180 s.
     */
    private void updateCallDelay(SyncCall syncCall){
        if (syncCall.getDelay() > 0){
            syncCall.setDelay(Math.min(DateUtils.MINUTE_IN_MILLIS * 3, syncCall.getDelay() * 2));
        }
        else{
            syncCall.setDelay(DateUtils.SECOND_IN_MILLIS * 5);
        }
    }

    public void addContentSyncCall(SyncCall syncCall){
        if (user != null) {
            dataQueue.submit(syncCall);
            fireStateChange();
        }
    }

    /**
     * ties the sync service to an activity, eg: when created/started and kept rebound until release is called
     * on the first bind a full sync is submitted if one is required
     */
    public void bind(Activity activity){
        // onUiRebind runs only when the count rises from zero; a release followed by a bind within
        // UNBIND_DELAY_MS never lets the count reach zero, so no extra full sync is queued.
        ++boundActivityCount;
        if (boundActivityCount == 1){
            onUiRebind();
        }
        AppLog.i("BIND", "BIND COUNT UP...... " + boundActivityCount);
    }

    public void clearQueues(){
        for(SyncQueue queue: queues) {
            // Cancels each running call and drops queued and finished ones.
            queue.clearAll(true);
        }
        fireStateChange();
    }

    /**
     * Synchronized because queue threads, the receiver and the observer all call it. The checks
     * run in order: signed out, then offline (synced if nothing is to be written, pending
     * otherwise), then online (pending if a retry waits, syncing if a call is due or running,
     * synced otherwise).
     */
    public synchronized void fireStateChange(){
        long nextMs = getNextSyncTimeForBothQueues();

        SyncState newState;

        if (user == null){
            newState = SyncState.newPausedSignedOut();
        }
        else if (! connRec.isConnected()){
            if (! hasWritesPending()){
                newState = SyncState.newSynced(true);
            }
            else{
                newState = SyncState.newPending(indicateToUser(), nextMs, true);
            }
        }
        else {
            if (hasRetryPending()) {
                newState = SyncState.newPending(indicateToUser(), nextMs, false);
            }
            else {
                if (hasSyncingCall()) {
                    int synced = getTotalUnitsSynced();
                    int toSync = getTotalUnitsToSync();
                    // Example: 23 of 40 units gives (int)(100*0.575) = 57. If toSync is 0, the
                    // float result is NaN or infinity, which the cast turns into 0 or
                    // Integer.MAX_VALUE.
                    int percentage = (int)( 100 * (float)synced/toSync );
                    newState = SyncState.newSyncing(indicateToUser(), percentage);
                }
                else{
                    newState = SyncState.newSynced(false);
                }
            }
        }

        // Fields are compared one by one, so a changed next-sync time alone also triggers a
        // broadcast.
        if (syncState == null || !syncState.equals(newState)){
            AppLog.i("SyncState", newState + "");
            syncState = newState;
            Intent intent = new Intent(SYNC_ACTION);
            intent.putExtra("sync-state", syncState);
            // Sent within the app alone, so no other app can read it or send a false one.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public SyncQueue getDataQueue() {
        return dataQueue;
    }

    // whether the sync engine has any updated data waiting to be sync'd to the cloud
    public boolean hasWritesPending(){
        boolean hasWrites = false;
        for(SyncQueue queue: queues) {
            if (queue.hasWritableItems()){
                hasWrites = true;
                break;
            }
        }
        return hasWrites;
    }

    /**
     * Queries the network live, not the receiver's cached flag.
     */
    public boolean isConnected(){
        return connRec.isConnected();
    }

    protected void onSyncCallFailed(SyncQueue queue, SyncCall o){
        AppLog.i("SyncService", "onSyncCallFailed " + o + " " + isBound());
        // Runs on the failing queue's thread; without a bound UI, or for a read-only call, only
        // the state is refreshed.
        if (isBound() && (o.isWriteCall() || o.isTriggerFileUploads())){
            //when sync failed, it's safe to wipe queue entirely as full sync will always be executed
            for(SyncQueue queue2: queues){
                queue2.clearAll(true);
            }

            // Example: a failed data call with a 10 s delay gives a full sync after 20 s, and a
            // delay of 0 gives 5 s.
            long delay = queue == dataQueue ? o.getDelay() : lastDataCall == null ? 0 : lastDataCall.getDelay();

            SyncAllDataCall fullSync = SyncAllDataCall.createSync(context);
            fullSync.setDelay(delay);
            fullSync.setIndicateToUser(true);
            updateCallDelay(fullSync);
            addContentSyncCall(fullSync);
        }
        fireStateChange();
    }

    protected void onSyncCallStarted(SyncQueue queue, SyncCall o){
        if (queue == dataQueue){
            // Recorded so that a later failure on another queue can reuse this call's delay.
            lastDataCall = o;
        }
        AppLog.i("SyncService", "onSyncCallStarted " + o);
        fireStateChange();
    }

    protected void onSyncCallSuccess(SyncQueue queue, SyncCall o){
        AppLog.i("SyncService", "onSyncCallSuccess " + o.isWriteCall() + " " + o.isTriggerFileUploads());
        // The follow-up uploads carry the triggering call's indicateToUser flag.
        if (o.isTriggerFileUploads()){
            populateFileUploads(o.getIndicateToUser());
        }
        fireStateChange();
    }

    /**
     * unties the sync service from an activity, eg: when destroyed; the bound count is decreased after a delay
     */
    public void release(Activity activity){
        //wait a minute before decreasing the activity count to compensate for activities transitioning
        unbindHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs on the main thread once the delay has passed.
                --boundActivityCount;
                AppLog.i("BIND", "BIND COUNT DOWN.... " + boundActivityCount);
            }

        }, UNBIND_DELAY_MS);
    }

    /**
     * A null user cancels and clears every queue, so nothing runs while signed out; the state is
     * refreshed either way.
     */
    public void updateUser(User user) {
        this.user = user;
        if (user == null) {
            for (SyncQueue queue : queues) {
                queue.clearAll(true);
            }
        }
        fireStateChange();
    }

    public class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * Last seen connectivity, so onReceive acts only on real transitions; it is first set by a
         * live query.
         */
        private boolean isConnected = isConnected();

        public boolean isConnected(){
            NetworkInfo networkInfo = connMan.getActiveNetworkInfo();
            return networkInfo != null
                    && networkInfo.isConnected();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean newConnected = isConnected();
            if (isConnected != newConnected){
                isConnected = newConnected;
                // Regaining a connection while bound runs the full-sync check, which refreshes the
                // state itself; any other transition only refreshes the state.
                if (isConnected && isBound()){
                    checkForContentFullSync(true, user);
                }
                else{
                    fireStateChange();
                }
            }
        }
    }

    //Used to listen to any changes to the user entity.
    private class UserObserver extends ContentObserver {

        /**
         * With a null handler, onChange is called directly instead of being posted to a looper.
         */
        public UserObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument form forwards here, so both variants reload the user.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Rereads the user row on every change, so sign-in, sign-out and profile edits all
            // pass through updateUser.
            updateUser(dbHelper.getUserDao().getUser());
        }
    }

}
