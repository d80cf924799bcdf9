/*
 * Shows the sharing options and the public/private switch for one project, identified by its
 * client id. The client id and state come from getInstance's arguments on first creation and from
 * saved state after that. onCreate turns the client id into the project's preview link and then
 * finds installed Facebook and Twitter share targets; onCreateView hides the buttons for apps it
 * did not find. Loader 1 reads the project's is_public and is_editable columns and calls
 * updateView to set the toggles, the hint and the share panel. A toggle click writes privacy to
 * the database (1 for public, 2 for private), animates the panel and hint, and recolors the
 * toggles.
 */
package com.obtato.pop.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obtato.pop.R;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.ViewUtils;

import java.util.List;

/**
 * Share project functions.
 */
public class ShareProjectFragment extends FragmentBase
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
                   LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ShareProjectFragment.class.getSimpleName();

    private static final String DATA_PROJECT_CLIENT_ID = "project_client_id";
    private static final String DATA_STATE = "project_state";

    /**
     * Replaced in onCreate by the project's preview link before any share intent is built.
     */
    private String mSharedLink = ApiConfig.WEB_URL;

    private TextView mToggleEnable;
    private TextView mToggleDisable;
    private String mProjectClientId;
    /**
     * Both flags keep these defaults until the loader returns a project row.
     */
    private boolean mIsPublic = true;
    private boolean mIsEditable = true;
    /**
     * Only the value 1 wires the privacy toggles to onClick; it is kept across recreation.
     */
    private int mState;
    private ViewGroup mContainerShare;
    private Animation mSlideInLeft;
    private Animation mSlideInRight;
    private Animation mSlideOutLeft;
    private Animation mSlideOutRight;
    private View     mPrivacyHint;
    /**
     * Stays null when no matching app is installed; a null intent hides the button.
     */
    private Intent   mFacebookIntent;
    private Intent   mTwitterIntent;

    private String getProjectShareLink(String projectServerId) {
        // For example, server id "abc" gives WEB_URL + "projects/abc/preview".
        return ApiConfig.WEB_URL + "projects/"+projectServerId+"/preview";
    }

    /**
     * Make a instance.
     */
    public static ShareProjectFragment getInstance(String projectClientId, int state) {
        // Arguments keep the id and state across system recreation; onSaveInstanceState writes the
        // same keys.
        ShareProjectFragment r = new ShareProjectFragment();
        Bundle b = new Bundle();
        b.putString(ShareProjectFragment.DATA_PROJECT_CLIENT_ID, projectClientId);
        b.putInt(ShareProjectFragment.DATA_STATE, state);
        r.setArguments(b);

        return r;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            mProjectClientId = getArguments().getString(DATA_PROJECT_CLIENT_ID);
            mState = getArguments().getInt(DATA_STATE);
        } else {
            mProjectClientId = savedInstanceState.getString(DATA_PROJECT_CLIENT_ID);
            mState = savedInstanceState.getInt(DATA_STATE);
        }

        // The link is built before checkAppInstalled because the Facebook and Twitter intents copy
        // mSharedLink when they are created; the other order would embed the default link.
        mSharedLink = getProjectShareLink(DatabaseUtils.getProjectServerIdFromClientId(getActivity(),mProjectClientId));
        // Must finish before onCreateView, which reads the two intents to decide which buttons to
        // show.
        checkAppInstalled();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DATA_PROJECT_CLIENT_ID, mProjectClientId);
        outState.putInt(DATA_STATE, mState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_share_project, container, false);

        mToggleEnable = (TextView)root.findViewById(R.id.toggle_enable);
        mToggleDisable = (TextView)root.findViewById(R.id.toggle_disable);
        ViewUtils.setTextViewRobotoMedium(getActivity(), mToggleEnable);
        ViewUtils.setTextViewRobotoMedium(getActivity(), mToggleDisable);
        // Privacy can only be toggled once the project is synced
        if (mState != 1) {
            mToggleEnable.setEnabled(false);
            mToggleEnable.setClickable(false);
            mToggleDisable.setEnabled(false);
            mToggleDisable.setClickable(false);
        } else {
            // Only in this branch do toggle taps reach the toggle_enable and toggle_disable cases
            // of onClick.
            mToggleEnable.setOnClickListener(this);
            mToggleDisable.setOnClickListener(this);
        }

        mContainerShare = (ViewGroup) root.findViewById(R.id.container_share_link);
        mSlideInLeft = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_in_left_full);
        mSlideOutLeft = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_out_left_full);
        mSlideInRight= AnimationUtils.loadAnimation(getActivity(),R.anim.slide_in_right_full);
        mSlideOutRight = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_out_right_full);

        mPrivacyHint = root.findViewById(R.id.privacy_hint);

        root.findViewById(R.id.copy_link).setOnClickListener(this);
        root.findViewById(R.id.email).setOnClickListener(this);
        if (mFacebookIntent != null) {
            root.findViewById(R.id.facebook).setOnClickListener(this);
        } else {
            // GONE removes the button and its space from the layout.
            root.findViewById(R.id.facebook).setVisibility(View.GONE);
        }
        if (mTwitterIntent != null) {
            root.findViewById(R.id.twitter).setOnClickListener(this);
        } else {
            root.findViewById(R.id.twitter).setVisibility(View.GONE);
        }
        root.findViewById(R.id.sms).setOnClickListener(this);

        // Id 1 matches the only case in onCreateLoader and onLoadFinished.
        getLoaderManager().initLoader(1, null, this);

        return root;
    }

    private void updateView() {
        // Enabled state follows is_editable; when mState is not 1 the toggles still have no click
        // listener.
        if (mIsEditable) {
            mToggleEnable.setEnabled(true);
            mToggleDisable.setEnabled(true);
        } else {
            mToggleEnable.setEnabled(false);
            mToggleDisable.setEnabled(false);
        }
        // INVISIBLE rather than GONE keeps both views' space, so the slide animations in onClick
        // move within a fixed layout.
        if (mIsPublic) {
            mPrivacyHint.setVisibility(View.INVISIBLE);
            mContainerShare.setVisibility(View.VISIBLE);
        } else {
            mPrivacyHint.setVisibility(View.VISIBLE);
            mContainerShare.setVisibility(View.INVISIBLE);
        }

        updateToggleColor(mIsPublic);
    }

    private void updateToggleColor(boolean isEnable) {
        // true highlights the "enable" toggle in the main color and dims the other one; false does
        // the reverse.
        if (isEnable) {
            mToggleEnable.setTextColor(getResources().getColor(R.color.main_color));
            mToggleDisable.setTextColor(getResources().getColor(R.color.gray_half_transparent));
        } else {
            mToggleEnable.setTextColor(getResources().getColor(R.color.gray_half_transparent));
            mToggleDisable.setTextColor(getResources().getColor(R.color.main_color));
        }
    }

    private void checkAppInstalled() {
        // Plain text share intent, used to find installed share targets.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT,mSharedLink);

        // Lists every activity that accepts plain-text ACTION_SEND; package names are lower-cased
        // and matched by substring. If a package has several matching activities, the last one
        // found sets the intent.
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(i, 0);

        for (ResolveInfo info : list) {
            if (info.activityInfo.packageName.toLowerCase().contains("com.facebook.katana")) {
                mFacebookIntent = new Intent(android.content.Intent.ACTION_SEND);
                mFacebookIntent.setType("text/plain");
                mFacebookIntent.putExtra(Intent.EXTRA_TEXT, mSharedLink);
                mFacebookIntent.setPackage(info.activityInfo.packageName);
            } else if (info.activityInfo.packageName.toLowerCase().contains("com.twitter.android")) {
                mTwitterIntent = new Intent(android.content.Intent.ACTION_SEND);
                mTwitterIntent.setType("text/plain");
                // The Twitter text puts the share message before the link; Facebook gets the bare
                // link.
                mTwitterIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.SHARE_PROJECT_TEXT)+" "+ mSharedLink);
                mTwitterIntent.setPackage(info.activityInfo.packageName);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes through the base class helper, passing this fragment's tag.
        onCloseFragment(TAG);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    }


    private void shareToFacebook() {
        if (mFacebookIntent != null)
          startActivity(mFacebookIntent);
    }

    private void shareToTwitter() {
        if (mTwitterIntent != null)
          startActivity(mTwitterIntent);
    }

    private void shareToSms() {
        // Telephony.Sms.getDefaultSmsPackage exists from API 19 on.
        if (Build.VERSION.SDK_INT >= 19) {  // At least KitKat
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, mSharedLink);

            // With no default SMS app the package stays unset, so any plain-text ACTION_SEND
            // handler can receive the link.
            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
            startActivity(sendIntent);
        } else { // Older versions: open the sms: scheme with a body extra.
            // Before API 19 the sms: scheme opens the messaging app, and "sms_body" prefills the
            // text.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", mSharedLink);
            startActivity(sendIntent);
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.email:

                String userName = DatabaseUtils.getCurrentUserName(getActivity());
                String projectName = DatabaseUtils.getProjectName(getActivity(),mProjectClientId);

                // The mailto URI has an empty address, so the user enters the recipient; SENDTO
                // restricts the chooser to email apps.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto","", null));
                emailIntent.putExtra(Intent.EXTRA_TEXT,
                        Html.fromHtml(getResources().getString(R.string.SHARE_EMAIL_TEXT,
                                userName,projectName,mSharedLink,mSharedLink)));
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.SHARE_EMAIL_TITLE,userName,projectName));
                startActivity(Intent.createChooser(emailIntent, "Send email"));
                break;

            case R.id.toggle_enable:
                // Each view is animated only when its visibility actually changes, so a repeated
                // tap on the active toggle does not replay the slide.
                if (mContainerShare.getVisibility() == View.INVISIBLE) {
                    mContainerShare.setVisibility(View.VISIBLE);
                    mContainerShare.startAnimation(mSlideInLeft);
                }
                if (mPrivacyHint.getVisibility() == View.VISIBLE) {
                    mPrivacyHint.setVisibility(View.INVISIBLE);
                    mPrivacyHint.startAnimation(mSlideOutRight);
                }

                // Writes 1 as the project's privacy value; toggle_disable writes 2.
                DatabaseUtils.updateProject(getActivity(), mProjectClientId, null, null, null,
                        1);
                updateToggleColor(true);
                break;
            case R.id.toggle_disable:
                if (mContainerShare.getVisibility() == View.VISIBLE) {
                    mContainerShare.setVisibility(View.INVISIBLE);
                    mContainerShare.startAnimation(mSlideOutLeft);
                }
                if (mPrivacyHint.getVisibility() == View.INVISIBLE) {
                    mPrivacyHint.setVisibility(View.VISIBLE);
                    mPrivacyHint.startAnimation(mSlideInRight);
                }
                // Stores the private value, 2, for this project.
                DatabaseUtils.updateProject(getActivity(), mProjectClientId, null, null, null,
                        2);
                updateToggleColor(false);
                break;
            case R.id.copy_link: {
                ClipboardManager clipboard = (ClipboardManager)
                        getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip holds only the preview link, under the label "label".
                ClipData clip = ClipData.newPlainText("label", mSharedLink);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(),R.string.link_copied,Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.facebook:
                shareToFacebook();
                break;
            case R.id.twitter:
                shareToTwitter();
                break;
            case R.id.sms:
                shareToSms();
                break;
        }
    }

    interface PrivacyQuery {
        /**
         * IS_PUBLIC and IS_EDITABLE are column indexes into this projection, so they must follow
         * its order.
         */
        static final String[] projection = {
                "is_public",
                "is_editable",
        };
        static final int _id = 1;
        static final int IS_PUBLIC = 0;
        static final int IS_EDITABLE = 1;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = null;
        switch (id) {
            case 1:
                // Queries only this project's row, by the URI built from the client id; any other
                // id returns null.
                cl = new CursorLoader(getActivity(), PopContract.Projects.buildProjectUri(mProjectClientId),
                        PrivacyQuery.projection, null, null, null);
                break;
        }
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
                // The flags are read only when the project row exists; otherwise the current
                // values are kept. Both flags are true only when the column holds the string "true", so
                // null or any other value counts as false.
                if (data.moveToFirst()) {
                    mIsPublic = "true".equals(data.getString(PrivacyQuery.IS_PUBLIC));
                    mIsEditable = "true".equals(data.getString(PrivacyQuery.IS_EDITABLE));
                }

                // Registers the cursor for change notifications on the same project URI the loader
                // queried.
                DatabaseUtils.registerCursorNotification(getActivity(),data,
                        PopContract.Projects.buildProjectUri(mProjectClientId));
                updateView();
                break;
        }
    }

    /**
     * The fragment keeps no reference to the cursor, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
