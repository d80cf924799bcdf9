/*
 * Builds an AlertDialog from values kept in the fragment's argument bundle. The setters write the
 * title, message and button labels into that bundle, and onCreateDialog reads them back when the
 * dialog is built. Every button click goes through onClick to the overridable
 * onPositiveButtonClick or onNegativeButtonClick hook, and then the dialog is dismissed.
 * Subclasses add content by returning a view from createCustomView.
 */
package com.dorvoto.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.dorvoto.R;

public class DialogFragmentAlert extends DialogFragment 
  implements DialogInterface.OnClickListener {

  /**
   * The constructor registers this as the arguments, so the setters and getArguments() share one
   * bundle. Values written after the dialog is built only show the next time onCreateDialog runs.
   */
  protected Bundle arguments = new Bundle();

  public DialogFragmentAlert() {
    setArguments(arguments);
  }

  /* override */
  protected View createCustomView(LayoutInflater inflater) {
    return null;
  }

  /**
   * Any button other than the positive one counts as negative.
   */
  public void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE)
      onPositiveButtonClick();
    else 
      onNegativeButtonClick();

    dismiss();
  }

  public Dialog onCreateDialog(Bundle state) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    Bundle bundle = getArguments();

    // A missing key reads as 0, and the > 0 checks below skip it.
    int title   = bundle.getInt("title");
    int message = bundle.getInt("message");
    String message_str = bundle.getString("message-str");

    // Defaults to the OK label, so a positive button appears unless it is set to 0.
    int pos_btn = bundle.getInt("pos-btn", R.string.dialog_button_ok);
    int neg_btn = bundle.getInt("neg-btn");

    if (title > 0)
      builder.setTitle(title);

    if (message > 0)
      builder.setMessage(message);
    // The string is applied after the resource message, so it wins when both are set.
    if (message_str != null)
      builder.setMessage(message_str);

    if (pos_btn > 0)
      builder.setPositiveButton(pos_btn, this);
    if (neg_btn > 0)
      builder.setNegativeButton(neg_btn, this);

    View custom_view = 
      createCustomView(LayoutInflater.from(builder.getContext()));
    if (custom_view != null)
      builder.setView(custom_view);

    return builder.create();
  }

  public void onNegativeButtonClick() {
  }

  public void onPositiveButtonClick() {
  }

  public void setMessage(int resid) {
    arguments.putInt("message", resid);
  }

  public void setMessage(String string) {
    arguments.putString("message-str", string);
  }

  public void setNegativeButton(int btn_label) {
    arguments.putInt("neg-btn", btn_label);
  }

  public void setPositiveButton(int btn_label) {
    arguments.putInt("pos-btn", btn_label);
  }

  public void setTitle(int resid) {
    arguments.putInt("title", resid);
  }
}
