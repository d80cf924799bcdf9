/*
 * Shows the signed-in user's profile: name, email, description, verification state, avatar, plan
 * and membership due date. It also shows how many projects, mockups and comments exist. Four
 * cursor loaders started in onResume supply the data. Each result updates its views and registers
 * its cursor for change notifications on the matching URI. Menu items open the profile editor or
 * help, and the edit item is hidden while a DrawerEvent reports the drawer open. Tapping the
 * unverified badge runs VerifyEmailTask, which asks UsersHandler to verify the email and then
 * shows a dialog naming the address.
 */
package com.obtato.pop.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.Pop;
import com.obtato.pop.R;
import com.obtato.pop.event.DrawerEvent;
import com.obtato.pop.popapp.UsersHandler;
import com.obtato.pop.popapp.data.PlanType;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.DialogFragment.ProgressDialogFragment;
import com.obtato.pop.ui.EditProfileActivity;
import com.obtato.pop.ui.HelpActivity;
import com.obtato.pop.ui.PlanBillingActivity;
import com.obtato.pop.ui.widget.CircleImageView;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.InternetUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;
import com.obtato.pop.util.SyncUtils;

import de.greenrobot.event.EventBus;

import idv.jason.lib.imagemanager.ImageAttribute;
import idv.jason.lib.imagemanager.ImageManager;

public class ProfileFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>{

	private static final String TAG = ProfileFragment.class.getSimpleName();
	
	private final static String ID_LOGOUT = "logout";
	private final static String ID_REQUIRE_SYNC = "profile_logout_require_sync";
			
	private TextView mProjectsCount;
	private TextView mMockupsCount;
	private TextView mCommentsCount;
	
	private TextView mDescription;
	private TextView mName;
	private TextView mEmail;
	private TextView mMembershipDue;
	private TextView mPlan;
	private View mVerified;
	private View mNotVerified;
	private CircleImageView mAvatar;
	
	private ProgressDialogFragment mProgress;
	
	/**
	 * Read once in onCreate; used both for the user loader URI and for that cursor's notification
	 * URI.
	 */
	private String mCurrentUserId;
	private String mCurrentSyncId; 
	
	private ImageManager mImageManager;
    private MenuItem mMenuEdit;
    private MenuItem mMenuHelp;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mImageManager = ((Pop) getActivity().getApplication()).getImageManager();
		mCurrentUserId = PreferenceUtils.getStringSharePreference(getActivity(), 
		        "com.obtato.pop.pref.CURRENT_USER_ID");
		// An empty id closes the fragment, but the rest of onCreate still runs.
		if (TextUtils.isEmpty(mCurrentUserId)) {
			onCloseFragment(TAG);
		}
		// Paired with unregister in onDestroy; while registered, onEvent receives DrawerEvent
		// posts.
		EventBus.getDefault().register(this);
		setHasOptionsMenu(true);
	
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * An open drawer hides the edit item and a closed one shows it. mMenuEdit is set only in
	 * onCreateOptionsMenu, so events must arrive after the menu exists.
	 */
	public void onEvent(DrawerEvent event) {
        if (event.open)
            showMenu(false);
        else
            showMenu(true);			
	}
	
	private void showMenu(boolean visible) {
        mMenuEdit.setVisible(visible);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			// initLoader reuses an existing loader with the same id on later resumes, so ids 0 to
			// 3 from the query interfaces must stay distinct.
			getLoaderManager().initLoader(UserQuery._id, null, this);
			getLoaderManager().initLoader(MockupQuery._id, null, this);
			getLoaderManager().initLoader(ProjectQuery._id, null, this);
			getLoaderManager().initLoader(CommentQuery._id, null, this);
		} else {
			getActivity().finish();
		}
	
