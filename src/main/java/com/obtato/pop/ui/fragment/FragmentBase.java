/*
 * Base for these fragments: onAttach casts the host to FragmentActions, onCloseFragment forwards a
 * fragment's tag to it, and each subclass supplies its own onBackPressed.
 */
package com.obtato.pop.ui.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.obtato.pop.util.Log;

abstract public class FragmentBase extends Fragment {
    public interface FragmentActions {
        void onCloseFragment(String tag);
    }

    FragmentActions mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement FragmentActions is only logged, and mListener stays
            // null.
            mListener = (FragmentActions) activity;
        } catch (ClassCastException e) {
            Log.e(FragmentBase.class.getSimpleName(), "Activity must implement FragmentActions");
        }
    }

    protected void onCloseFragment(String tag) {
        mListener.onCloseFragment(tag);
    }

    public abstract void onBackPressed();
}
