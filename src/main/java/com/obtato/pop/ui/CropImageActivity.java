/*
 * Activity that fills its content area with an ImageListFragment and passes the launching intent's
 * extras to it as the fragment's arguments.
 */
package com.obtato.pop.ui;

import android.os.Bundle;

import com.obtato.pop.ui.fragment.ImageListFragment;

public class CropImageActivity extends BaseActivity
{
    /**
     * The tag comes from ImageListFragment's class name, not this activity's name, so getTag
     * returns "ImageListFragment".
     */
    private static final String TAG = ImageListFragment.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation. After a restore, the fragment manager
        // re-creates it, and adding it again would stack a second copy.
        if(savedInstanceState == null)
        {
            ImageListFragment fragment = new ImageListFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, ImageListFragment.class.getSimpleName()).commit();
        }
    }

    @Override
    public String getTag()
    {
        return TAG;
    }
}