		// Requests a user sync each time the fragment resumes; the views themselves are filled
		// only from the loaders.
		SyncUtils.syncUser(getActivity());		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_profile, container, false);
		
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.PROFILE);
		mProjectsCount = (TextView) root.findViewById(R.id.projects_count);
		mMockupsCount = (TextView) root.findViewById(R.id.mockups_count);
		mCommentsCount = (TextView) root.findViewById(R.id.comments_count);
		mPlan = (TextView) root.findViewById(R.id.account_type);
		mDescription = (TextView) root.findViewById(R.id.description);
		mName = (TextView) root.findViewById(R.id.username);
		mEmail = (TextView) root.findViewById(R.id.email);
		mMembershipDue = (TextView) root.findViewById(R.id.membership);
		mVerified = root.findViewById(R.id.check_mark);
		mNotVerified = root.findViewById(R.id.verify);
		mAvatar = (CircleImageView) root.findViewById(R.id.avatar);
		
	    View accountType = root.findViewById(R.id.container_membership);
	    // Opens billing from the membership row whatever the current plan is.
	    accountType.setOnClickListener(new View.OnClickListener() {
	
	        @Override
	        public void onClick(View view) {
	            startActivity(new Intent(getActivity(), PlanBillingActivity.class));
	        }
	    });
	
		return root;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only this fragment's items; the two items are kept so their
		// visibility can be changed later.
		menu.clear();
		inflater.inflate(R.menu.fragment_profile, menu);
		mMenuEdit = menu.findItem(R.id.menu_profile_edit);
		mMenuHelp = menu.findItem(R.id.menu_profile_help);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().finish();
				break;
			case R.id.menu_profile_edit:
				// Editing needs a connection. Offline, a toast is shown and true consumes the
				// click without calling super.
				if (!InternetUtils.isOnline(getActivity())) {
					Log.d(TAG, "no internet connection, abort edit");
					Toast.makeText(getActivity(), R.string.ERROR_NO_INTERNET, Toast.LENGTH_SHORT).show();
					return true;
				}
	
				// The editor is seeded from the displayed text and the avatar URL stored as the
				// view tag. Before the user loader finishes these are empty and the tag is null.
				Intent intent = EditProfileActivity.newIntent(getActivity(), mDescription.getText().toString(), 
						mName.getText().toString(), mEmail.getText().toString(), (String) mAvatar.getTag());
				startActivity(intent);
				break;
			case R.id.menu_profile_help:
				startActivity(HelpActivity.newIntent(getActivity(), ProfileFragment.class));
				break;
		}
		// Handled items still break out of the switch and return super's result rather than true.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch(id) {
			// Projects and mockups are limited to rows whose need_destroy column equals "0";
			// comments are not filtered.
			case UserQuery._id:
				loader = new CursorLoader(getActivity(), PopContract.Users.buildUserUri(mCurrentUserId), 
						UserQuery.projection, null, null, null);
				break;
			case ProjectQuery._id:
				loader = new CursorLoader(getActivity(), PopContract.Projects.CONTENT_URI, 
						ProjectQuery.projection, "project_need_destroy =?", 
						new String[] {"0"}, null);
				break;
			case MockupQuery._id:
				loader = new CursorLoader(getActivity(), PopContract.Mockups.RAW_URI, 
						MockupQuery.projection, "mockups_need_destroy =?", 
						new String[] {"0"}, null);
				break;
			case CommentQuery._id:
				loader = new CursorLoader(getActivity(), PopContract.Comments.RAW_URI, 
                        CommentQuery.projection, null, null, null);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Results that arrive after the fragment has left its activity are dropped.
		if (getActivity() == null || isDetached()) return;
		
		switch(loader.getId()) {
			case UserQuery._id:
				// An empty user cursor closes the fragment instead of showing blank fields.
				if (!data.moveToFirst()) {
					Log.d(TAG, "load fail");
					onCloseFragment(TAG);
					break;	
				}
				
				String name = data.getString(UserQuery.NAME);
				String email = data.getString(UserQuery.EMAIL);
				String des = data.getString(UserQuery.DESCRIPTION);
				String ava = data.getString(UserQuery.AVATAR);
                // The flag is read as a string; only an exact "true" counts as verified, and
                // anything else, including null, shows the verify badge.
                boolean verified = "true".equals(data.getString(UserQuery.IS_VERIFIED));

				mName.setText(name);
				mEmail.setText(email);
				// Line breaks become spaces so the description shows on one line. "a\r\nb" becomes
				// "a\r b" after the first replace and "a  b" after the second.
				if (des != null && !des.isEmpty()) {
					des = des.replace("\n", " ").replace("\r", " ");
				}
				mDescription.setText(des);

                if (verified) {
                    mNotVerified.setVisibility(View.GONE);
                    mVerified.setVisibility(View.VISIBLE);
                } else {
                    mNotVerified.setVisibility(View.VISIBLE);
                    mVerified.setVisibility(View.GONE);
                    // The listener is set again on each unverified load and sends whatever email
                    // is shown at tap time.
                    mNotVerified.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new VerifyEmailTask().execute(mEmail.getText().toString());
                        }
                    });
                }

				ImageAttribute attribute = new ImageAttribute(mAvatar);
				attribute.setApplyWithAnimation(false);
				attribute.setDefaultResId(R.drawable.ic_avatar_default);
				attribute.setDefaultScaleType(ImageView.ScaleType.CENTER_CROP);
				attribute.setDoneScaleType(ImageView.ScaleType.CENTER_CROP);

                if (ava != null && !ava.contains("http:") && !ava.contains("https:")) {
                    ava = "http:" + ava;
                }

				// The tag keeps the final URL for the edit intent.
				mAvatar.setTag(ava);
				
				String strPlan = data.getString(UserQuery.PLAN);		
				// A null or empty plan stays FREE; any other value goes through PlanType.getEnum.
				PlanType planType = PlanType.FREE;
				if (!TextUtils.isEmpty(strPlan)) {
					planType = PlanType.getEnum(strPlan);
				}
				
				// FREE and PREMIUM_FREE show the same free label and generic membership text.
				// BASIC and PRO append the due date, formatted with a pattern whose leading space
				// separates it from the expire_on text.
				switch (planType) {
                    case FREE:
						mPlan.setText(getString(R.string.FREE));
						mMembershipDue.setText(R.string.MEMBERSHIP);
						break;
                    case BASIC:
						mPlan.setText(getString(R.string.basic));
						mMembershipDue.setText(getString(R.string.expire_on) + StringUtils.formatTime(data.getString(UserQuery.MEMBERSHIP_DUE), " yyyy/MM/dd"));
						break;
                    case PRO:
						mPlan.setText(getString(R.string.pro));
						mMembershipDue.setText(getString(R.string.expire_on) + StringUtils.formatTime(data.getString(UserQuery.MEMBERSHIP_DUE), " yyyy/MM/dd"));
						break;
                    case PREMIUM_FREE:
						mPlan.setText(getString(R.string.FREE));
						mMembershipDue.setText(R.string.MEMBERSHIP);
						break;
                    default:
						break;
				}

				// Requested only after the attribute is configured, so the default avatar and
				// center-crop apply to this load.
				mImageManager.getImage(ava, attribute);
				
				DatabaseUtils.registerCursorNotification(getActivity(), data, PopContract.Users.buildUserUri(mCurrentUserId));
				break;
			case ProjectQuery._id:
				// Only client_id is projected, so the count is simply the number of rows.
				mProjectsCount.setText(Integer.toString(data.getCount()));
				DatabaseUtils.registerCursorNotification(getActivity(), data, PopContract.Projects.CONTENT_URI);
				break;
			case MockupQuery._id:
				mMockupsCount.setText(Integer.toString(data.getCount()));
				DatabaseUtils.registerCursorNotification(getActivity(), data, PopContract.Mockups.RAW_URI);
				break;
			case CommentQuery._id:
				mCommentsCount.setText(Integer.toString(data.getCount()));
				DatabaseUtils.registerCursorNotification(getActivity(), data, PopContract.Comments.RAW_URI);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
		
	/**
	 * User query parameters.
	 */
	private interface UserQuery {
		/**
		 * The order here must match the index constants below; adding a column means updating
		 * both.
		 */
		String[] projection = {
				"name",
				"email",
				"description",
				"is_verified",
				"avatar",
				"plan",
				"membership_due"
		};
		/**
		 * This is the loader id, separate from the column indices that follow.
		 */
		int _id = 0;
		int NAME = 0;
		int EMAIL = 1;
		int DESCRIPTION = 2;
        int IS_VERIFIED = 3;
		int AVATAR = 4;
		int PLAN = 5;
		int MEMBERSHIP_DUE = 6;
	}
	
	/**
	 * Project query parameters.
	 */
	private interface ProjectQuery {
		String[] projection = {
				"client_id"
		};
		int _id = 1;
	}
	
	private interface MockupQuery {
		String[] projection = {
				"client_id"
		};
		int _id = 2;

	}
	
	private interface CommentQuery {
		String[] projection = {
				"client_id"
		};
		int _id = 3;
	}
	
	@Override
	public void onBackPressed() {
		// Back presses close this fragment through onCloseFragment under this TAG.
		onCloseFragment(TAG);
	}

    /**
     * Receives the email as its only parameter and keeps it in a field so onPostExecute can name
     * it in the dialog. The dialog is shown whatever the boolean result is.
     */
    public class VerifyEmailTask extends AsyncTask<String, Void, Boolean> {

        private String mEmail;

        @Override
        protected Boolean doInBackground(String... params) {
            mEmail = params[0];
            return UsersHandler.verifyEmail(getActivity(), mEmail);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips the dialog if the activity is gone or finishing, since building it needs a
            // live activity.
            if (getActivity() != null && !getActivity().isFinishing()) {

                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.positiveText(R.string.CONTINUE);
                builder.customView(R.layout.dialog_fragment_check_inbox, false);
                MaterialDialog dialog = builder.build();
                TextView tv = (TextView)dialog.getCustomView().findViewById(R.id.email_sent);
                tv.setText(getResources().getString(R.string.email_sent, mEmail));
                dialog.show();

            } else {
                Log.d(ProfileFragment.TAG, "activity already closed");
            }
        }
    }
}
