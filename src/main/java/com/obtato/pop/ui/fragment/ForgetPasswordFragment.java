/*
 * Requests a password-reset email. Send checks that the field is not empty, shows a progress
 * dialog and starts ForgetPasswordTask with the typed address. The outcome arrives as an EventBus
 * EntryEvent of type 4 in onEvent. onEvent dismisses the progress dialog, then shows a
 * confirmation dialog and closes on success, or shows a reminder toast on failure. Registration
 * spans onCreate to onDestroy, so a result can still arrive while the view is gone.
 */
package com.obtato.pop.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.R;
import com.obtato.pop.event.EntryEvent;
import com.obtato.pop.tasks.ForgetPasswordTask;
import com.obtato.pop.ui.DialogFragment.ProgressDialogFragment;

import de.greenrobot.event.EventBus;

public class ForgetPasswordFragment extends FragmentBase {

	private static final String TAG = ForgetPasswordFragment.class.getSimpleName();

	private EditText mEmail;

	private ForgetPasswordTask mTask;

	private ProgressDialogFragment mProgress;

	@Override
	public void onBackPressed() {
		onCloseFragment(TAG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		if (item.getItemId() == android.R.id.home) {
			onCloseFragment(TAG);
		} else {
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	/**
	 * Found by EventBus through the onEvent name and the EntryEvent parameter type; events of
	 * other types are ignored.
	 */
	public void onEvent(EntryEvent event) {
		// event type 4: forget password result
		if (event.type == 4) {
			if (mProgress != null) {
				mProgress.dismissAllowingStateLoss();
				mProgress = null;
			}

			if (event.result) {
				// The dialog is built on the activity, so it stays visible after onCloseFragment
				// removes this fragment.
				new MaterialDialog.Builder(getActivity()).content(getString(R.string.EMAIL_RESET_SENT, event.email).toString()).positiveText(R.string.OK)
						.show();
				onCloseFragment(TAG);
			} else {
				Toast.makeText(getActivity(), R.string.REMIND_EMAIL_ADDRESS, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_forget_password, container, false);
		mEmail = (EditText) root.findViewById(R.id.email);
		Button send = (Button) root.findViewById(R.id.send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty field is rejected; spaces or a malformed address go straight to
				// the task.
				if (mEmail.getText().length() == 0) {
					Toast.makeText(getActivity(), R.string.REMIND_EMAIL_ADDRESS, Toast.LENGTH_SHORT).show();
				} else {
					showProgressDialog();

					mTask = new ForgetPasswordTask(ForgetPasswordFragment.this.getActivity());
					mTask.execute(mEmail.getText().toString());
				}
			}

		});

		return root;
	}

	private void showProgressDialog() {
		mProgress = ProgressDialogFragment.getInstance(false);
		mProgress.show(getActivity().getSupportFragmentManager(), ProgressDialogFragment.class.getSimpleName());
	}

	private void closeSoftwareKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
	}
}
