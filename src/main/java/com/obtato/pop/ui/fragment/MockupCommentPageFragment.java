/*
 * Shows the mockups of one project as swipeable pages, one CommentSpotFragment per mockup, with a
 * floating popup bar of preview, info and comment-list buttons over the pager. Loading happens in
 * two stages. Loader 2 reads the project row, whose mockups_client_id value decides the mockup
 * order, and loader 1 then reads the mockups not flagged for destruction and hands them to the
 * adapter. A ContentObserver on the project URI forwards changes through a Handler that restarts
 * loader 2, so both stages run again while the visible page is kept. The host activity is expected
 * to implement MockupCommentAction, and CommentEvent posts on EventBus lock or unlock swiping.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.obtato.pop.R;
import com.obtato.pop.event.CommentEvent;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.DialogFragment.MockupInfoDialogFragment;
import com.obtato.pop.ui.MockupCommentActivity;
import com.obtato.pop.ui.widget.PopViewPager;
import com.obtato.pop.util.CheckUtils;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Log;

import de.greenrobot.event.EventBus;

public class MockupCommentPageFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>{

    private static final String TAG = MockupCommentPageFragment.class.getSimpleName();

    /**
     * These keys are used both for the creation arguments and for the saved instance state, so
     * onCreate reads the same names from either source.
     */
    private static final String DATA_PROJECT_CLIENT_ID = "data_project_client_id";
    private static final String DATA_MOCKUP_CLICK_INDEX = "data_mockup_click_index";


    private ProjectObserver mObserver;
    private PopViewPager mPager;
    private String mProjectClientId;

    /**
     * Index of the page to show after the mockups load. It comes from the arguments (-1 when
     * absent) or the saved state, is refreshed before each reload, and follows the primary page
     * once mInitFinish is set.
     */
    private int mCurrentMockup = -1;
    private int mState;
    private MockupAdapter mAdapter;
    private MockupCommentAction mAction;
    private PopupWindow mBottomActionBar;

    /**
     * Stays false until the first mockup cursor has been handed to the adapter, so primary-item
     * callbacks fired while the adapter refreshes do not overwrite the requested start index.
     */
    private boolean mInitFinish = false;
    /**
     * Cached popup y position in screen pixels; -1 means it has not been computed yet.
     */
    private int mPopupY = -1;

    /**
     * Needed by onCreateLoader for loader 1, which takes its sort order from this cursor's first
     * row.
     */
    private Cursor mProjectCursor;


    /**
     * The focused index becomes the page shown once mockups finish loading; onCreate reads both
     * values back from the arguments.
     */
    public static MockupCommentPageFragment newContentFromProjectId(String clientId, int focusedIndex,
                                                             boolean isUpdate){
        MockupCommentPageFragment fragment = new MockupCommentPageFragment();
        Bundle data = new Bundle();
        data.putString(DATA_PROJECT_CLIENT_ID, clientId);
        data.putInt(DATA_MOCKUP_CLICK_INDEX, focusedIndex);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * While an event reports focus, paging is turned off; any unfocused event turns it back on.
     */
    public void onEvent(CommentEvent event){
        if (event.focused)
            mPager.setDisableSwipe(true);
        else
            mPager.setDisableSwipe(false);

    }

    /**
     * All three buttons share one listener that dispatches on view id, and their icons are set
     * here on the popup's inflated content.
     */
    private void setupBottomActionView(View view){

        ImageView previewButton = (ImageView)view.findViewById(R.id.left_button);
        ImageView infoButton = (ImageView)view.findViewById(R.id.center_button);
        ImageView commentListButton = (ImageView)view.findViewById(R.id.right_button);
        ImageView leftDivider = (ImageView)view.findViewById(R.id.left_divider);

        previewButton.setOnClickListener(mBottomClickListener);
        infoButton.setOnClickListener(mBottomClickListener);
        commentListButton.setOnClickListener(mBottomClickListener);

        previewButton.setImageResource(R.drawable.button_preview);
        infoButton.setImageResource(R.drawable.ic_info_floating);
        commentListButton.setImageResource(R.drawable.ic_comment_floating);

        if (mState == 1 || mState == 3){

        } else if (mState == 2){

        }
    }

    /**
     * Each action reads the mockup id from the adapter's primary page, and the popup is only shown
     * after the mockups have loaded and a page is in place.
     */
    private View.OnClickListener mBottomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.left_button:
                    mAction.onPreview(getCurrentMockupId());
                    break;
                case R.id.center_button:
                    MockupInfoDialogFragment f = MockupInfoDialogFragment.getInstance(getCurrentMockupId());
                    f.show(getChildFragmentManager(), MockupInfoDialogFragment.class.getSimpleName());
                    break;
                case R.id.right_button:
                    // Opens the comment list screen for the visible mockup of this project.
                    Intent intent =
                            MockupCommentActivity.createIntent(getActivity(), mProjectClientId, getCurrentMockupId(), null, -1, -1);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity does not implement the interface, the error is logged and mAction stays
        // null, which onOptionsItemSelected checks before use.
        try{
            mAction = (MockupCommentAction)activity;
        } catch (ClassCastException e){
            Log.e(TAG, "activity must implement mockup comment action");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the observer registration from onLoadFinished, the popup, and the EventBus
        // registration from onCreate.
        DatabaseUtils.unregisterObserver(getActivity(), mObserver);

        if (mBottomActionBar.isShowing()){
            mBottomActionBar.dismiss();
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's menu items in the options menu.
        menu.clear();
        inflater.inflate(R.menu.fragment_comment_spot, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = true;

        if (item.getItemId() == R.id.menu_fragment_comment_spot_change_mode) {

            // Edit mode needs both the host callback and a primary page, whose pager index and
            // mockup id are passed on.
            if (mAction != null && mAdapter.getPrimaryItem() != null){
                mAction.onEditElement(mPager.getCurrentItem(), getCurrentMockupId());
            }

        } else {
            handle = super.onOptionsItemSelected(item);
        }

        return handle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mockup_comment_page, container, false);
        mPager = (PopViewPager)view.findViewById(R.id.pager);
        // Child fragment manager keeps the pages nested in this fragment; mProjectClientId is
        // already set because onCreate runs before onCreateView.
        mAdapter= new MockupAdapter(getChildFragmentManager(), mProjectClientId);
        mPager.setAdapter(mAdapter);

        //setup popup window to show at the bottom of screen
        View bottomActionRoot = inflater.inflate(R.layout.action_bar_floating, null);
        mBottomActionBar = new PopupWindow(bottomActionRoot,
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomActionBar.setAnimationStyle(R.style.PopupActionBar);
        setupBottomActionView(bottomActionRoot);
        // Loader 2 is the project query; the mockup loader is only started from its result.
        getLoaderManager().initLoader(2, null, this);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The popup is anchored to the pager's window, so it is dismissed before the view goes
        // away.
        if (mBottomActionBar != null && mBottomActionBar.isShowing()) {
            mBottomActionBar.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mObserver = new ProjectObserver();
        // A fresh start reads the arguments; a recreated fragment reads the page index saved from
        // the pager.
        if (savedInstanceState == null){
            mProjectClientId = getArguments().getString(DATA_PROJECT_CLIENT_ID);
            mCurrentMockup = getArguments().getInt(DATA_MOCKUP_CLICK_INDEX, -1);
        }else{
            mProjectClientId = savedInstanceState.getString(DATA_PROJECT_CLIENT_ID);
            mCurrentMockup = savedInstanceState.getInt(DATA_MOCKUP_CLICK_INDEX);
        }

        mState = CheckUtils.getState(getActivity(), mProjectClientId);
        setHasOptionsMenu(true);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DATA_PROJECT_CLIENT_ID, mProjectClientId);
        // Saves the pager's visible page rather than mCurrentMockup, so a recreated fragment
        // reopens on the page the user last saw.
        outState.putInt(DATA_MOCKUP_CLICK_INDEX, mPager.getCurrentItem());

    }

    @Override
    public void onBackPressed() {
        onCloseFragment(TAG);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        CursorLoader loader = null;
        // Ids 2 and 1 match ProjectQuery._TOKEN and MockupsQuery._TOKEN.
        switch (i){
            case 2:
                loader = new CursorLoader(getActivity(),
                        PopContract.Projects.buildProjectUri(mProjectClientId),
                        ProjectQuery.PROJECTION,
                        null,
                        null,
                        null);
                break;
            case 1:
                // Loader 1 is only restarted after a project cursor has moved to its first row, so
                // mProjectCursor holds that row here; its mockups_client_id value is turned into
                // the ORDER BY string.
                mProjectCursor.moveToFirst();
                loader = new CursorLoader(
                        getActivity(), PopContract.buildMockupsUri(mProjectClientId),
                        MockupsQuery.PROJECTION,
                        MockupsQuery.SELECTION,
                        MockupsQuery.SELECTION_ARGS,
                        DatabaseUtils.getMockupsOrderStringByArray(
                                mProjectCursor.getString(ProjectQuery.MOCKUPS)));
                break;
            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch(loader.getId()){
            case 2:
                // The project cursor is kept because the mockup loader's sort order comes from it.
                // Each project reload that finds the row restarts the mockup loader so the order
                // follows the project row.
                mProjectCursor = cursor;
                //listen to data change of this project
                DatabaseUtils.registerObserver(getActivity(),
                        PopContract.Projects.buildProjectUri(mProjectClientId), mObserver);
                DatabaseUtils.registerCursorNotification(getActivity(), cursor,
                        PopContract.Projects.buildProjectUri(mProjectClientId));

                if (cursor != null && cursor.moveToFirst()) {
                    getLoaderManager().restartLoader(1, null, this);
                }

                break;
            case 1:
                // The cursor is swapped before notifying, so getCount and getItem read the new
                // rows.
                mAdapter.swapCursor(cursor);
                mAdapter.notifyDataSetChanged();

                mInitFinish = true;

                //notify adapter current mockup position
                //make mockup comment page show specific photo
                mPager.setCurrentItem(mCurrentMockup, false);

                Log.d(TAG, "current mockup:" + mCurrentMockup);

                // Posted so the popup is placed after the pending layout; the runnable rechecks
                // that the fragment is still attached when it runs.
                mPager.getHandler().post(new ShowActionBarRunnable());

                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()){

            case 1:
                // Clearing the flag stops setPrimaryItem from overwriting mCurrentMockup until the
                // next mockup cursor is loaded.
                mInitFinish = false;
                break;
            default:
                break;

        }
    }


    /**
     * Reads the id from the CommentSpotFragment that the adapter last recorded as the primary
     * page.
     */
    public String getCurrentMockupId(){
        return mAdapter.getPrimaryItem().getMockupClientId();
    }

    public int getCurrentPage(){
        return mPager.getCurrentItem();
    }


    private void showFloatingActions(){
        // Computed once: the popup's bottom sits the margin above the pager's bottom. Example:
        // pager top 200, height 1600, popup height 150, margin 32 gives 200 + 1600 - 150 - 32 =
        // 1618.
        if (mPopupY == -1) {
            int[] location = new int[2];
            mPager.getLocationOnScreen(location);

            View popupView = mBottomActionBar.getContentView();
            // The content is measured before its first showing, so its height is known.
            popupView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            int popupHeight = popupView.getMeasuredHeight();

            mPopupY = (int)(location[1] + mPager.getMeasuredHeight() - popupHeight -
                                getResources().getDimension(R.dimen.floating_menu_margin_bottom));
        }
        // With TOP gravity the y value is an offset from the top of the screen, and x 0 with
        // CENTER_HORIZONTAL centres the bar.
        mBottomActionBar.showAtLocation(mPager, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, mPopupY);
    }

    /**
     * An unknown id, or a call before the adapter exists, leaves the page unchanged.
     */
    public void goToMockup(String clientId){
        int mockupIndex = -1;
        if (mAdapter != null){
            mockupIndex = mAdapter.getMockupIndex(clientId);
        }

        if (mockupIndex != -1) {
            mPager.setCurrentItem(mockupIndex, false);
        }
    }

    private class ShowActionBarRunnable implements Runnable{
        @Override
        public void run() {
            if (getActivity() != null && isAdded())
                showFloatingActions();
        }
    }

    public interface MockupCommentAction{
        void onPreview(String clientId);
        void onEditElement(int mockupIdx, String clientId);
    }


    private class MockupAdapter extends FragmentStatePagerAdapter{

        private Cursor mCursor = null;
        private CommentSpotFragment mPrimaryItem;
        private String mProjectClientId;

        public MockupAdapter(FragmentManager fm, String projectClientId) {
            super(fm);
            mProjectClientId = projectClientId;
        }

        /**
         * Linear scan from row 0 that returns the first matching row index or -1. It moves the
         * shared cursor, which getItem and setPrimaryItem reposition for themselves.
         */
        public int getMockupIndex(String clientId){
            int retindex = -1;
            if (mCursor != null && mCursor.moveToFirst()){

                for (int i = 0; i < mCursor.getCount(); i++){

                    mCursor.moveToPosition(i);
                    String mockupClientId = mCursor.getString(MockupsQuery.CLIENT_ID);

                    if (clientId.equals(mockupClientId)){
                        retindex = i;
                        break;
                    }
                }

            }
            return retindex;
        }

        public void swapCursor(Cursor cursor){
            mCursor = cursor;
        }

        @Override
        public Fragment getItem(int i) {
            CommentSpotFragment fragment = null;
            Log.d(TAG, "generate page " + i);
            if (mCursor != null){

                if (mCursor.moveToPosition(i)) {
                    String mockupClientId = mCursor.getString(MockupsQuery.CLIENT_ID);
                    fragment = CommentSpotFragment.newFromMockupId(mProjectClientId, mockupClientId);

                } else{
                    Log.e(TAG, "MockupAdapter::getItem failed to move cursor to position:" + i);
                }

            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Reports 0 before the mockups load, so the pager shows no pages.
            return mCursor !=null ? mCursor.getCount() : 0;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            mPrimaryItem = (CommentSpotFragment) object;

            if (mPrimaryItem != null){
                if (mInitFinish){
                    mCurrentMockup = position;
                }

                //set title of action bar with mockup title
                if (mCursor.moveToPosition(position)){

                    ((AppCompatActivity)getActivity()).getSupportActionBar()
                            .setTitle(mCursor.getString(MockupsQuery.TITLE));
                } else if (mCursor.getCount() == 0){
                    // Closes this screen when the mockup cursor has no rows left.
                    onCloseFragment(TAG);
                }
            }
        }

        public CommentSpotFragment getPrimaryItem(){
            return mPrimaryItem;
        }

    }


    /**
     * Column constants are positions in PROJECTION; the selection keeps only rows whose
     * mockups_need_destroy is 0.
     */
    private interface MockupsQuery{
        int _TOKEN = 1;
        int SERVER_ID = 0;
        int CLIENT_ID = 1;
        int TITLE = 2;

        String[] PROJECTION = {
                "server_id",
                "client_id",
                "title"
        };

        String SELECTION = "mockups_need_destroy=?";
        String[] SELECTION_ARGS = {"0"};
    }

    /**
     * MOCKUPS is index 0 of PROJECTION, the mockups_client_id column.
     */
    private interface ProjectQuery{
        int _TOKEN = 2;

        int MOCKUPS = 0;

        String[] PROJECTION = {
                "mockups_client_id"
        };

    }

    private class ProjectObserver extends ContentObserver{

        public ProjectObserver() {
            // With a null Handler, onChange runs on whatever thread delivers the notification,
            // which is why it only forwards a message to mHandler.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; it skips the reload when the
     * fragment is no longer attached.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (MockupCommentPageFragment.this.getActivity() != null &&
                    isAdded()) {
                // The visible page is stored before reloading, so the refreshed pager returns to
                // it.
                mCurrentMockup = mPager.getCurrentItem();
                // Restarting the project loader also restarts the mockup loader once the project
                // row is found.
                getLoaderManager().restartLoader(ProjectQuery._TOKEN, null,
                        MockupCommentPageFragment.this);
            }
        }
    };
}
