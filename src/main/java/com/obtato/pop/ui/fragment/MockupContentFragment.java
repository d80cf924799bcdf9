/*
 * Shows one project's mockups as swipeable pages and manages the editing tools around the page on
 * screen. onCreate reads the project id and start page from the arguments or from saved state,
 * then registers for bus events. onCreateView builds the pager, the transition menu and a floating
 * popup bar, then starts the project loader. When the project row arrives, the mockups loader is
 * restarted, sorted by the project's stored order, and the adapter and pager are updated from its
 * cursor. Bus events from the current page drive element focus, the transition menu and link
 * selection, and an action mode plus a paste operation carry copied links between pages.
 */
package com.obtato.pop.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.FlurryEvents;
import com.obtato.pop.R;
import com.obtato.pop.event.HotspotEvent;
import com.obtato.pop.event.HotspotFocusChange;
import com.obtato.pop.event.SocketIOEvent;
import com.obtato.pop.popapp.data.ElementData;
import com.obtato.pop.popapp.data.MockupTransition;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.tasks.CopyElementsTask;
import com.obtato.pop.ui.DialogFragment.GestureDialogFragment;
import com.obtato.pop.ui.DialogFragment.MockupInfoDialogFragment;
import com.obtato.pop.ui.EntryActivity;
import com.obtato.pop.ui.HelpActivity;
import com.obtato.pop.ui.widget.PopViewPager;
import com.obtato.pop.util.CheckUtils;
import com.obtato.pop.util.CopyElementManager;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;
import com.obtato.pop.util.SyncUtils;
import com.obtato.pop.util.ViewUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * One object answers both loaders, and the callbacks tell them apart by loader id
 * (ProjectQuery._TOKEN or MockupsQuery._TOKEN).
 */
