/*
 * Each time its view is created, sets the activity's action bar title, inflates the support layout
 * and wires the contact button to open an email to support.
 */
package com.obtato.pop.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtato.pop.R;
import com.obtato.pop.util.SupportUtils;

/**
 * Drawer page "Support": a button that writes an email to support.
 */
public class SupportFragment extends Fragment {

    /**
     * The host must be an AppCompatActivity with a support action bar; otherwise the cast or the
     * setTitle call throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.SUPPORT);
        View root = inflater.inflate(R.layout.fragment_support, container, false);
        root.findViewById(R.id.contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is read at click time, so the current host is used.
                SupportUtils.openEmail(getActivity());
            }
        });
        return root;
    }
}
