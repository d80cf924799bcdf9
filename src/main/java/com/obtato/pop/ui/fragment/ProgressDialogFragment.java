/*
 * Shows a progress dialog with no title bar and a transparent window background. Whether it can be
 * cancelled is fixed when it is created and kept across recreation. getInstance stores the flag in
 * the arguments, and onCreate reads it back from the arguments on first creation or from saved
 * state afterwards. onCreateView applies it to both touches outside the dialog and the back
 * button.
 */
package com.obtato.pop.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.obtato.pop.R;

public class ProgressDialogFragment extends DialogFragment {
    private static final String DATA_CANCELABLE = "cancelable";
    private boolean mCancelable = false;
    public static ProgressDialogFragment getInstance(boolean cancelable) {
        Bundle data = new Bundle();
        data.putBoolean(DATA_CANCELABLE, cancelable);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be built through getInstance, because on first creation the flag is
        // read only from the arguments bundle.
        if (savedInstanceState == null) {
            mCancelable = getArguments().getBoolean(DATA_CANCELABLE);
        } else {
            mCancelable = savedInstanceState.getBoolean(DATA_CANCELABLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DATA_CANCELABLE, mCancelable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is requested in onCreateView, before the dialog gets its content view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().setCanceledOnTouchOutside(mCancelable);
        setCancelable(mCancelable);
        return inflater.inflate(R.layout.fragment_progress, container, false);
    }

}
