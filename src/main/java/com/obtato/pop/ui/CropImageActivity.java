/*
 * Activity that fills its content area with a CropImageFragment and passes the launching intent's
 * extras to it as the fragment's arguments.
 */
package com.obtato.pop.ui;

import android.os.Bundle;

import com.obtato.pop.popapp.data.CropImageItem;
import com.obtato.pop.ui.fragment.CropImageFragment;
import com.obtato.pop.ui.fragment.FragmentBase;

import java.util.ArrayList;

public class CropImageActivity extends PopActivityBase implements FragmentBase.FragmentActions,
        CropImageFragment.CropImageListener
{
    /**
     * The tag comes from CropImageFragment's class name, not this activity's name, so
     * getActivityName returns "CropImageFragment".
     */
    private static final String TAG = CropImageFragment.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation. After a restore, the fragment manager
        // re-creates it, and adding it again would stack a second copy.
        if(savedInstanceState == null)
        {
            CropImageFragment fragment = new CropImageFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, CropImageFragment.class.getSimpleName()).commit();
        }
    }

    @Override
    public String getActivityName()
    {
        return TAG;
    }

    @Override
    public void onCloseFragment(String tag)
    {
        finish();
    }

    @Override
    public void cropDone(ArrayList<CropImageItem> items)
    {
        finish();
    }
}
