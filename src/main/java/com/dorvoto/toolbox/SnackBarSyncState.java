/*
 * Keeps a Snackbar's text and retry action in step with a SyncState. update shows or creates the
 * bar, finds or starts one PollingThread for it in the shared static threads set, and pushes the
 * new state to that thread. When the state should not be shown, update dismisses the bar and
 * returns null. Each PollingThread posts text refreshes to the UI thread, then waits until
 * updateState or release notifies it, or for 333 ms while a retry countdown runs. release stops a
 * bar's thread and removes it from the set; a thread also removes itself once its bar is no longer
 * shown or queued.
 */
package com.dorvoto.toolbox;

import android.content.res.Resources;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.dorvoto.R;
import com.dorvoto.sync.SyncState;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SnackBarSyncState {

	private static class PollingThread extends Thread {
		private View view;
		private Snackbar snackbar;
		private SyncState syncState;
		private View.OnClickListener listener;
		/**
		 * Volatile so that the loop condition, which is read outside the lock, sees the false
		 * written by release.
		 */
		private volatile boolean running;

		public PollingThread(View view, Snackbar snackbar, SyncState syncState, View.OnClickListener listener) {
			this.view = view;
			this.snackbar = snackbar;
			this.syncState = syncState;
			this.listener = listener;
			this.running = true;
			// The thread is already running when the constructor returns; update adds it to
			// threads only afterwards.
			this.start();
		}

		/**
		 * The retry label appears only in state 2 with a connection; otherwise the action text is
		 * null and the bar carries no retry button.
		 */
		private static String getAction(Resources resources, SyncState state) {
			return (state.getState() == 2 && state.hasConnection()) ? resources
					.getString(R.string.sync_bar_btn_retry) : null;
		}

		private static String getSnackbarText(Resources resources, SyncState state) {
			String r;

			// Example: in state 2 with a connection and getSecondsTillNext() of 4, the retrying
			// text shows 5. A state other than 1 or 2 gives null text.
			if (state.getState() == 2)
				if (state.hasConnection())
					r = resources.getString(R.string.sync_bar_retrying, String.valueOf(1 + state.getSecondsTillNext()));
				else
					r = resources.getString(R.string.sync_bar_paused);
			else if (state.getState() == 1)
				r = resources.getString(R.string.sync_bar_syncing);
			else
				r = null;

			return r;
		}

		/**
		 * Only the retry countdown changes while the state object stays the same; other texts
		 * change only when updateState supplies a new state.
		 */
		private static boolean requiresThreadUpdates(SyncState state) {
			return state.getState() == 2 && state.hasConnection();
		}

		/**
		 * Runs on whichever thread calls it: the UI thread through run's post, or the caller of
		 * updateState.
		 */
		private void updateValues() {
			String text = getSnackbarText(view.getContext().getResources(), syncState);
			String action = getAction(view.getContext().getResources(), syncState);
			snackbar.setText(text);
			snackbar.setAction(action, listener);
		}

		@Override
		public void run() {
			// A wait of 0 blocks until updateState or release calls notify; while a retry countdown is shown
			// it wakes every 333 ms to refresh the seconds text.
			while (running && snackbar.isShownOrQueued()) {
				synchronized (PollingThread.this) {
					// A refresh is posted on every wake-up, whether the wait timed out or notify
					// ended it, so Snackbar changes from the loop happen on the view's thread.
					view.post(new Runnable() {
						public void run() {
							updateValues();
						}
					});

					try {
						// Checking running again under the lock means a release that got in first
						// does not leave this thread in an endless wait(0).
						if (running)
							wait(requiresThreadUpdates(syncState) ? 333 : 0);
					} catch (Exception e) {
					}
				}
			}

			// release may already have removed this thread; removing it twice from a set has no
			// effect.
			SnackBarSyncState.threads.remove(PollingThread.this);
		}

		/**
		 * Holding the monitor is required for notify. While the loop holds the lock from its post
		 * to its wait, this method can only enter while the thread waits or is outside the block.
		 */
		public synchronized void updateState(SyncState syncState) {
			this.syncState = syncState;
			updateValues();
			notify();
		}
	}

	private static Set<PollingThread> threads;

	static {
		// Backed by a concurrent map, so polling threads can remove themselves while UI code
		// iterates or adds.
		threads = Collections.newSetFromMap(new ConcurrentHashMap<PollingThread, Boolean>());
	}

	/**
	 * Matches by identity, so each Snackbar instance finds at most the first thread registered for
	 * it.
	 */
	private static PollingThread getPollingThread(Snackbar snackbar) {
		PollingThread thread = null;
		Iterator<PollingThread> iter = threads.iterator();
		while (iter.hasNext()) {
			PollingThread t = iter.next();
			if (t.snackbar == snackbar) {
				thread = t;
				break;
			}
		}
		return thread;
	}

	/**
	 * A null bar, or a bar with no registered thread, is ignored.
	 */
	public static void release(Snackbar snackbar) {
		if (snackbar != null) {
			PollingThread thread = getPollingThread(snackbar);
			if (thread != null) {
				synchronized (thread) {
					thread.running = false;
					thread.notify();
				}
				threads.remove(thread);
			}
		}
	}

	public static Snackbar update(View view, Snackbar snackbar, SyncState state, View.OnClickListener listener) {
		return update(view, snackbar, state, listener, false);
	}

	public static Snackbar update(View view, Snackbar snackbar, SyncState state, View.OnClickListener listener,
			boolean unused) {
		if (state.indicateToUser()) {
			if (snackbar == null)
				snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE);

			snackbar.show();

			PollingThread thread = getPollingThread(snackbar);
			if (thread == null) {
				thread = new PollingThread(view, snackbar, state, listener);
				threads.add(thread);
			}

			// This call runs for a new thread as well as a found one, so the text refreshes at
			// once and a waiting thread wakes to recompute its wait time.
			thread.updateState(state);
		} else {
			if (snackbar != null)
				snackbar.dismiss();
			snackbar = null;
		}
		return snackbar;
	}

}
