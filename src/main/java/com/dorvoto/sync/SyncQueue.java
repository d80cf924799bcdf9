/*
 * Runs sync calls one at a time on its own thread, which the constructor starts when a service is
 * given. submit() merges a new call with the queued calls and the running call, then inserts the
 * result into readyList. The run loop sleeps on this object's monitor until it is notified
 * directly or by a one-shot Timer. It then pops the first call whose start time has passed, runs
 * it outside the lock, reports the outcome to the service and moves the call to syncedList. Tasks
 * passed to runOnQueueAndWait run on the same thread after the current call, and this object's
 * lock guards the lists and running.
 */
package com.dorvoto.sync;

import com.dorvoto.sync.calls.SyncCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class SyncQueue extends Thread {

    /**
     * Sentinel for a queue with no calls; as Long.MAX_VALUE it loses every Math.min against a real
     * time.
     */
    public static final long NOTHING_SCHEDULED = Long.MAX_VALUE;

    /**
     * Stays set while the call executes outside the lock, so submit can coalesce with it or cancel
     * it; clearRunner resets it.
     */
    private SyncCall running; // at most 1 active running

    /**
     * Waiting calls in order; popRunner takes the first one that is due, which need not be index
     * 0.
     */
    private List<SyncCall> readyList = new ArrayList<SyncCall>();
    /**
     * Finished calls kept only for progress totals and emptied once readyList drains, so progress
     * covers the whole batch.
     */
    private List<SyncCall> syncedList = new ArrayList<SyncCall>();
    /**
     * Tasks from runOnQueueAndWait, drained by the run loop after each call.
     */
    private List<QueueRunner> queueRunners = new ArrayList<QueueRunner>();

    private SyncService syncService;
    private Timer wakeUpTimer;

    /**
     * A null service leaves the thread unstarted, so submitted calls are stored but never run.
     */
    public SyncQueue(SyncService syncService){
        this.syncService = syncService;
        if (syncService != null)
            start();
    }

    private SyncCall activeRunner(){
        return running != null && ! running.isCanceled() ? running : null;
    }

    /**
     * Wakes the thread now if the call is already overdue, otherwise arms a timer for the earliest
     * start time in the queue.
     */
    private synchronized void addToReadyList(SyncCall syncCall, int index){
        readyList.add(index,syncCall);

        long now = System.currentTimeMillis();

        if (syncCall.getStartTime() - now < 0){
            notify();
        }
        else{
            scheduleWakeUp();
        }
    }

    private synchronized void clearRunner(){
        syncedList.add(running);
        running = null;
        if (readyList.size() == 0)
            syncedList.clear();
    }

    private synchronized boolean hasSyncCalls() {
        // A running call counts until it is completed, even if it was canceled.
        return size() > 0 || running != null && !running.isCompleted();
    }

    /**
     * Example: with start times now+5000 and now-10, the second call is taken; if every call lies
     * in the future, the timer is armed and running is returned unchanged.
     */
    private synchronized SyncCall popRunner(){
        if (readyList.size() > 0){
            long now = System.currentTimeMillis();
            for ( int i = 0 ; i < readyList.size() ; i++ ){
                SyncCall syncCall = readyList.get(i);
                if (syncCall.getStartTime() <= now){
                    running = readyList.remove(i);
                    return running;
                }
            }
            scheduleWakeUp();
        }
        else{
            running = null;
        }
        return running;
    }

    private synchronized void scheduleWakeUp() {
        long timeSpan = getTimeTillNextSync();

        // An overdue call, or one a day or more away (the empty sentinel included), wakes the
        // thread at once; the loop then rechecks and sleeps again if nothing is due.
        if (timeSpan < 0 || timeSpan >= 24*60*60*1000){
            wakeUp();
            return;
        }
        // Only one timer is kept; re-arming cancels the previous one and its thread.
        if (wakeUpTimer != null){
            wakeUpTimer.cancel();
        }
        wakeUpTimer = new Timer();
        wakeUpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                wakeUp();
            }
        }, Math.max(0, timeSpan) );
    }

    /**
     * notify needs the lock; the TimerTask calls in here from the Timer thread.
     */
    private synchronized void wakeUp(){
        notify();
    }

    /**
     * The running call is only canceled; the run loop still clears it after it returns, and it
     * then gets no callbacks.
     */
    synchronized void clearAll(boolean cancelRunning){
        if (cancelRunning && running != null)
            running.onCancel();
        readyList.clear();
        syncedList.clear();
    }

    /**
     * Example: two finished calls of 10 units each and a running one at 3 give 23.
     */
    public synchronized int getQueuedUnitsSynced(){
        int unitsSynced = 0;
        for (SyncCall s: syncedList){
            unitsSynced += s.getUnitsSynced();
        }
        if (running != null)
            unitsSynced += running.getUnitsSynced();
        return unitsSynced;
    }

    /**
     * Ready, finished and running calls are all counted, so the total holds while calls move
     * between lists; adding one queued 10-unit call to the example above gives 40.
     */
    public synchronized int getQueuedUnitsToSync(){
        int unitsToSynch = 0;
        for (SyncCall s: readyList){
            unitsToSynch += s.getUnitsToSync();
        }
        for (SyncCall s: syncedList){
            unitsToSynch += s.getUnitsToSync();
        }
        if (running != null)
            unitsToSynch += running.getUnitsToSync();
        return unitsToSynch;
    }

    /**
     * Example: queued start times {now+5000, -1} with no active runner give now, because -1 is
     * read as due immediately.
     */
    public synchronized long getScheduledSyncTime(){
        long now = System.currentTimeMillis();
        if (hasSyncCalls()){
            if (activeRunner() != null){
                return now;
            }
            long unset = Long.MAX_VALUE;
            long nextUnlockTime = unset;
            for (SyncCall syncCall: readyList){
                if (syncCall.getStartTime() == -1){
                    nextUnlockTime = Math.min(nextUnlockTime, now);
                }
                else {
                    nextUnlockTime = Math.min(nextUnlockTime, syncCall.getStartTime());
                }
            }
            return nextUnlockTime;
        }
        else{
            return NOTHING_SCHEDULED;
        }
    }

    public synchronized long getTimeTillNextSync(){
        // The short-circuit keeps now from being subtracted from the sentinel.
        return ! hasSyncCalls() ? NOTHING_SCHEDULED : getScheduledSyncTime() - System.currentTimeMillis();
    }

    public synchronized boolean hasWritableItems(){
        if (running != null && running.isWriteCall()){
            return true;
        }
        for (SyncCall item : readyList) {
            if (item.isWriteCall()){
                return true;
            }
        }
        return false;
    }

    /**
     * Only a non-canceled running call counts here, unlike in hasWritableItems.
     */
    public synchronized boolean indicateToUser() {
        SyncCall runner = activeRunner();
        if (runner != null && runner.getIndicateToUser()){
            return true;
        }
        for(int i = readyList.size() - 1 ; i >= 0 ; i--){
            if (readyList.get(i).getIndicateToUser()){
                return true;
            }
        }
        return false;
    }

    public void run(){
        while (true){
            SyncCall syncCall;
            List<QueueRunner> queeTasks;
            synchronized(SyncQueue.this){
                // The thread sleeps only when nothing is due and no task waits; wait releases the
                // lock so submits can proceed, and popRunner rechecks start times after any wake.
                if (! hasSyncCalls() || getTimeTillNextSync() > 0 ){
                    if (queueRunners.size() == 0){
                        try{
                            wait(0); // forever
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }

                running = popRunner();

                syncCall = running;
                // A call that submit canceled and put back at the front is restarted before it
                // runs again.
                if (running != null && running.isCanceled()){
                    running.onRestart();
                }

                // Tasks are copied and cleared under the lock so they run outside it, and tasks
                // added later wait for the next pass.
                queeTasks = new ArrayList<QueueRunner>(queueRunners);
                queueRunners.clear();
            }
            if (syncCall != null){
                syncService.onSyncCallStarted(this, syncCall);
                // Runs without the lock, so submit and the state queries are not blocked
                // meanwhile.
                syncCall.run();
                clearRunner();
                // Canceled calls produce no outcome callback and their listeners are not told.
                if (! syncCall.isCanceled()){
                    if (syncCall.failed()){
                        syncService.onSyncCallFailed(this, syncCall);
                    }
                    else {
                        syncService.onSyncCallSuccess(this, syncCall);
                    }
                    // Iterating a copy keeps changes to the listener list during onFinished from
                    // disturbing the loop.
                    for (SyncCall.SyncCallListener scl : new ArrayList<SyncCall.SyncCallListener>(syncCall.getListeners())){
                        scl.onFinished( ! syncCall.failed());
                    }
                }
            }
            if (queeTasks.size() > 0){
                for (QueueRunner queeTask: queeTasks){
                    queeTask.run();
                }
            }
            // Re-arms the timer for any delayed call still queued.
            scheduleWakeUp();
        }
    }

    /**
     * Blocks until the queue thread has run the task, then rethrows whatever its call() threw. It
     * must not be called from the queue thread itself, because only that thread releases the
     * latch.
     */
    public void runOnQueueAndWait(QueueRunner task) throws
            Exception {
        synchronized (this){
            queueRunners.add(task);
            notify();
        }

        try{
            task.latch.await();
        }
        catch(Exception ex)
        {
            // Restores the interrupt flag before rethrowing, so callers still see the interrupt.
            Thread.currentThread().interrupt();
            throw ex;
        }

        if (task.e != null){
            throw task.e;
        }
    }

    public synchronized int size(){
        return readyList.size();
    }

    /**
     * Adds the sync call to the queue, coalescing it with the queued calls and the running call
     * and canceling the calls it replaces.
     */
    public synchronized void submit(SyncCall syncCall) {

        // Set before coalescing so the merged call carries the service too.
        syncCall.setSyncService(syncService);

        SyncCall runner = running, replacementCall = syncCall;

        // insertAtIndex starts past the end so an unmerged call is appended; a lowestIndex of -1
        // adds one more step, in which index -1 stands for the running call.
        int runnerIndex, runnerCount = readyList.size(), insertAtIndex = runnerCount, lowestIndex = runner == null?0:-1;

        runnerIndex = runnerCount - 1;

        // Walks from the last queued call back to the first and then to the runner; a call that
        // declines to merge is skipped. Example: with ready [A,B,C] and new N, C declines and B
        // merges into M, so B is removed and index 1 noted; A declines, and M is inserted at 1,
        // giving [A,M,C].
        while (runnerIndex >= lowestIndex){
            SyncCall coalescingRunner;
            if (runnerIndex >= 0)
                coalescingRunner = readyList.get(runnerIndex);
            else
                coalescingRunner = runner;

            SyncCall returnedCall = coalescingRunner.coalesceQueued(replacementCall);

            if (returnedCall != null){
                insertAtIndex = runnerIndex;
            }

            // Walking backwards keeps the lower indexes still to visit valid after the removal;
            // the old call is canceled unless it is itself the merged result.
            if (returnedCall != null && insertAtIndex >= 0){
                insertAtIndex = runnerIndex;
                readyList.remove(coalescingRunner);
                if (returnedCall != coalescingRunner)
                    coalescingRunner.onCancel();
            }

            // On a merge with the runner, a result that replaces it cancels the runner and goes to
            // the front; if the runner already covers the new call, nothing is added.
            if ( insertAtIndex < 0 && returnedCall != null){
                if (returnedCall.hasCoalesceCancelledRunner() || returnedCall != runner){
                    runner.onCancel();
                }
                else{
                    return;
                }
            }
            if (insertAtIndex < 0 && returnedCall == null && ! runner.isCanceled()){
                runner.onCancel();
                readyList.add(0, runner);
            }

            // After a declined merge, the same call is carried on to earlier entries.
            if ( returnedCall == null ){
                returnedCall = replacementCall;
            }

            replacementCall = returnedCall;
            --runnerIndex;
        }

        // A merge with the runner leaves -1 here, which becomes the front of the list.
        insertAtIndex = Math.max(insertAtIndex, 0);

        addToReadyList(replacementCall, insertAtIndex);
    }

    /**
     * Subclasses override call(); run() stores any exception and releases the latch in finally, so
     * the waiting caller resumes even on failure.
     */
    public static class QueueRunner{
        CountDownLatch latch = new CountDownLatch(1);
        Exception e;

        protected QueueRunner(){

        }

        public void call() throws
                Exception {}

        public void run(){
            try{
                call();
            }
            catch (Exception e){
                this.e = e;
            }
            finally{
                latch.countDown();
            }
        }
    }
}
