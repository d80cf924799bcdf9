/*
 * Shows a ProgressDialog configured from the argument bundle, which the setters fill and
 * onCreateDialog reads. setMessage(String), setProgress and setSubMessage also update a dialog
 * already on screen; the other setters apply only when the dialog is next built. dismissDelayed
 * keeps the dialog up for a minimum time counted from startTime, which survives recreation through
 * onSaveInstanceState. The due time of a pending dismiss is kept in the arguments so that onCreate
 * of a recreated fragment posts the dismiss again, and onDestroy drops the old instance's post.
 */
package com.dorvoto.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

public class DialogFragmentProgress extends DialogFragment
  implements DialogInterface.OnClickListener {

  private Bundle arguments = new Bundle();

  private long startTime;

  /**
   * Bound to the main looper, so the delayed dismiss runs on the UI thread whichever thread called
   * dismissDelayed.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private final Runnable dismissTask = new Runnable() {
    public void run() {
      dismissAllowingStateLoss();
    }
  };

  public DialogFragmentProgress() {
    // Not cancelable by default, so onCancel only runs for subclasses that turn cancelling back
    // on.
    setCancelable(false);

    setArguments(arguments);
  }

  /**
   * Dismisses the dialog when after waiting for a given time. This allows a 
   * progress dialog to be dismissed without being too jumpy at state 
   * transitions.
   */
  public void dismissDelayed(long minimumMillis) {
    long time_diff = System.currentTimeMillis() - startTime;

    // Example: with a minimum of 500 ms and the dialog shown 200 ms ago, time_diff is 200 and the
    // dismiss is posted for 300 ms from now.
    if (time_diff < minimumMillis) {
      // The due time goes into the arguments, so a dialog recreated before then, for example on
      // rotation, posts the dismiss again in onCreate.
      getArguments().putLong("dismiss-at", System.currentTimeMillis() + minimumMillis - time_diff);
      handler.postDelayed(dismissTask, minimumMillis - time_diff);
    } else
      dismissAllowingStateLoss();
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);

    long dismissAt = getArguments().getLong("dismiss-at");
    // getLong returns 0 when no dismiss was scheduled. Only a restored instance posts here,
    // because the instance that called dismissDelayed already queued its own post.
    if (state != null && dismissAt > 0)
      handler.postDelayed(dismissTask, dismissAt - System.currentTimeMillis());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // A pending dismiss belongs to this instance, which is gone; a recreated one posts its own.
    handler.removeCallbacks(dismissTask);
  }

  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);

    Activity activity = getActivity();
    Bundle bundle = getArguments();

    // finishoncancel defaults to false, and the activity is null once the fragment is detached.
    if (activity != null && bundle.getBoolean("finishoncancel", false))
      activity.finish();
  }

  public void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE)
      onPositiveButtonClick();
    else 
      onNegativeButtonClick();

    dismiss();
  }

  public Dialog onCreateDialog(Bundle state) {
    // A fresh dialog starts the minimum-time clock now. A recreated one keeps the first start
    // time, so a rotation does not restart the wait.
    if (state == null) {
      startTime = System.currentTimeMillis();
    } else {
      startTime = state.getLong("start-time");
    }

    Bundle bundle = getArguments();

    int title   = bundle.getInt("title");
    int message = bundle.getInt("message");
    int submsg  = bundle.getInt("sub-message");
    String message_str = bundle.getString("message-str");
    // Both default to true, which gives an indeterminate spinner unless the setters say otherwise.
    boolean indeterminate = bundle.getBoolean("indeterminate", true);
    boolean spinner       = bundle.getBoolean("spinner", true);

    ProgressDialog dialog = new ProgressDialog(getActivity());
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.setProgress(bundle.getInt("progress"));
    // The maximum defaults to 100 when unset.
    dialog.setMax(bundle.getInt("max", 100));
    dialog.setIndeterminate(indeterminate);
    dialog.setProgressStyle(spinner ? 
      ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);

    if (title > 0)
      dialog.setTitle(title);

    // The sub-message becomes the progress number format text, which the ProgressDialog shows
    // beside a horizontal bar.
    if (submsg > 0)
      dialog.setProgressNumberFormat(getContext().getString(submsg));

    if (message > 0)
      dialog.setMessage(getContext().getString(message));
    if (message_str != null)
      dialog.setMessage(message_str);

    // No default label here, unlike the alert dialog, so a button appears only when its label is
    // set.
    int pos_btn = bundle.getInt("pos-btn");
    int neg_btn = bundle.getInt("neg-btn");

    if (pos_btn > 0)
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, 
        getContext().getString(pos_btn), this);
    if (neg_btn > 0) 
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
        getContext().getString(neg_btn), this);

    dialog.show();
    dialog.setCanceledOnTouchOutside(false);

    return dialog;
  }

  public void onNegativeButtonClick() {
  }

  public void onPositiveButtonClick() {
  }

  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    state.putLong("start-time", startTime);
  }

  public void setFinishActivityOnCancel(boolean finish) {
    arguments.putBoolean("finishoncancel", finish);
  }

  public void setIndeterminate(boolean indeterminate) {
    arguments.putBoolean("indeterminate", indeterminate);
  }

  public void setMax(int max) {
    arguments.putInt("max", max);
  }

  public void setMessage(int resid) {
    arguments.putInt("message", resid);
  }

  public void setMessage(String string) {
    arguments.putString("message-str", string);
    // getDialog is null before the dialog is created, and then only the bundle records the
    // message.
    ProgressDialog dialog = (ProgressDialog) getDialog();
    if (dialog != null)
      dialog.setMessage(string);
  }

  public void setNegativeButton(int btn_label) {
    arguments.putInt("neg-btn", btn_label);
  }

  public void setPositiveButton(int btn_label) {
    arguments.putInt("pos-btn", btn_label);
  }

  /** Set the current progress. */
  public void setProgress(int value) {
    arguments.putInt("progress", value);
    ProgressDialog dialog = (ProgressDialog) getDialog();
    if (dialog != null)
      dialog.setProgress(value);
  }

  /**
   * Indicate whether the style of the progress bar should be a spinner. Default
   * is true.
   */
  public void setSpinner(boolean spin) {
    arguments.putBoolean("spinner", spin);
  }

  /** Sets a sub-message if the dialog is using a horizontal progress bar. **/
  public void setSubMessage(int sub_message) {
    arguments.putInt("sub-message", sub_message);
    ProgressDialog dialog = (ProgressDialog) getDialog();
    // A value of 0 is stored but leaves the format of a live dialog unchanged.
    if (sub_message > 0 && dialog != null) 
      dialog.setProgressNumberFormat(getContext().getString(sub_message));
  }

  public void setTitle(int resid) {
    arguments.putInt("title", resid);
  }
}
