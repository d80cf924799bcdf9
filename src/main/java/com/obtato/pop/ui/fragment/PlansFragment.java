/*
 * Shows one of two randomly chosen plan backgrounds, each with its own share message, and lets the
 * user share a link through the Facebook or Twitter app. onCreateView builds the views, picks the
 * background and starts a cursor loader on the current user's row. That row fills the bonus text
 * when its giveaway count is positive. Each click rebuilds the share intents from the installed
 * apps. A successful share launch also starts GetGiftTask, which fetches a gift project count from
 * the server and adds it to the stored user's project limit.
 */
package com.obtato.pop.ui.fragment;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.obtato.pop.R;
import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.CreateServerObject;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.PreferenceUtils;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PlansFragment extends FragmentBase implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	public static final String TAG = PlansFragment.class.getSimpleName();
	private TextView mBonusDescription;
	private String mShareLink = ApiConfig.WEB_URL + "plans";
	/**
	 * Set by setupBackground and used only in the Twitter intent text, so it must be set before
	 * checkAppInstalled runs; onCreateView ensures that order.
	 */
	private String mShareText;
	
	/**
	 * Both stay null until checkAppInstalled finds a matching package; the share methods treat
	 * null as "app not installed". Once set they are not cleared again.
	 */
	private Intent mFacebookIntent;
	private Intent mTwitterIntent;

	private View mContainerShare;
	/**
	 * Resized by mGlobalLayoutListenr to the measured height of mContainerShare.
	 */
	private View mDummy;
	private View mBackground;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

    @Override
    public void onDestroyView() {
        // Removes the listener that onCreateView added while the view is still attached, so no
        // layout callbacks reach this fragment after its view goes; onCreateView adds it again.
        releaseLayoutObserver();
        super.onDestroyView();
    }

    @Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears any items added by the activity or earlier fragments, so this screen shows no
		// options.
		menu.clear();
	}

	
	private void releaseLayoutObserver() {
		ViewTreeObserver observerShare = mContainerShare.getViewTreeObserver();
		// SDK 19 and above use removeOnGlobalLayoutListener; older levels use the deprecated
		// removeGlobalOnLayoutListener. isAlive is checked because a dead ViewTreeObserver throws
		// when its methods are called.
		if(Build.VERSION.SDK_INT >= 19) {
			if(observerShare.isAlive()) observerShare.removeOnGlobalLayoutListener(mGlobalLayoutListenr);
		} else {
			if(observerShare.isAlive()) observerShare.removeGlobalOnLayoutListener(mGlobalLayoutListenr);
		}
	}
	
	@Override
	public View onCreateView(
			final LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		
		final View root = inflater.inflate(R.layout.fragment_plans, container, false);
		mDummy = (View) root.findViewById(R.id.dummy);
		mContainerShare = (View) root.findViewById(R.id.container_share);
 		// The listener fires on every layout pass until releaseLayoutObserver removes it.
 		mContainerShare.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListenr);
		root.findViewById(R.id.button_twitter).setOnClickListener(this);
		root.findViewById(R.id.button_facebook).setOnClickListener(this);
		mBackground = root.findViewById(R.id.background);
		
		mBonusDescription = (TextView) root.findViewById(R.id.bonus_description);
		// Must run after mBackground is found and before any click, because it sets mShareText.
		setupBackground();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.PLANS);
		
		// Initializing the cursor loader.
		getLoaderManager().initLoader(0, null, this);
		return root;
	}
	
	/**
	 * Asks the package manager for every activity that accepts a plain-text ACTION_SEND. It builds
	 * a package-bound intent for any whose lowercased package name contains the Facebook or
	 * Twitter package string. If several activities of one package match, the last one in the list
	 * wins. The Facebook intent carries only the link; the Twitter one carries the share text, a
	 * space, then the link.
	 */
	private void checkAppInstalled() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    emailIntent.setType("text/plain");
	    emailIntent.putExtra(Intent.EXTRA_TEXT, mShareLink);
	    List<ResolveInfo> t = getActivity().getPackageManager().queryIntentActivities(emailIntent, 0);
	   
	    for (ResolveInfo ri : t) {
	    	if (ri.activityInfo.packageName.toLowerCase().contains("com.facebook.katana")) {
	    		mFacebookIntent = new Intent(Intent.ACTION_SEND);
	    		mFacebookIntent.setType("text/plain");
	    	    mFacebookIntent.putExtra(Intent.EXTRA_TEXT, mShareLink);
	    	    mFacebookIntent.setPackage(ri.activityInfo.packageName);
	    	} else if (ri.activityInfo.packageName.toLowerCase().contains("com.twitter.android")) {
	    		mTwitterIntent = new Intent(Intent.ACTION_SEND);
	    		mTwitterIntent.setType("text/plain");
	    	    mTwitterIntent.putExtra(Intent.EXTRA_TEXT, mShareText + " " + mShareLink);
	    	    mTwitterIntent.setPackage(ri.activityInfo.packageName);
	    	}
	    }
	}
	
	private void setupBackground() {
		Random r = new Random();
		// nextInt(2) yields 0 or 1, so each background and message pair is equally likely and is
		// drawn again whenever the view is recreated.
		int backgroundType = r.nextInt(2); 
		
		if (backgroundType == 0 ) {
			mBackground.setBackgroundResource(R.drawable.background_plans_1);
			mShareText = getString(R.string.PLANS_MSG_1);
		} else {
			mBackground.setBackgroundResource(R.drawable.background_plans_2);	
			mShareText = getString(R.string.PLANS_MSG_2);
		}
	}
	
	private void shareToFacebook() {
		if (mFacebookIntent == null) {
			Toast.makeText(getActivity(), R.string.facebook_not_installed, Toast.LENGTH_SHORT).show();
		} else {
			startActivity(mFacebookIntent);
			// Runs as soon as the share activity starts, whether or not the user finishes posting.
			new GetGiftTask().execute();
		}
	}
	
	private void shareToTwitter() {
		if (mTwitterIntent == null) {
			Toast.makeText(getActivity(), R.string.twitter_not_installed, Toast.LENGTH_SHORT).show();
		} else {
			startActivity(mTwitterIntent);
			new GetGiftTask().execute();	
		}
	}
	
	
	@Override
	public void onClick(View v) {
		
		// Rebuilt on every click so apps installed after the fragment opened are found.
		checkAppInstalled();
		
		switch(v.getId()) {
			case R.id.button_twitter:
				shareToTwitter();
				break;	
			case R.id.button_facebook:
				shareToFacebook();
				break;
		}
	}
	
	/* Get current project limit and update gift project number. */
    private class GetGiftTask extends AsyncTask<Void, Void, Void> {
    	
		/**
		 * Fetches the gift project count from the server, reads the user's current project_limit
		 * and adds the two. Example: a stored limit of 3 and "projects" of 2 pass giftProjLimit 2
		 * and current 5 to updateUserProfile. If the profile cursor is empty, current stays 0. API
		 * errors go to ApiCallException.handleError; JSON errors are only printed, and in both
		 * cases the profile is not updated.
		 */
		@Override
		protected Void doInBackground(Void... params) {

		    CreateServerObject

            serverObject = new CreateServerObject(ApiConfig.GIFTCARD_API,
                        null);
		    
		    String myToken = PreferenceUtils.getStringSharePreference(getActivity(), "com.obtato.pop.pref.TOKEN");
		    
		    JSONObject jResult;
		    try {
		    	jResult = (JSONObject)serverObject.process(myToken, null);
		    	int giftProjLimit = jResult.getInt("projects");
		    	
		    	String id = PreferenceUtils.getStringSharePreference(getActivity(), "com.obtato.pop.pref.CURRENT_USER_ID");
		    	
		    	Cursor c = DatabaseUtils.getUserProfile(getActivity(), id, new String[] {
		    			"project_limit"
		    	});
		    	
		    	int current = 0;
		    	if (c.moveToFirst()) {
	    			current = c.getInt(0);
	    			current += giftProjLimit;
		    	}
		    	c.close();

				DatabaseUtils.updateUserProfile(getActivity(), null, null, null, giftProjLimit, current);
			} catch (ApiCallException e) {
				ApiCallException.handleError(getActivity(), e);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		    return null;
		}
    }
	
	@Override
	public void onBackPressed() {
	
	}

	/**
	 * User query parameters.
	 */
	private interface UserQuery {
		/**
		 * Only giveaway_projects is read, so its column index is 0.
		 */
		String[] projection = {
				"giveaway_projects"
		};
		int _id = 0;
		int GIVEAWAY_PROJECT = 0;
	}

	
	/* Handling layout */
	ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListenr = new ViewTreeObserver.OnGlobalLayoutListener() {
		@SuppressWarnings("deprecation")
        @Override
		public void onGlobalLayout() {
			// Before the first measure the height is 0; skipping that case keeps the spacer from
			// collapsing. A 120 px share container gives a 120 px spacer.
			if (mContainerShare.getMeasuredHeight() > 0) {
				/* Set dummy view same height as button */
				ViewGroup.LayoutParams param = mDummy.getLayoutParams();
				param.height = mContainerShare.getMeasuredHeight();
				mDummy.setLayoutParams(param);
			}
	    }
	};
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		
		// Only id 0, the one passed to initLoader, gets a loader; any other id returns null.
		switch (id) {
			case 0:
				String userId = PreferenceUtils.getStringSharePreference(getActivity(), "com.obtato.pop.pref.CURRENT_USER_ID");

                loader = new CursorLoader(getActivity(), PopContract.Users.buildUserUri(userId),
						UserQuery.projection, null, null, null);
				break;
			default:
				break;
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		switch (loader.getId()) {
			case 0:
				// An empty cursor leaves the bonus text as it is.
				if (!data.moveToFirst()) {
					break;
				}
				
				int projLimit = data.getInt(UserQuery.GIVEAWAY_PROJECT);
				
				// A positive count sets the text and leaves the switch. The cursor is registered
				// for change notifications on the user URI only when the count is zero or less.
				if (projLimit > 0) {
					mBonusDescription.setText(getString(R.string.GET_FREE_PROJECT_SLOT, projLimit));
					break;
				}

				DatabaseUtils.registerCursorNotification(getActivity(), data, PopContract.Users.buildUserUri(PreferenceUtils.getStringSharePreference(getActivity(), "com.obtato.pop.pref.CURRENT_USER_ID")));
				break;
			default:
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
