/*
 * Share screen that holds a PopViewPager fed by SharePagerAdapter, with a PagerSlidingTabStrip
 * bound to it. The project client id and state come from the launching intent on first creation,
 * or from the saved bundle after recreation. The options menu depends on the current page: page 0
 * shows the user share menu, other pages show none, and every page change rebuilds the menu.
 * Fragments hide or show the tab strip through MemberSettingListener and close the screen through
 * onCloseFragment.
 */
package com.obtato.pop.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.obtato.pop.ui.fragment.FragmentBase;
import com.obtato.pop.ui.fragment.ShareUserFragment;
import com.astuetz.PagerSlidingTabStrip;
import com.obtato.pop.ui.widget.PopViewPager;

import in.obtato.pop.R;

public class ShareActivity extends PopActivityBase implements OnPageChangeListener, ShareUserFragment.MemberSettingListener, FragmentBase.FragmentActions 
{
	private static final String TAG = ShareActivity.class.getSimpleName();
	
	private PopViewPager pager;
	
	private PagerSlidingTabStrip tabStrip;
	
	String projectClientId;
	
	int projectState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_share);				
		
		pager = (PopViewPager) findViewById(R.id.pager);
		pager.setAdapter(new SharePagerAdapter(this, getSupportFragmentManager()));
		
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		// The strip is bound to the pager only after the adapter is set, so the strip has pages to
		// build its tabs from.
		tabStrip.setViewPager(pager);
		pager.setCurrentItem(0);
		// Page changes reach this activity through the tab strip's listener, which is where
		// onPageSelected gets its calls.
		tabStrip.setOnPageChangeListener(this);
		
		
		if(savedInstanceState != null)
		{
			projectClientId = savedInstanceState.getString("project_client_id");
			projectState = savedInstanceState.getInt("project_state");
		}
		else
		{
			projectClientId = getIntent().getStringExtra("project_client_id");
			// On first creation, projectState defaults to 1 if the intent does not carry it.
			projectState = getIntent().getIntExtra("project_state", 1);
		}
		
		 // enable ActionBar goback app icon and action item
        getSupportActionBar().setTitle(R.string.SHARE);        		
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);			
        getSupportActionBar().setElevation(0);
        					
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("project_client_id", projectClientId);
		outState.putInt("project_state", projectState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		
		// Page 0 inflates fragment_share_user. Any other page clears the menu, which removes items
		// added earlier, including by super.onCreateOptionsMenu.
		if(pager.getCurrentItem() == 0)
		{
			inflater.inflate(R.menu.fragment_share_user, menu);			
		}
		else
		{
			menu.clear();
		}
		
		
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	switch (item.getItemId()) 
		{
		    // The action bar's up button simply finishes the activity. The event is still passed
		    // to the superclass afterwards.
		    case android.R.id.home:
		        finish();
		        break;
		}
		boolean option = super.onOptionsItemSelected(item);
		return option;
	}	

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{		
		
	}

	@Override
	public void onPageSelected(int position)
	{
		// Makes onCreateOptionsMenu run again so the menu matches the newly selected page.
		invalidateOptionsMenu();		
	}

	@Override
	public void onPageScrollStateChanged(int state) 
	{
		
	}

	@Override
	public void onMemberQueryStart() 
	{
		// GONE rather than INVISIBLE, so the strip also gives up its space in the layout.
		tabStrip.setVisibility(View.GONE);
	}

	@Override
	public void onMemberQueryEnd() 
	{
		tabStrip.setVisibility(View.VISIBLE);
	}

	@Override
	public String getActivityName() 
	{
		return TAG;
	}	

	@Override
	public void onCloseFragment(String tag) 
	{
		// Any fragment that reports finishing closes the whole screen, whatever tag it passes.
		this.finish();		
	}
	
}
