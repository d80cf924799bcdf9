/*
 * Activity that fills its content area with a ProfileFragment and closes when a fragment
 * reports that it is done through FragmentActions.onCloseFragment.
 */
package com.obtato.pop.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.obtato.pop.ui.fragment.FragmentBase;
import com.obtato.pop.ui.fragment.ProfileFragment;

public class ProfileActivity extends PopActivityBase implements FragmentBase.FragmentActions
{
	private static final String TAG = ProfileActivity.class.getSimpleName();
	
	/**
	 * The intent only names this activity; no extras are added.
	 */
	public static Intent createIntent(Context context)
	{
		Intent intent = new Intent(context, ProfileActivity.class);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The fragment is placed only on first creation. After recreation, the fragment manager
		// restores the existing one.
		if(savedInstanceState == null)
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(android.R.id.content, new ProfileFragment(), ProfileFragment.class.getSimpleName());    						
			transaction.commit();
		}
											
	}
		
	@Override
	public String getActivityName()
	{
		return TAG;
	}

	/**
	 * The tag is ignored, so any fragment that reports it is done closes the activity.
	 */
	@Override
	public void onCloseFragment(String tag)
	{
		finish();
	}	

	
}
