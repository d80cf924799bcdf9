/*
 * A progress dialog that mirrors sync state with a cancelable, determinate horizontal bar. It
 * takes the current state from SyncService at construction, then follows the state broadcasts that
 * its local receiver gets between onAttach and onDestroy.
 */
package com.dorvoto.ui.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvoto.R;
import com.dorvoto.sync.SyncService;
import com.dorvoto.sync.SyncState;

public class DialogFragmentSyncing extends DialogFragmentProgress {
	private SyncChangeReceiver syncChangeReceiver = new SyncChangeReceiver();

	public DialogFragmentSyncing() {
		setIndeterminate(false);
		setSpinner(false);
		setCancelable(true);

		// No dialog exists yet at this point, so this only seeds the argument bundle used when the
		// dialog is built.
		onSyncStateUpdate(SyncService.getSyncState());
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		LocalBroadcastManager.getInstance(context).registerReceiver(syncChangeReceiver,
			new IntentFilter("com.dorvoto.db.sync.SYNC_ACTION"));
	}

  @Override
  public void onDestroy() {
    super.onDestroy();

    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncChangeReceiver);
  }

	public void onSyncStateUpdate(SyncState state) {
		// Each handled state sets a percentage and a sub-message. Any state not listed here leaves
		// the display as it was.
		if (state.getState() == 1) {
			setProgress(state.getProgressPercent());
			setSubMessage(R.string.sync_progress_syncing);
		} else if (state.getState() == 3) {
			setProgress(100);
			setSubMessage(R.string.sync_progress_synced);
		} else if (state.getState() == 2) {
			if (state.hasConnection()) {
				setProgress(0);
				setSubMessage(R.string.sync_progress_pending);
			} else {
				setProgress(0);
				setSubMessage(R.string.sync_progress_offline);
			}
		} else if (state.getState() == 6) {
			setProgress(100);
			setSubMessage(R.string.sync_progress_offline);
		}
	}

	public class SyncChangeReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// The state arrives as a serializable extra under "sync-state".
			SyncState syncState =
				(SyncState) intent.getSerializableExtra("sync-state");
			onSyncStateUpdate(syncState);
		}
	}
}
