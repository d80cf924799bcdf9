/*
 * Shows the fragment_progress layout in a title-less dialog on a transparent window. A cancelable
 * flag passed through the arguments decides whether a back press or a touch outside can close it,
 * and the flag is kept across recreation through the saved state. An optional listener set by the
 * caller is told when the dialog is cancelled.
 */
package com.obtato.pop.ui.DialogFragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.obtato.pop.R;

public class ProgressDialogFragment  extends DialogFragment {
    private static final String DATA_CANCELABLE = "cancelable";
    private boolean mCancelable = false;
    /**
     * Held only in this field and not put in the bundle, so after recreation it is null until
     * setOnCancelListener is called again.
     */
    private DialogInterface.OnCancelListener mCancelListener = null;

    public static ProgressDialogFragment getInstance(boolean cancelable){
        Bundle data = new Bundle();
        data.putBoolean(DATA_CANCELABLE, cancelable);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(data);
        return fragment;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener){
        mCancelListener = cancelListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh instance reads the flag from the arguments, while a recreated one reads the copy
        // saved in onSaveInstanceState.
        if(savedInstanceState == null){
            mCancelable = getArguments().getBoolean(DATA_CANCELABLE);
        }else{
            mCancelable = savedInstanceState.getBoolean(DATA_CANCELABLE);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The caller's listener runs after the default cancel handling and only if one was set.
        if(mCancelListener != null)
            mCancelListener.onCancel(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DATA_CANCELABLE, mCancelable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background leaves only the layout's own content visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // One flag drives both touch-outside cancelling and back-key cancelling.
        getDialog().setCanceledOnTouchOutside(mCancelable);
        setCancelable(mCancelable);
        View root = inflater.inflate(R.layout.fragment_progress, container, false);
        return root;
    }
}
