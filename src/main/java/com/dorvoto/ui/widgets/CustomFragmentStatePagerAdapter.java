/*
 * Extends FragmentStatePagerAdapter with a map from page position to the fragment made there, kept
 * in step by instantiateItem and destroyItem.
 */
package com.dorvoto.ui.widgets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * A FragmentStatePagerAdapter that also tells which fragments are live, by page position.
 */
public abstract class CustomFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    private final Map<Integer, Fragment> known = new HashMap<>();

    public CustomFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        known.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        known.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns the map itself, not a copy; it changes as the pager instantiates and destroys pages.
     */
    public Map<Integer, Fragment> getKnown() {
        return known;
    }
}
