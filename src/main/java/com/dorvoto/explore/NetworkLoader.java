package com.dorvoto.explore;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.Loader;
import android.support.v4.os.OperationCanceledException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loader that runs loads on its own executor, cancels a running load before starting a new one,
 * and can space loads apart with a throttle.
 */
public abstract class NetworkLoader<D> extends Loader<D> {
    static final String TAG = "NetworkLoader";
    static final boolean DEBUG = false;

    // Own pool of two threads, so two loads can run at the same time.
    public static final Executor THREAD_POOL_EXECUTOR
        = Executors.newFixedThreadPool(2);

    /**
     * The task doubles as the Runnable posted to delay a throttled start.
     */
    final class LoadTask extends AsyncTask<Void, Void, D> implements Runnable {

        boolean waiting;

        @Override
        protected D doInBackground(Void... params) {
            try {
                D data = onLoadInBackground();
                return data;
            } catch (OperationCanceledException op) {
                if (!isCancelled()) {
                    // onLoadInBackground threw a canceled exception spuriously.
                    // This is problematic because it means that the LoaderManager did not
                    // cancel the Loader itself and still expects to receive a result.
                    // Additionally, the Loader's own state will not have been updated to
                    // reflect the fact that the task was being canceled.
                    // So we treat this case as an unhandled exception.
                    throw op;
                }
                // Result of a load that was really cancelled; it goes to onCanceled, not to the
                // client.
                return null;
            }
        }

        @Override
        protected void onPostExecute(D data) {
            dispatchOnLoadComplete(this, data);
        }

        @Override protected void onCancelled(D data) {
            dispatchOnCancelled(this, data);
        }

        @Override
        public void run() {
            waiting = false;
            NetworkLoader.this.executePendingTask();
        }
    }

    private final Executor mExecutor;

    volatile NetworkLoader<D>.LoadTask mTask;
    volatile NetworkLoader<D>.LoadTask mCancellingTask;

    long mUpdateThrottle;
    long mLastLoadCompleteTime = -10000;
    Handler mHandler;

    /* Runs on a worker thread */
    public abstract D loadInBackground();

    public void cancelLoadInBackground() {
    }

    public void onCanceled(D data) {
    }

    void executePendingTask() {
        // Nothing starts while a cancelled task is still finishing; dispatchOnCancelled retries
        // afterwards.
        if (mCancellingTask == null && mTask != null) {
            if (mTask.waiting) {
                mTask.waiting = false;
                // Any delayed post of this task is removed so it cannot start twice.
                mHandler.removeCallbacks(mTask);
            }
            if (mUpdateThrottle > 0) {
                long now = SystemClock.uptimeMillis();
                // With a throttle of 5000 and the last load ending at 10000, nothing starts before
                // 15000.
                if (now < mLastLoadCompleteTime + mUpdateThrottle) {
                    // Not yet time to do another load.
                    mTask.waiting = true;
                    mHandler.postAtTime(mTask, mLastLoadCompleteTime + mUpdateThrottle);
                    return;
                }
            }
            mTask.executeOnExecutor(mExecutor, (Void[])null);
        }
    }

    void dispatchOnCancelled(NetworkLoader<D>.LoadTask task, D data) {
        onCanceled(data);
        // Only the task being cancelled clears state; older stray tasks just have their data
        // handed to onCanceled.
        if (mCancellingTask == task) {
            // The content-changed flag is restored so the change that started this load is not
            // lost.
            rollbackContentChanged();
            mLastLoadCompleteTime = SystemClock.uptimeMillis();
            mCancellingTask = null;
            deliverCancellation();
            executePendingTask();
        }
    }

    void dispatchOnLoadComplete(NetworkLoader<D>.LoadTask task, D data) {
        // A task that was replaced counts as cancelled, so stale data is never delivered.
        if (mTask != task) {
            dispatchOnCancelled(task, data);
        } else {
            if (isAbandoned()) {
                // This loader has been abandoned; just cancel the new data.
                onCanceled(data);
            } else {
                commitContentChanged();
                mLastLoadCompleteTime = SystemClock.uptimeMillis();
                mTask = null;
                deliverResult(data);
            }
        }
    }

    /**
     * Creates a new loader that runs its loads on {@link #THREAD_POOL_EXECUTOR}.
     */
    public NetworkLoader(Context context) {
        this(context, THREAD_POOL_EXECUTOR);
    }

    /**
     * Creates a new loader that runs its loads on the given executor.
     */
    private NetworkLoader(Context context, Executor executor) {
        super(context);
        mExecutor = executor;
    }

    /**
     * Starts an asynchronous load. Any running load is cancelled first; the
     * new task may be delayed by the update throttle.
     *
     * <p>Must be called from the UI thread
     */
    @Override
    protected void onForceLoad() {
        super.onForceLoad();

        cancelLoad();
        mTask = new LoadTask();
        executePendingTask();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onCancelLoad() {
        if (mTask != null) {
            if (mCancellingTask != null) {
                // A previous task is still being canceled; the pending task
                // is simply dropped.
                if (mTask.waiting) {
                    mTask.waiting = false;
                    mHandler.removeCallbacks(mTask);
                }
                mTask = null;
                return false;
            } else if (mTask.waiting) {
                // There is a task, but it is waiting for the time it should execute.
                // We can just toss it.
                mTask.waiting = false;
                mHandler.removeCallbacks(mTask);
                mTask = null;
                return false;
            }

            // false leaves the thread uninterrupted; only the result is dropped.
            boolean cancel = mTask.cancel(false);
            if (cancel) {
                mCancellingTask = mTask;
                cancelLoadInBackground();
            }
            mTask = null;
            return cancel;
        }
        return false;
    }

    /**
     * Called on a worker thread to perform the actual load and to return
     * the result of the load operation.
     *
     * @return The result of the load operation.
     */
    protected D onLoadInBackground() {
        D result = loadInBackground();
        return result;
    }

    /**
     * Modifies the amount of time to delay completed loads so that they occur
     * at least a particular amount of time after any previous load.  For
     * example, to have the loader not load more often than 5 seconds, provide
     * a throttle of 5000.
     *
     * @param delayMS The amount of time in milliseconds to wait.  The default
     *                is 0, allowing the load to happen whenever it wants.
     */
    public void setUpdateThrottle(long delayMS) {
        mUpdateThrottle = delayMS;
        if (delayMS != 0) {
            // The Handler binds to the calling thread's looper, so call this from the UI thread
            // before the first throttled load.
            mHandler = new Handler();
        }
    }
}
