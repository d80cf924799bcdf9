/*
 * Activity that fills its content area with a ProfileHelpFragment and closes when a fragment
 * reports that it is done through FragmentListener.onFinished.
 */
package com.obtato.pop.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.obtato.pop.ui.fragment.FragmentListener;
import com.obtato.pop.ui.fragment.ProfileHelpFragment;

public class ProfileActivity extends BaseActivity implements FragmentListener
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
			transaction.replace(android.R.id.content, new ProfileHelpFragment(), ProfileHelpFragment.class.getSimpleName());    						
			transaction.commit();
		}
											
	}
		
	@Override
	public String getTag()
	{
		return TAG;
	}

	/**
	 * The tag is ignored, so any fragment that reports it is done closes the activity.
	 */
	@Override
	public void onFinished(String tag)
	{
		finish();
	}	

	
}
