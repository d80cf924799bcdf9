/*
 * Shows the home screen's settings tab: the account header, three preference switches, feedback
 * and share links, cache clearing and sign-out. onCreateView inflates the layout and keeps the
 * views that change later. It syncs each switch from AppPreferences and routes every clickable
 * view to the single onClick handler. Each switch click reads the stored preference, writes its
 * opposite and then re-reads it into the switch, so the switch shows what was stored. Account
 * state comes from the host HomeActivity when the view is created and again through onUserUpdate,
 * which re-runs the same header update.
 */
package com.dorvoto.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.db.entities.User;
import com.dorvoto.toolbox.AppPreferences;
import com.dorvoto.toolbox.ImageUrlUtil;
import com.dorvoto.toolbox.SocialUtil;
import com.dorvoto.ui.dialogs.DialogFragmentAlert;
import com.dorvoto.ui.widgets.WordCapTextView;

public class HomeSettingsFragment extends HomeActivity.HomeFragment
        implements View.OnClickListener {

    /**
     * View references are assigned in onCreateView and read by updateSignedIn and the toggle
     * helpers, so those helpers must only run after the view has been created.
     */
    private ImageView avatarImage;
    private TextView userEmail;
    private WordCapTextView userName;
    private View signedOutHeader;
    private View signedInHeader;
    private View signOutWrapper;

    /**
     * Each switch's checked state mirrors one AppPreferences value, and onClick rewrites it after
     * every change to that value.
     */
    private Switch customCamera;
    private Switch immersiveMode;
    private Switch optimizeImgs;

    /**
     * The update helpers take their value from the stored preference, not from the Switch, so the
     * switch always ends up showing the persisted setting after a click.
     */
    private void updateCameraToggle() {
        customCamera.setChecked(AppPreferences.useDeviceCamera(getActivity()));
    }

    private void updateImmersiveToggle() {
        immersiveMode.setChecked(AppPreferences.immersivePlayback(getActivity()));
    }

    private void updateOptimizeToggle() {
        optimizeImgs.setChecked(AppPreferences.optimizeImageSizes(getActivity()));
    }

    /**
     * Avatar, name and email are filled only when a user is given; with null, the previous texts
     * stay while the headers are still switched. Header visibility follows
     * activity.hasSignedInAccount(), not whether user is null.
     */
    private void updateSignedIn(User user) {
        HomeActivity activity = getHomeActivity();
        if (user != null) {
            String avatar = ImageUrlUtil.getAvatarImage(user);

            ImageService.loadAvatar(getContext(), avatarImage, avatar);

            userName.setText(user.username);
            userEmail.setText(user.email);
        }

        // Exactly one of the two headers is visible at a time, and the sign-out row appears
        // together with the signed-in header.
        signedOutHeader.setVisibility(!activity.hasSignedInAccount() ? View.VISIBLE : View.GONE);
        signedInHeader.setVisibility(activity.hasSignedInAccount() ? View.VISIBLE : View.GONE);
        signOutWrapper.setVisibility(!activity.hasSignedInAccount() ? View.GONE : View.VISIBLE);
    }

    public int getTitleResId() {
        return R.string.home_title_settings;
    }

    /**
     * Dispatches on the clicked view's id, and ids not listed do nothing. Sign-in and sign-up both
     * start from the host activity for a result with the same request code 5009, so the host gets
     * either result under one code.
     */
    public void onClick(View v) {
        HomeActivity activity = (HomeActivity) getActivity();
        switch (v.getId()) {

            case R.id.settings_sign_in:
                activity.startActivityForResult(
                        new Intent(activity, SignInEmailActivity.class),
                        5009);
                break;

            case R.id.settings_sign_up:
                activity.startActivityForResult(
                        new Intent(activity, SignUpActivity.class),
                        5009);
                break;

            case R.id.videoTutorial:
                Intent wistiaact = new Intent(activity,WistiaVideoActivity.class);
                // The tutorial video id comes from a string resource and reaches
                // WistiaVideoActivity under the "wistia-video-id" extra.
                wistiaact.putExtra("wistia-video-id", getString(R.string.wistia_tutorial_video));
                activity.startActivity(wistiaact);
                break;

            case R.id.emailUs:
                SocialUtil.emailMarvelFeedback(activity);
                break;

            case R.id.tweetUs:

                SocialUtil.tweetMarvelFeedback(activity);
                break;

            case R.id.reviewApp:
                SocialUtil.reviewMarvel(activity);
                break;

            case R.id.share:
                SocialUtil.shareMarvel(activity);
                break;

            case R.id.settings_immersive_mode:
                // Inverts the stored value, not the Switch's own toggled state, then refreshes the
                // switch from storage.
                boolean enabled = AppPreferences.immersivePlayback(getActivity());
                AppPreferences.setImmersivePlayback(getActivity(), !enabled);
                updateImmersiveToggle();
                break;

            case R.id.settings_optimize_images:
                // Turning optimization off also shows an alert dialog about it, while turning it
                // on is silent; in both cases the switch is then refreshed from the new stored
                // value.
                if (AppPreferences.optimizeImageSizes(getActivity())) {
                    AppPreferences.setOptimizeImageSizes(getActivity(), false);
                    DialogFragmentAlert dialog = new DialogFragmentAlert();
                    dialog.setTitle(R.string.settings_dialog_no_optimize_title);
                    dialog.setMessage(R.string.settings_dialog_no_optimize_message);
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                } else {
                    AppPreferences.setOptimizeImageSizes(getActivity(), true);
                }
                updateOptimizeToggle();
                break;

            case R.id.settings_device_camera:
                boolean useCamera = AppPreferences.useDeviceCamera(getActivity());
                AppPreferences.setUseDeviceCamera(getActivity(), !useCamera);
                updateCameraToggle();
                break;

            case R.id.settings_clear_cache:
                // The memory cache is cleared at once on the UI thread. The disk cache is cleared
                // on a plain background thread because that call blocks, and a toast is posted
                // back to the UI thread when it finishes.
                ImageService.clearMemCache(getActivity());
                final HomeActivity host = activity;
                Thread t = new Thread() {
                    public void run() {
                        ImageService.clearDiskCacheBlocking(host);
                        // The activity is captured on the UI thread, so the fragment may detach
                        // before the disk clear ends without affecting this callback.
                        host.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(host.getApplicationContext(), R.string.settings_toast_cache_cleared, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                };
                t.start();
                break;

            case R.id.settings_sign_out:
                activity.startSignOut();
                break;
        }
    }

    /**
     * Each switch gets this fragment as its click listener and is synced from storage before the
     * account header is filled from the host's current user.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        HomeActivity activity = getHomeActivity();

        signedInHeader = v.findViewById(R.id.signedin_header);
        signedOutHeader = v.findViewById(R.id.signedout_header);
        signOutWrapper = v.findViewById(R.id.settings_sign_out_wrapper);
        optimizeImgs = (Switch) v.findViewById(R.id.settings_optimize_images);
        optimizeImgs.setOnClickListener(this);
        updateOptimizeToggle();

        immersiveMode = (Switch) v.findViewById(R.id.settings_immersive_mode);
        immersiveMode.setOnClickListener(this);
        updateImmersiveToggle();

        customCamera = (Switch) v.findViewById(R.id.settings_device_camera);
        customCamera.setOnClickListener(this);
        updateCameraToggle();

        avatarImage = (ImageView) v.findViewById(R.id.avatar_image);
        userEmail = (TextView) v.findViewById(R.id.settings_label_email);
        userName = (WordCapTextView) v.findViewById(R.id.settings_label_username);
        userName.setAutoCapWords(true);

        v.findViewById(R.id.emailUs).setOnClickListener(this);
        v.findViewById(R.id.tweetUs).setOnClickListener(this);
        v.findViewById(R.id.share).setOnClickListener(this);
        v.findViewById(R.id.videoTutorial).setOnClickListener(this);
        v.findViewById(R.id.reviewApp).setOnClickListener(this);
        v.findViewById(R.id.settings_sign_out).setOnClickListener(this);
        v.findViewById(R.id.settings_sign_in).setOnClickListener(this);
        v.findViewById(R.id.settings_sign_up).setOnClickListener(this);
        v.findViewById(R.id.settings_clear_cache).setOnClickListener(this);

        // Fills the header from the user the host holds at this moment; later changes arrive
        // through onUserUpdate.
        updateSignedIn(activity.getCurrentUser());

        return v;
    }

    /**
     * After the base class handles the new user, the header and its visibility are refreshed with
     * the same user.
     */
    @Override
    public void onUserUpdate(User user) {
        super.onUserUpdate(user);
        updateSignedIn(user);
    }
}