@SuppressWarnings("ResourceType")
public class MockupContentFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static String TAG = MockupContentFragment.class.getSimpleName();

    /**
     * The same two keys are written into the creation arguments and into the saved state, so
     * onCreate can read either bundle the same way.
     */
    private final static String DATA_PROJECT_CLIENT_ID = "data_project_client_id";
    private final static String DATA_MOCKUP_CLICK_INDEX = "data_mockup_click_index";
    private String mProjectClientId;
    /**
     * Floating bar with the preview, info and more buttons. It is hidden while an element is
     * focused, while the action mode runs, before comments open, and on destroy, and
     * showFloatingActions brings it back.
     */
    private PopupWindow mBottomActionBar;
    /**
     * Set only between onCreateActionMode and onDestroyActionMode, so onBackPressed uses it to
     * finish the mode before anything else.
     */
    private ActionMode mActionMode;
    /**
     * Stays null if building the custom action view fails, and onEvent(HotspotEvent) checks for
     * that before setting the title.
     */
    private TextView mActionModeTitle = null;

    /**
     * Index of the page to show. It comes from the arguments or saved state, and setPrimaryItem
     * updates it only once mInitFinish is true, so a page change caused by the first data refresh
     * cannot replace the requested index before onLoadFinished passes it to setCurrentItem.
     */
    private int mCurrentMockup = -1;
    /**
     * Shared instance that holds the copy mode and the ids of the selected elements, and both the
     * action mode and the paste operation read and change it.
     */
    private CopyElementManager mCopyElementManager;
    private MockupAdapter mAdapter;
    /**
     * Copy item of the action mode menu, enabled or disabled by the selection count in
     * onEvent(HotspotEvent).
     */
    private MenuItem mCopyLink;
    Menu mMenu;
    /**
     * True while focus events 1 or 3 are in effect, and showFloatingActions refuses to show the
     * bar while it is set.
     */
    private boolean mElementFocusing = false;
    /**
     * Project row from the project loader, which onCreateLoader must read before it can build the
     * mockups query's sort order.
     */
    private Cursor mProjectCursor;

    private PopViewPager mPager;
    // menu view
    private View mMockupTransitions;
    /**
     * Each transition has a normal view and a pressed view, and setupTransitionView swaps them so
     * the pressed view shows the chosen transition.
     */
    private TextView mNoneNormal, mFadeNormal, mPushNormal, mBackNormal, mRiseNormal, mDismissNormal;
    private TextView mNonePress, mFadePress, mPushPress, mBackPress, mRisePress, mDismissPress;

    /**
     * Shown instead of the transition menu when the focused element has auto_link_back set.
     */
    private View mLinkBackHint;

    /**
     * The fade pair animates the normal/pressed swap of the transition views, and the slide pair
     * moves the hint and the transition menu in and out.
     */
    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;
    private Animation mSlideInAnimation;
    private Animation mSlideOutAnimation;

    /**
     * Implemented by the host activity and captured in onAttach, so the fragment can hand
     * page-level operations to it.
     */
    public interface MockupContentAction {
        void onReplaceMockupByCamera(String mockupId);

        void onReplaceMockupByImport(String mockupId);

        void onCopyMockup(String mockupId);

        void onViewComment(int page, String mockupId);

        void onPreview(String mockupId);
    }

    private MockupContentAction mAction;

    /**
     * Project state from CheckUtils, read once in onCreate. setupBottomActionView and the right
     * button compare it with 1, 2 and 3.
     */
    private int mState;
    private boolean mInitFinish = false;
    /**
     * Screen y of the floating bar. It stays -1 until showFloatingActions first computes it, and
     * is then reused.
     */
    private int mPopupY = -1;

    /**
     * Loader for the project row. Column MOCKUPS (index 0) holds the stored mockup order that the
     * mockups query turns into its sort order.
     */
    private interface ProjectQuery {
        int _TOKEN = 2;

        String[] PROJECTION = {
                "mockups_client_id"
        };

        int MOCKUPS = 0;
    }

    /**
     * Column constants are indices into PROJECTION: _id 0, server_id 1, client_id 2, title 3. The
     * selection keeps only rows whose mockups_need_destroy equals "0".
     */
    private interface MockupsQuery {
        int CLIENT_ID = 2;
        int ID = 0;
        int SERVER_ID = 1;
        int TITLE = 3;

        int _TOKEN = 1;

        String[] PROJECTION = {
                "_id",
                "server_id",
                "client_id",
                "title",
        };

        String SELECTION = "mockups_need_destroy=?";

        String[] SELECTION_ARGS = {
                "0"
        };
    }

    /**
     * Stores the project id and the tapped page index as arguments, and onCreate reads them when
     * there is no saved state.
     */
    public static MockupContentFragment newContentFromProjectId(String projectClientId, int pos, boolean editMockup) {
        MockupContentFragment fragment = new MockupContentFragment();
        Bundle data = new Bundle();
        data.putString(DATA_PROJECT_CLIENT_ID, projectClientId);
        data.putInt(DATA_MOCKUP_CLICK_INDEX, pos);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity does not implement the interface, the cast fails, only a log line is
        // written and mAction stays null.
        try {
            mAction = (MockupContentAction)activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "activity must implement mockup content action");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init animations
        mFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        // Fades are shortened to 200 ms, while the slide animations keep the timing from their
        // resources.
        mFadeInAnimation.setDuration(200);
        mFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        mFadeOutAnimation.setDuration(200);
        mSlideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
        mSlideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);

        View view = inflater.inflate(R.layout.fragment_mockup_content, container, false);
        mPager = (PopViewPager)view.findViewById(R.id.pager);
        // mProjectClientId is already set because onCreate runs before onCreateView, and the
        // adapter keeps its own copy.
        mAdapter = new MockupAdapter(getChildFragmentManager(), mProjectClientId);
        mPager.setAdapter(mAdapter);

        mLinkBackHint = view.findViewById(R.id.link_back_hint);

        mMockupTransitions = view.findViewById(R.id.container_transitions);
        // Hidden until a focus event with focus 1 brings it in.
        mMockupTransitions.setVisibility(View.GONE);

        // set transition menu listener
        mNoneNormal = (TextView)mMockupTransitions.findViewById(R.id.transition_none);
        // Both views of a pair share one listener, which maps the view id to a transition.
        mNoneNormal.setOnClickListener(mTransitionClickActions);
        mNonePress = (TextView)mMockupTransitions.findViewById(R.id.transition_none_press);
        mNonePress.setOnClickListener(mTransitionClickActions);
        mFadeNormal = (TextView)mMockupTransitions.findViewById(R.id.transition_fade);
        mFadeNormal.setOnClickListener(mTransitionClickActions);
        mFadePress = (TextView)mMockupTransitions.findViewById(R.id.transition_fade_press);
        mFadePress.setOnClickListener(mTransitionClickActions);
        mPushNormal = (TextView)mMockupTransitions.findViewById(R.id.transition_push);
        mPushNormal.setOnClickListener(mTransitionClickActions);
        mPushPress = (TextView)mMockupTransitions.findViewById(R.id.transition_push_press);
        mPushPress.setOnClickListener(mTransitionClickActions);
        mBackNormal = (TextView)mMockupTransitions.findViewById(R.id.transition_back);
        mBackNormal.setOnClickListener(mTransitionClickActions);
        mBackPress = (TextView)mMockupTransitions.findViewById(R.id.transition_back_press);
        mBackPress.setOnClickListener(mTransitionClickActions);
        mRiseNormal = (TextView)mMockupTransitions.findViewById(R.id.transition_rise);
        mRiseNormal.setOnClickListener(mTransitionClickActions);
        mRisePress = (TextView)mMockupTransitions.findViewById(R.id.transition_rise_press);
        mRisePress.setOnClickListener(mTransitionClickActions);
        mDismissNormal = (TextView)mMockupTransitions.findViewById(R.id.transition_dismiss);
        mDismissNormal.setOnClickListener(mTransitionClickActions);
        mDismissPress = (TextView)mMockupTransitions.findViewById(R.id.transition_dismiss_press);
        mDismissPress.setOnClickListener(mTransitionClickActions);

        // bottom action bar
        View root = inflater.inflate(R.layout.action_bar_floating, null);
        // Creates the PopupWindow
        mBottomActionBar = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomActionBar.setAnimationStyle(R.style.PopupActionBar);

        // Depends on mState, which onCreate has already set.
        setupBottomActionView(root);

        // 2 is ProjectQuery._TOKEN. The mockups loader is started only after this loader delivers,
        // because its sort order comes from the project row.
        getLoaderManager().initLoader(2, null, this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the arguments give the start page, with -1 if it is missing. On
        // recreation the page saved by onSaveInstanceState wins.
        if (savedInstanceState == null) {
            mProjectClientId = getArguments().getString(DATA_PROJECT_CLIENT_ID);
            mCurrentMockup = getArguments().getInt(DATA_MOCKUP_CLICK_INDEX, -1);
        } else {
            mProjectClientId = savedInstanceState.getString(DATA_PROJECT_CLIENT_ID);
            mCurrentMockup = savedInstanceState.getInt(DATA_MOCKUP_CLICK_INDEX);
        }
        mState = CheckUtils.getState(getActivity(), mProjectClientId);

        mCopyElementManager = CopyElementManager.getInstance();
        setHasOptionsMenu(true);
        // Registration makes the four onEvent methods receive bus events until onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DATA_PROJECT_CLIENT_ID, mProjectClientId);
        // Saves the page actually on screen rather than mCurrentMockup, so recreation returns to
        // where the user was.
        outState.putInt(DATA_MOCKUP_CLICK_INDEX, mPager.getCurrentItem());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Log.d(TAG, "onDestroy");
        SyncUtils.defaultSync(getActivity());

        if (mBottomActionBar.isShowing()) {
            mBottomActionBar.dismiss();
        }

        mCopyElementManager = null;
        // Removes the observer that onLoadFinished registered for the project row.
        DatabaseUtils.unregisterObserver(getActivity(), mObserver);
    }

    private void setupBottomActionView(View root) {
        ImageView leftButton = (ImageView) root.findViewById(R.id.left_button);
        ImageView centerButton = (ImageView) root.findViewById(R.id.center_button);
        ImageView rightButton = (ImageView) root.findViewById(R.id.right_button);
        ImageView leftDivider = (ImageView) root.findViewById(R.id.left_divider);

        leftButton.setOnClickListener(mMockupAction);
        centerButton.setOnClickListener(mMockupAction);
        rightButton.setOnClickListener(mMockupAction);

        leftButton.setImageResource(R.drawable.button_preview);
        centerButton.setImageResource(R.drawable.ic_info_floating);
        rightButton.setImageResource(R.drawable.ic_more_color_horizontal);

        // adjust the buttons by the project state
        if (mState == 1) {
            // do nothing
        } else if (mState == 3) {
            centerButton.setVisibility(View.GONE);
            leftDivider.setVisibility(View.GONE);
            rightButton.setImageResource(R.drawable.ic_info);
        }
        else if (mState == 2) {
            rightButton.setEnabled(false);
        }
    }

    public int getCurrentPage() {
        return mPager.getCurrentItem();
    }

    /**
     * Requires a primary page, since it reads the id straight from it.
     */
    public String getCurrentMockupId() {
        return mAdapter.getPrimaryItem().getMockupClientId();
    }

    /**
     * Returns null when the adapter has no primary page yet.
     */
    public ElementData getCurrentElement() {
        return mAdapter.getPrimaryItem() == null ? null : mAdapter.getPrimaryItem().getFocusElement();
    }

    private boolean isCurrentMockupHaveLink() {
        return mAdapter.getPrimaryItem() == null ? false : mAdapter.getPrimaryItem().hasLink();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        // Clears earlier items so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.fragment_mockup_content_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_fragment_mockup_detail_comment:
                String id = PreferenceUtils.getStringSharePreference(getActivity(), "com.obtato.pop.pref.CURRENT_USER_ID");
                // A trial user gets a login prompt instead of the comment view.
                if ("trial-user".equals(id)) {
                    showRequireLoginDialog();
                } else {
                    if (mAction != null && mAdapter.getPrimaryItem() != null) {
                        // The bar is dismissed so it does not float over the comment screen.
                        if (mBottomActionBar.isShowing()) {
                            mBottomActionBar.dismiss();
                        }
                        mAction.onViewComment(mPager.getCurrentItem(), getCurrentMockupId());
                    }
                }
                break;
            case R.id.menu_fragment_mockup_detail_help:
                startActivity(HelpActivity.newIntent(getActivity(), MockupContentFragment.class));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void showRequireLoginDialog() {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.comment_require_login)
                .positiveText(R.string.LOGIN)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Intent it = new Intent(getActivity(), EntryActivity.class);
                        it.putExtra("data.go_entry", true);
                        startActivity(it);
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        if (mActionMode != null) {
            mActionMode.finish();
        } else if (mAdapter.getPrimaryItem() != null) {
            mAdapter.getPrimaryItem().onBackPressed();
        } else {
            onCloseFragment(TAG);
        }
    }

    /**
     * Click handler for the three floating bar buttons set up in setupBottomActionView.
     */
    private View.OnClickListener mMockupAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_button:
                    FlurryEvents.logEvent(FlurryEvents.ACTION_PREVIEW,
                            "FROM",
                            "view_mockup_detail");
                    mAction.onPreview(getCurrentMockupId());
                    break;

                case R.id.center_button:
                    MockupInfoDialogFragment fragment = MockupInfoDialogFragment.getInstance(getCurrentMockupId());
                    ViewUtils.showDialogFragment(getChildFragmentManager(), fragment, MockupInfoDialogFragment.class.getSimpleName(), true);
                    break;

                case R.id.right_button:
                    // State 3 turns the right button into a second info button, matching its icon
                    // set in setupBottomActionView.
                    if(mState == 3){
                        fragment = MockupInfoDialogFragment.getInstance(getCurrentMockupId());
                        ViewUtils.showDialogFragment(getChildFragmentManager(), fragment, MockupInfoDialogFragment.class.getSimpleName(), true);
                    } else {
                        showMockupActions();
                    }
                    break;
            }
        }

    };

    /**
     * Drives link selection. Creating the mode overlays a custom title bar. Each prepare clears
     * the selection and sets copy mode 1, and the copy action switches to mode 2 and finishes with
     * mPasting set, so destroy keeps the selection for pasting. Any other exit clears it and
     * returns to mode 0.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        private ViewGroup abContext;
        private ViewGroup mCustomActionView;
        private boolean mPasting = false;
        private Animation mAnimationIn;
        private Animation mAnimationOut;

        // Called when the action mode is created; startActionMode() was called
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.fragment_project_content_select_elements, menu);
            mCopyLink = menu.findItem(R.id.copy);
            mActionMode = mode;
            // enable cancel icon on screen
            int actionContextId = getResources().getIdentifier("action_context_bar", "id", "android");
            if (actionContextId != 0 && mCustomActionView == null) {
                try {
                    ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
                    abContext = (ViewGroup) decorView.findViewById(actionContextId);
                    LayoutInflater li = LayoutInflater.from(getActivity());
                    mCustomActionView = (ViewGroup) li.inflate(R.layout.actionmode_copy_element, abContext, false);

                    mAnimationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left_quick);
                    mAnimationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left_quick);

                    ((ViewGroup)abContext.getParent()).addView(mCustomActionView);
                    mCustomActionView.startAnimation(mAnimationIn);

                    mActionModeTitle = (TextView) mCustomActionView.findViewById(R.id.title);
                    mActionModeTitle.setText(getString(R.string.COPY_LINKS_REMIND_SELECT_LINK));

                    View cancel = mCustomActionView.findViewById(R.id.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel clears the selection and sets mode 0 before finishing.
                            // onDestroyActionMode then clears again, because mPasting is still
                            // false.
                            mCopyElementManager.clear();
                            updateCopyMode(0);
                            mActionMode.finish();
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "setup action mode view fail");
                }
            } else {
                mCustomActionView.setVisibility(View.VISIBLE);
                mCustomActionView.startAnimation(mAnimationIn);
            }

            // The floating bar stays hidden during selection, and onDestroyActionMode shows it
            // again.
            mBottomActionBar.dismiss();
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs again whenever the mode is invalidated, and each run starts the selection from
            // empty.
            mCopyElementManager.clear();
            updateCopyMode(1);
            return true;
        }

        // Called when the user selects a contextual menu item
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
                case R.id.copy:
                    // Acts only in select mode. The Toast tells the user to tap, and mode 2 is set
                    // before finish so the paste state survives onDestroyActionMode.
                    if (mCopyElementManager.isSelectMode()) {
                        Toast.makeText(getActivity(), R.string.TAP_TO_PASTE, Toast.LENGTH_SHORT).show();
                        updateCopyMode(2);
                        mPasting = true;
                        mActionMode.finish();// Action picked, so close the CAB
                    }
                    break;
                default:
                    handled = false;
                    break;
            }

            return handled;
        }

        // Called when the user exits the action mode
        public void onDestroyActionMode(ActionMode mode) {
            // mPasting tells a finish after copy (keep the selection for pasting) apart from a
            // cancel or back (drop it).
            if (!mPasting) {
                mCopyElementManager.clear();
                updateCopyMode(0);
            }
            mPasting = false;
            mActionMode = null;
            if (mCustomActionView != null) {
                mCustomActionView.startAnimation(mAnimationOut);
                mCustomActionView.setVisibility(View.GONE);
            }
            showFloatingActions();
        }
    };

    /**
     * Does nothing when the adapter is missing or the id is not in the current cursor, and the
     * jump has no animation.
     */
    public void goToMockup(String mockupId) {
        int index = -1;
        if (mAdapter != null) {
            index = mAdapter.getMockupIndex(mockupId);
        }

        if (index != -1) {
            mPager.setCurrentItem(index, false);
        }
    }

    public void startCopyElement() {
        getActivity().startActionMode(mActionModeCallback);
    }

    /**
     * Keeps the shared manager and the current page in the same copy mode. The modes used are 0
     * after clearing, 1 while selecting and 2 after copying. A primary page must exist.
     */
    private void updateCopyMode(int status) {
        mCopyElementManager.updateCopyMode(status);
        mAdapter.getPrimaryItem().setCopyMode(status);
    }

    public void onEvent(HotspotFocusChange event) {
        // Focus 1 locks swiping and shows either the link-back hint or the transition menu,
        // highlights the element's transition and hides the bar. Focus 2 slides out whatever is
        // visible, hides both, unlocks swiping and shows the bar. Focus 3 only hides the menu and
        // keeps the focused flag. Any other value is ignored.
        if (event.focus == 1) {
            mPager.setDisableSwipe(true);
            ElementData element = getCurrentElement();

            if (element.auto_link_back) {
                // The visibility checks keep repeated focus events from replaying the slide-in.
                if (mLinkBackHint.getVisibility() != View.VISIBLE) {
                    mLinkBackHint.setVisibility(View.VISIBLE);
                    mLinkBackHint.startAnimation(mSlideInAnimation);
                    mMockupTransitions.setVisibility(View.GONE);
                }
            } else {
                if (mMockupTransitions.getVisibility() != View.VISIBLE) {
                    mLinkBackHint.setVisibility(View.GONE);
                    mMockupTransitions.startAnimation(mSlideInAnimation);
                    mMockupTransitions.setVisibility(View.VISIBLE);
                }
            }


            setupTransitionView(element.transition);

            mBottomActionBar.dismiss();
            mElementFocusing = true;
        } else if(event.focus == 2){
            // The slide-out starts only on views that were visible, and both views are then hidden
            // no matter which one was shown.
            if (mLinkBackHint.getVisibility() == View.VISIBLE) {
                mLinkBackHint.startAnimation(mSlideOutAnimation);
            }

            if (mMockupTransitions.getVisibility() == View.VISIBLE) {
                mMockupTransitions.startAnimation(mSlideOutAnimation);
            }
            mLinkBackHint.setVisibility(View.GONE);
            mMockupTransitions.setVisibility(View.GONE);
            mPager.setDisableSwipe(false);
            mElementFocusing = false;

            showFloatingActions();
        } else if (event.focus == 3) {
            mMockupTransitions.setVisibility(View.GONE);
            mElementFocusing = true;
        }
    }

    public void onEvent(HotspotEvent event) {
        // Adds or removes the element id as it gains or loses focus, then sets the title from the
        // new count.
        if (event.focused) {
            mCopyElementManager.add(event.clientId);
        } else {
            mCopyElementManager.remove(event.clientId);
        }

        String title;
        int total = mCopyElementManager.size();
        title = getString(R.string.links_selected, total);

        // With a count of 0 copy is disabled and the reminder title shows. With 1 copy is enabled
        // and the singular text shows. With 2 or more the plural text with the count shows and
        // copy stays enabled from the step through 1.
        if (total == 0) {
            mCopyLink.setEnabled(false);
            title = getString(R.string.COPY_LINKS_REMIND_SELECT_LINK);
        } else if (total == 1) {
            mCopyLink.setEnabled(true);
            title = getString(R.string.link_selected, 1);
        }

        if (mActionModeTitle != null) {
            mActionModeTitle.setText(title);
        }
    }

    /**
     * Maps either view of a pair to one transition, with NONE when the id matches no case, and
     * hands the result to applyTransition.
     */
    private View.OnClickListener mTransitionClickActions = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MockupTransition transition = MockupTransition.NONE;
            switch (v.getId()) {
                case R.id.transition_none:
                case R.id.transition_none_press:
                    transition = MockupTransition.NONE;
                    getString(R.string.NONE);
                    break;

                case R.id.transition_fade:
                case R.id.transition_fade_press:
                    transition = MockupTransition.FADE;
                    getString(R.string.FADE);
                    break;

                case R.id.transition_push:
                case R.id.transition_push_press:
                    transition = MockupTransition.NEXT;
                    getString(R.string.NEXT);
                    break;

                case R.id.transition_back:
                case R.id.transition_back_press:
                    transition = MockupTransition.BACK;
                    getString(R.string.BACK);
                    break;

                case R.id.transition_rise:
                case R.id.transition_rise_press:
                    transition = MockupTransition.RISE;
                    getString(R.string.RISE);
                    break;

                case R.id.transition_dismiss:
                case R.id.transition_dismiss_press:
                    transition = MockupTransition.DISMISS;
                    getString(R.string.DISMISS);
                    break;
            }
            applyTransition(transition);
        }
    };

    /**
     * Handles each of the six transitions the same way: if chosen and its normal view is visible,
     * swap to the pressed view, and if not chosen and its pressed view is visible, swap back.
     * Calling it again with the same value animates nothing. For example, going from FADE to RISE
     * swaps only those two pairs.
     */
    private void setupTransitionView(MockupTransition transition) {
        if (transition == MockupTransition.NONE) {
            if (mNoneNormal.getVisibility() == View.VISIBLE) {
                mNoneNormal.setVisibility(View.GONE);
                mNoneNormal.startAnimation(mFadeOutAnimation);
                mNonePress.setVisibility(View.VISIBLE);
                mNonePress.startAnimation(mFadeInAnimation);
            }
        } else {
            if (mNonePress.getVisibility() == View.VISIBLE) {
                mNonePress.setVisibility(View.GONE);
                mNonePress.startAnimation(mFadeOutAnimation);
                mNoneNormal.setVisibility(View.VISIBLE);
                mNoneNormal.startAnimation(mFadeInAnimation);
            }
        }
        if (transition == MockupTransition.FADE) {
            if (mFadeNormal.getVisibility() == View.VISIBLE) {
                mFadeNormal.setVisibility(View.GONE);
                mFadeNormal.startAnimation(mFadeOutAnimation);
                mFadePress.setVisibility(View.VISIBLE);
                mFadePress.startAnimation(mFadeInAnimation);
            }
        } else {
            if (mFadePress.getVisibility() == View.VISIBLE) {
                mFadePress.setVisibility(View.GONE);
                mFadePress.startAnimation(mFadeOutAnimation);
                mFadeNormal.setVisibility(View.VISIBLE);
                mFadeNormal.startAnimation(mFadeInAnimation);
            }
        }
        if (transition == MockupTransition.NEXT) {
            if (mPushNormal.getVisibility() == View.VISIBLE) {
                mPushNormal.setVisibility(View.GONE);
                mPushNormal.startAnimation(mFadeOutAnimation);
                mPushPress.setVisibility(View.VISIBLE);
                mPushPress.startAnimation(mFadeInAnimation);
            }
        } else {
            if (mPushPress.getVisibility() == View.VISIBLE) {
                mPushPress.setVisibility(View.GONE);
                mPushPress.startAnimation(mFadeOutAnimation);
                mPushNormal.setVisibility(View.VISIBLE);
                mPushNormal.startAnimation(mFadeInAnimation);
            }
        }
        if (transition == MockupTransition.BACK) {
            if (mBackNormal.getVisibility() == View.VISIBLE) {
                mBackNormal.setVisibility(View.GONE);
                mBackNormal.startAnimation(mFadeOutAnimation);
                mBackPress.setVisibility(View.VISIBLE);
                mBackPress.startAnimation(mFadeInAnimation);
            }
        } else {
            if (mBackPress.getVisibility() == View.VISIBLE) {
                mBackPress.setVisibility(View.GONE);
                mBackPress.startAnimation(mFadeOutAnimation);
                mBackNormal.setVisibility(View.VISIBLE);
                mBackNormal.startAnimation(mFadeInAnimation);
            }
        }
        if (transition == MockupTransition.RISE) {
            if (mRiseNormal.getVisibility() == View.VISIBLE) {
                mRiseNormal.setVisibility(View.GONE);
                mRiseNormal.startAnimation(mFadeOutAnimation);
                mRisePress.setVisibility(View.VISIBLE);
                mRisePress.startAnimation(mFadeInAnimation);
            }
        } else {
            if (mRisePress.getVisibility() == View.VISIBLE) {
                mRisePress.setVisibility(View.GONE);
                mRisePress.startAnimation(mFadeOutAnimation);
                mRiseNormal.setVisibility(View.VISIBLE);
                mRiseNormal.startAnimation(mFadeInAnimation);
            }
        }
        if (transition == MockupTransition.DISMISS) {
            if (mDismissNormal.getVisibility() == View.VISIBLE) {
                mDismissNormal.setVisibility(View.GONE);
                mDismissNormal.startAnimation(mFadeOutAnimation);
                mDismissPress.setVisibility(View.VISIBLE);
                mDismissPress.startAnimation(mFadeInAnimation);
            }
        } else {
            if (mDismissPress.getVisibility() == View.VISIBLE) {
                mDismissPress.setVisibility(View.GONE);
                mDismissPress.startAnimation(mFadeOutAnimation);
                mDismissNormal.setVisibility(View.VISIBLE);
                mDismissNormal.startAnimation(mFadeInAnimation);
            }
        }
    }

    /**
     * The choices follow the order of the mockup_content_options array: 0 copies the mockup and
     * closes, 1 starts link copying only if the page has a link, 2 opens the replace choices, and
     * 3 asks before deleting.
     */
    private void showMockupActions() {
        new MaterialDialog.Builder(getActivity())
                .items(R.array.mockup_content_options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        switch (which) {
                            case 0:
                                mAction.onCopyMockup(getCurrentMockupId());
                                onCloseFragment(TAG);
                                break;

                            case 1:
                                if (!isCurrentMockupHaveLink()) {
                                    Toast.makeText(getActivity(), R.string.error_need_element, Toast.LENGTH_SHORT).show();
                                } else {
                                    startCopyElement();
                                }
                                break;

                            case 2:
                                showImportActions();
                                break;

                            case 3:
                                showDeleteMockupDialog();
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Item 0 replaces the current mockup's image from the camera and item 1 by import, both handed
     * to the host activity.
     */
    private void showImportActions() {
        new MaterialDialog.Builder(getActivity())
                .items(R.array.import_mockup)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        switch (which) {
                            case 0:
                                mAction.onReplaceMockupByCamera(getCurrentMockupId());
                                break;

                            case 1:
                                mAction.onReplaceMockupByImport(getCurrentMockupId());
                                break;
                        }
                    }
                }).show();
    }

    private void showDeleteMockupDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.MOCKUP_DELETE)
                .content(R.string.REMIND_DELETE_MOCKUP)
                .positiveText(R.string.DELETE)
                .negativeText(R.string.CANCEL)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        deleteMockup();
                    }
                })
                .show();
    }

    private void deleteMockup() {
        // The id is taken from the page still on screen, then the row is deleted and the fragment
        // closes.
        mCurrentMockup = -1;
        String mockupClientId = getCurrentMockupId();
        DatabaseUtils.deleteMockup(getActivity(), mProjectClientId, mockupClientId);

        onCloseFragment(TAG);
    }

    /**
     * Applies a choice from the gesture dialog to the menu highlight and to the current page's
     * element.
     */
    public void onEvent(GestureDialogFragment.GestureChangeEvent event) {
        setupTransitionView(event.transition);
        mAdapter.getPrimaryItem().updateElementGesture(event.gesture);
        mAdapter.getPrimaryItem().updateElementTransition(event.transition);
    }

    /**
     * The highlight and the page always update, but the database is written only when an element
     * is focused and its transition changes. For example, tapping FADE when the element already
     * has FADE writes nothing.
     */
    private void applyTransition(MockupTransition transition) {
        setupTransitionView(transition);
        ElementData element = getCurrentElement();
        if (element != null && element.transition != transition) {
            DatabaseUtils.updateElement(getActivity(), element.clientId,
                    getCurrentMockupId(),
                    mProjectClientId,
                    -1,
                    -1,
                    0,
                    0,
                    transition.toString(),
                    null,
                    -1,
                    null);
        }
        mAdapter.getPrimaryItem().updateElementTransition(transition);
    }

    public void onEvent(SocketIOEvent event) {
        // Status 14 for the mockup on screen shows a toast, then closes the fragment after 2000 ms
        // so the toast is seen first.
        if (14 == event.status && mAdapter.getPrimaryItem() != null && getCurrentMockupId().equals(event.param)) {
            Toast.makeText(getActivity(), R.string.mockup_been_deleted, Toast.LENGTH_SHORT).show();
            mQuitHandler.sendEmptyMessageDelayed(0, 2000);
        }
    }

    /**
     * Created on the thread that builds the fragment, so the delayed close runs there. Any message
     * closes the fragment.
     */
    private Handler mQuitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            onCloseFragment(TAG);
        }
    };


    /**
     * Pages come from the mockups cursor in query order, and each page is a
     * MockupContentDetailFragment for one mockup client id.
     */
    private class MockupAdapter extends FragmentStatePagerAdapter {
        private Cursor mCursor = null;
        /**
         * Client ids of the last cursor, each followed by a comma, and "" before the first swap.
         */
        private String mOrder = "";
        private boolean mOrderChanged;
        private String mProjectClientId;
        private MockupContentDetailFragment mPrimaryItem;

        public MockupAdapter(FragmentManager fragmentManager, String projectClientId) {
            super(fragmentManager);
            mProjectClientId = projectClientId;
        }

        /**
         * Walks the cursor from the top and returns the first row whose client id matches. It
         * returns -1 for a missing or empty cursor or no match, and it leaves the shared cursor
         * moved.
         */
        public int getMockupIndex(String mockupId) {
            if (mCursor != null && mCursor.moveToFirst()) {
                for (int i = 0; i < mCursor.getCount(); i++) {
                    mCursor.moveToPosition(i);
                    String mockupClientId = mCursor.getString(MockupsQuery.CLIENT_ID);

                    if(mockupId.equals(mockupClientId)){
                        return i;
                    }
                }
            }
            return -1;
        }

        public void swapCursor(Cursor cursor) {
            // For example, rows a and b give "a,b,". A reload with the same rows gives the same
            // string and mOrderChanged is false, while deleting b gives "a," and sets it true. A
            // null or empty cursor gives "".
            StringBuilder order = new StringBuilder();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    order.append(cursor.getString(MockupsQuery.CLIENT_ID)).append(',');
                } while (cursor.moveToNext());
            }
            mOrderChanged = !mOrder.equals(order.toString());
            mOrder = order.toString();
            // The old cursor is not closed here, because the CursorLoader that delivered it
            // manages cursor lifetime.
            mCursor = cursor;
        }

        /**
         * Pages are rebuilt only when the mockups or their order changed, so a reload after an
         * edit keeps the pages on screen.
         */
        @Override
        public int getItemPosition(Object object) {
            return mOrderChanged ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns null when there is no cursor or the position is past its end.
            Fragment ret = null;
            Log.d(TAG, "generate page " + position);

            if (mCursor != null) {
                if (mCursor.moveToPosition(position)) {
                    String mockupClientId = mCursor.getString(MockupsQuery.CLIENT_ID);
                    ret = MockupContentDetailFragment.newFromMockupId(mProjectClientId, mockupClientId);
                } else {
                    Log.e(TAG, "MockupAdapter::getItem failed to move cursor to position:" + position);
                }
            }

            return ret;
        }

        @Override
        public int getCount() {
            int ret = 0;
            if (mCursor != null) {
                ret = mCursor.getCount();
            }
            return ret;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // On each change of the page on screen, the new page gets the current copy mode and
            // the paste operation, and the action bar shows its title.
            super.setPrimaryItem(container, position, object);
            mPrimaryItem = (MockupContentDetailFragment)object;
            if (mPrimaryItem != null) {
                if (mInitFinish) {
                    mCurrentMockup = position;
                }
                mPrimaryItem.setCopyMode(mCopyElementManager.getCopyMode());
                mPrimaryItem.setupPasteOperation(mPasteOperation);
                // When the cursor has no rows, the fragment closes itself. A failed move on a
                // non-empty cursor changes nothing.
                if (mCursor.moveToPosition(position)) {
                    ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mCursor.getString(MockupsQuery.TITLE));
                } else if (mCursor.getCount() == 0) {
                    onCloseFragment(TAG);
                }
            }
        }

        public MockupContentDetailFragment getPrimaryItem() {
            return mPrimaryItem;
        }
    }

    /**
     * Handed to each primary page in setPrimaryItem, and the page calls it while the copy mode is
     * 2.
     */
    private MockupContentDetailFragment.PasteOperation mPasteOperation = new MockupContentDetailFragment.PasteOperation() {
        @Override
        public boolean isSelectedItem() {
            // True only in paste mode with at least one copied element.
            return mCopyElementManager.isPasteMode() &&
                    mCopyElementManager.size() != 0;
        }

        @Override
        public void pasteItem(String mockupId) {
            // Makes one new UUID per copied element, in the same order. The page marks those ids
            // before the background task inserts the copies under them.
            String[] elements = mCopyElementManager.getElements();
            // Gen element client id
            ArrayList<String> clientIds = new ArrayList<String>();
            for (int i = 0; i < elements.length; i++) {
                clientIds.add(StringUtils.genUUID());
            }

            // marked new element
            mAdapter.getPrimaryItem().setupPasteItem(clientIds);

            // bulk insert elements
            new CopyElementsTask(getActivity(), mProjectClientId, mockupId, elements,
                    clientIds.toArray(new String[elements.length])).execute();
        }

        @Override
        public void leavePaste() {
            // Leaving paste drops the copied ids and returns both the manager and the page to mode
            // 0.
            mCopyElementManager.clear();
            updateCopyMode(0);
        }
    };

    private void showFloatingActions() {
        // Shows the bar only when no element is focused and it is not already up.
        if (!mElementFocusing && !mBottomActionBar.isShowing()) {
            if (mPopupY == -1) {
                int[] location = new int[2];
                mPager.getLocationOnScreen(location);
                View popupHolder = mBottomActionBar.getContentView();
                popupHolder.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int h = popupHolder.getMeasuredHeight();

                // Puts the bar a margin above the pager's bottom edge, for example top 100 +
                // height 1500 − bar 120 − margin 32 = 1448, truncated to an int.
                mPopupY = (int) (location[1] + mPager.getMeasuredHeight() - h - getResources().getDimension(R.dimen.floating_menu_margin_bottom));
            }
            // TOP gravity makes the y offset count from the top, matching the screen y computed
            // above.
            mBottomActionBar.showAtLocation(mPager, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, mPopupY);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Returns null for an id that is neither loader token.
        CursorLoader loader = null;
        switch (id) {
            case ProjectQuery._TOKEN:
                loader = new CursorLoader(getActivity(),
                        PopContract.Projects.buildProjectUri(mProjectClientId),
                        ProjectQuery.PROJECTION,
                        null, null, null);
                break;

            case MockupsQuery._TOKEN:
                // Relies on the project loader having delivered, since this loader is only started
                // from the project's onLoadFinished or from the observer that it registers.
                mProjectCursor.moveToFirst();
                loader = new CursorLoader(getActivity(),
                        PopContract.buildMockupsUri(mProjectClientId),
                        MockupsQuery.PROJECTION,
                        MockupsQuery.SELECTION, MockupsQuery.SELECTION_ARGS,
                        DatabaseUtils.getMockupsOrderStringByArray(mProjectCursor.getString(ProjectQuery.MOCKUPS)));
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case ProjectQuery._TOKEN:
                mProjectCursor = cursor;
                // register project data set change observer
                DatabaseUtils.registerObserver(getActivity(), PopContract.Projects.buildProjectUri(mProjectClientId), mObserver, false);

                // Restart rather than init, so a changed mockup order builds a new query with the
                // new sort.
                getLoaderManager().restartLoader(MockupsQuery._TOKEN, null, this);
                break;

            case MockupsQuery._TOKEN:
                mAdapter.swapCursor(cursor);
                Log.d(TAG, "current mockup:" + mCurrentMockup);
                // The adapter's getItemPosition rebuilds the pages only if swapCursor saw the
                // order change.
                mAdapter.notifyDataSetChanged();
                // Set before the jump, so later page changes update mCurrentMockup.
                mInitFinish = true;
                // A ViewPager clamps an out-of-range index, so the -1 start value shows the first
                // page.
                mPager.setCurrentItem(mCurrentMockup, false);

                DatabaseUtils.registerCursorNotification(getActivity(), cursor,
                        PopContract.buildMockupsUri(mProjectClientId));

                showFloatingActions();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        switch (cursorLoader.getId()) {
            case ProjectQuery._TOKEN:
                break;

            case MockupsQuery._TOKEN:
                // Clearing the flag again protects the next first load's requested index.
                mInitFinish = false;
                break;
        }
    }

    /**
     * Reruns the mockups query when the project row changes, but only while the fragment is added.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // the loader manager is only usable while attached
            if (isAdded()) {
                getLoaderManager().restartLoader(MockupsQuery._TOKEN, null, MockupContentFragment.this);
            }
        }
    };
}
