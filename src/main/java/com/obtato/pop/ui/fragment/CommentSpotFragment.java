/*
 * Shows one mockup image with numbered comment spots laid over it, using two cursor loaders on the
 * content provider. The mockup loader sizes the host view and loads the image; the comments loader
 * groups comment rows into one spot per thread. A touch on an empty area creates a new spot and
 * passes it to the host activity through CommentSpotActions. Dragging an editable spot writes its
 * position back to the database, and focus changes are posted as CommentEvent on the EventBus. The
 * comments loader restarts on every resume and whenever the observer on the mockup's URI fires, so
 * the spots follow database changes.
 */
package com.obtato.pop.ui.fragment;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.obtato.pop.Pop;
import com.obtato.pop.R;
import com.obtato.pop.event.CommentEvent;
import com.obtato.pop.popapp.data.CommentData;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.widget.CommentSpot;
import com.obtato.pop.ui.widget.CommentsViewGroup;
import com.obtato.pop.ui.widget.MockupHostView;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.IosCoordinateHack;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;

import de.greenrobot.event.EventBus;

import idv.jason.lib.imagemanager.ImageAttribute;

import java.util.HashMap;

public class CommentSpotFragment extends FragmentBase
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Also passed to onCloseFragment when back is pressed, so the host can tell which fragment
     * asked to close.
     */
    public static final String TAG = CommentSpotFragment.class.getSimpleName();

    /**
     * The same two keys are used in the arguments bundle and in the saved instance state.
     */
    private static final String PROJECT_CLIENT_ID = "data_project_client_id";
    private static final String MOCKUP_CLIENT_ID = "data_mockup_client_id";


    private MockupHostView mMockupHostView = null;
    private ImageView mMockup = null;
    private CommentsViewGroup mCommentsGroup = null;
    private String mProjectClientId = null;
    private String mMockupClientId = null;
    private int mMockupWidth = 0;
    private int mMockupHeight = 0;
    /**
     * Set only for non-fixed mockups, as the image width divided by the project width; a 750 wide
     * image in a 375 wide project gives 2.0.
     */
    private float mScaling = 1.0f;
    /**
     * When false, width and height are swapped for the host view, the comment group and the image
     * size, and the image is rotated 90 degrees.
     */
    private boolean mIsPortrait = true;
    private IosCoordinateHack mCoordHack = null;
    private CommentSpotActions mActions = null;
    /**
     * Keyed by thread id: the parent client id of a reply, or a root comment's own client id. It
     * stays null until the first comments load, so earlier touches are ignored.
     */
    private HashMap<String, CommentData> mCommentMap;
    /**
     * Kept in a field so that a new forbidden-move toast can cancel the one still showing.
     */
    private Toast mSpotNotMoving = null;

    /**
     * Implemented by the host activity, which opens the comment editor or viewer for a spot.
     */
    public interface CommentSpotActions {

        void onFirstComment(CommentData commentData);
        void onShowComment(CommentData commentData);
    }

    /**
     * The ids go into the arguments, so they are still available after the system recreates the
     * fragment.
     */
    public static CommentSpotFragment newFromMockupId(String projectId, String mockupId) {
        CommentSpotFragment frag = new CommentSpotFragment();

        Bundle data = new Bundle();
        data.putString(PROJECT_CLIENT_ID, projectId);
        data.putString(MOCKUP_CLIENT_ID, mockupId);

        frag.setArguments(data);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the callbacks, mActions stays null.
        if(activity instanceof CommentSpotActions) {
            mActions = (CommentSpotActions)activity;
        }
    }

    @Override
    public void onBackPressed() {
        onCloseFragment(TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the ids come from the arguments; after recreation they come from the
        // state saved in onSaveInstanceState.
        if(savedInstanceState == null) {
            mProjectClientId = getArguments().getString(PROJECT_CLIENT_ID);
            mMockupClientId = getArguments().getString(MOCKUP_CLIENT_ID);
        } else {
            mProjectClientId = savedInstanceState.getString(PROJECT_CLIENT_ID);
            mMockupClientId = savedInstanceState.getString(MOCKUP_CLIENT_ID);
        }

        // The coordinate helper is built and restored here, before any loader callback or touch
        // handler can use it.
        mCoordHack = new IosCoordinateHack(getActivity());
        mCoordHack.onCreate(savedInstanceState, mProjectClientId);
        mSpotNotMoving = Toast.makeText(getActivity(), R.string.move_comment_spot_forbidden, Toast.LENGTH_SHORT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the observer that onLoadFinished registers after each comments load.
        DatabaseUtils.unregisterObserver(getActivity(), mObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_comment_spot, container, false);

        // hold reference of view that need to be interactive
        mMockupHostView = (MockupHostView)root.findViewById(R.id.mockup_host);
        mCommentsGroup = (CommentsViewGroup)mMockupHostView.findViewById(R.id.comment_group);
        mMockup = (ImageView)mMockupHostView.findViewById(R.id.image_mockup);
        // A touch on the group outside any spot creates a new thread spot at that point.
        mCommentsGroup.setActionListener(new CommentsViewGroup.CommentsCallback() {
            @Override
            public void onTouch(int x, int y) {
                // A new spot is numbered after the existing threads, starts with a count of 1, and
                // is marked unread and editable. Taps before the first comments load are ignored.
                if (mCommentMap == null) {
                    return;
                }
                // For example, with three threads already loaded, the new spot gets number 4.
                CommentData com = new CommentData(StringUtils.genUUID(), x, y, 1, true, mCommentMap.size()+1, true);
                mCommentsGroup.addComment(com);
                mActions.onFirstComment(com);
            }
        });

        mCommentsGroup.setStateChangeCallback(new CommentSpot.StateChangedCallback() {

            @Override
            public void onHotspotFocus(View view, CommentData data) {
                // The event carries the thread id; true marks a gained focus and false a lost
                // focus.
                EventBus.getDefault().post(new CommentEvent(data.parentClientId, true));
            }

            @Override
            public void onHotspotLostFocus(View view, CommentData data) {
                EventBus.getDefault().post(new CommentEvent(data.parentClientId, false));
            }

            @Override
            public void onHotspotUpdated(View view, CommentData data) {
                // A spot the user may not edit is not saved. The toast is cancelled and rebuilt,
                // so repeated drags show one toast instead of a queue.
                if(!data.editable) {
                    mSpotNotMoving.cancel();
                    mSpotNotMoving = Toast.makeText(getActivity(),
                                                    R.string.move_comment_spot_forbidden,
                                                    Toast.LENGTH_SHORT);
                    mSpotNotMoving.show();
                } else {
                    // Display coordinates are turned back into stored ones with getRawXY, the
                    // reverse of the getRealXY call used when spots are loaded.
                    Point rawXY = mCoordHack.getRawXY(data.x, data.y);
                    DatabaseUtils.updateCommentPosition(getActivity(), mProjectClientId, mMockupClientId, data.parentClientId, rawXY.x, rawXY.y);
                }
            }

            @Override
            public void onHotspotTap(View view, CommentData data) {
                mActions.onShowComment(data);
            }
        });

        // initLoader reuses an existing mockup loader if there is one. The comments loader is
        // restarted in onResume instead, so its data is fresh after each resume.
        getLoaderManager().initLoader(MockupsQuery._TOKEN, null, this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        getLoaderManager().restartLoader(CommentsQuery._TOKEN, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PROJECT_CLIENT_ID, mProjectClientId);
        outState.putString(MOCKUP_CLIENT_ID, mMockupClientId);
         // Guards saving when the helper was never created.
         if(mCoordHack != null) {
            mCoordHack.onSaveInstanceState(outState);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader id:"+id + " mMockupId:"+mMockupClientId);
        CursorLoader loader = null;
        // The loader id picks the query; both queries are scoped to this project and mockup.
        switch (id) {
            case MockupsQuery._TOKEN:
                loader = new CursorLoader(getActivity(),
                                          PopContract.buildMockupBasicUri(mProjectClientId,
                                                                     mMockupClientId),
                                          MockupsQuery.PROJECTION, null, null,
                                          "mockups.sort_order ASC");
                break;
            case CommentsQuery._TOKEN:
                // Only comments whose need-destroy flag is "0" are loaded. Ordering by creation
                // time means spot numbers follow the order in which threads were created.
                loader = new CursorLoader(getActivity(),
                                          PopContract.buildCommentsUri(mProjectClientId,
                                                                         mMockupClientId),
                                          CommentsQuery.PROJECTION, "comments_need_destroy =? ",
                                          new String[]{"0"},
                                          "comments.created_at ASC");

                break;
            default:
                // An unknown id gives a null loader.
                Log.e(TAG, "Loader invalid target");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case MockupsQuery._TOKEN:
                // Only the first row is used; an empty cursor leaves the view as it was.
                if (data.moveToFirst()) {
                    // A "fixed" mockup takes the project's dimensions; any other takes the image's
                    // own width and height.
                    boolean fixed = "fixed".equals(data.getString(
                            MockupsQuery.IMAGE_SCROLLING));
                    Pair<Integer, Integer> dimension
                            = DatabaseUtils.loadProjectDimension(getActivity(), mProjectClientId);
                    int projectWidth = dimension.first;
                    int projectHeight = dimension.second;

                    Log.d(TAG, "project w,h:" + projectWidth + ", " + projectHeight);

                    if (fixed) {
                        mMockupWidth = projectWidth;
                        mMockupHeight = projectHeight;
                    } else {
                        mMockupWidth = data.getInt(MockupsQuery.IMAGE_WIDTH);
                        mMockupHeight = data.getInt(MockupsQuery.IMAGE_HEIGHT);
                        mScaling = (float) mMockupWidth / projectWidth;
                    }
                    Log.d(TAG, "mockup w,h:" + mMockupWidth + ", " + mMockupHeight);// setting mockup
                    // In landscape, width and height are swapped so the layout matches the rotated
                    // image.
                    if (mIsPortrait) {
                        mMockupHostView.setMockupSize(mMockupWidth, mMockupHeight);
                        mCommentsGroup.setMockupDimension(mMockupWidth, mMockupHeight);
                    } else {
                        mMockupHostView.setMockupSize(mMockupHeight, mMockupWidth);
                        mCommentsGroup.setMockupDimension(mMockupHeight, mMockupWidth);
                    }

                    Log.d(TAG,
                          mMockupClientId + " fixed = " + fixed + " set mockup host:" + mMockupWidth +
                          "," + mMockupHeight);
                    mMockupHostView.invalidate();
                    String url = data.getString(MockupsQuery.IMAGE_URL);
                    String oldUrl = (String)mMockup.getTag();
                    // The image is requested only when the URL is non-empty and differs from the
                    // one stored in the view's tag, so a reload with the same URL does not fetch
                    // it again.
                    if((TextUtils.isEmpty(oldUrl) || !oldUrl.equals(url)) && !TextUtils.isEmpty(url)){
                        Log.d(TAG, "Load image:" + url);
                        ImageAttribute ia = new ImageAttribute(mMockup);
                        ia.setDoneScaleType(ImageView.ScaleType.FIT_START);
                        ia.setLoadFromThread(true);
                        ia.setApplyWithAnimation(true);

                        // The decoded size is capped at the mockup size; in landscape the cap is
                        // swapped and the image is rotated 90 degrees.
                        if (mIsPortrait) {
                            ia.setMaxSize(mMockupWidth, mMockupHeight);
                        } else {
                            ia.setMaxSize(mMockupHeight, mMockupWidth);
                            ia.setRotation(90);
                        }
                        ia.setDefaultResId(R.drawable.image_empty);
                        ia.setDefaultScaleType(ImageView.ScaleType.CENTER);
                        ia.setFailResId(R.drawable.image_empty);

                        ((Pop)getActivity().getApplication())
                                .getImageManager()
                                .getImage(url, ia);
                        // Remembers the requested URL for the comparison above.
                        mMockup.setTag(url);
                    }
                }
                break;
            case CommentsQuery._TOKEN:
                int count = data.getCount();
                // The map is rebuilt from scratch on every load, which drops threads that no
                // longer exist.
                mCommentMap = new HashMap<>();

                String currentUserId = PreferenceUtils.getStringSharePreference(getActivity(), "com.obtato.pop.pref.CURRENT_USER_ID");
                String currentProjectUserId = DatabaseUtils.getProjectUserId(getActivity(), mProjectClientId);

                // i walks the cursor, while index counts the spots created so far, starting at 1.
                for (int i = 0, index = 1; i < count; i++) {
                    data.moveToPosition(i);
                    String parentId = data.getString(CommentsQuery.PARENT_CLIENT_ID);
                    // A row without a parent is a thread root. A root with a null x or y is
                    // skipped; otherwise its own client id becomes the thread key.
                    if(TextUtils.isEmpty(parentId)) {
                        if(data.isNull(CommentsQuery.X) || data.isNull(CommentsQuery.Y)) {
                            continue;
                        }
                        parentId = data.getString(CommentsQuery.CLIENT_ID);
                    }
                    boolean notRead = "false".equals(data.getString(CommentsQuery.IS_READ));
                    // A thread seen before only updates its existing spot. The count goes up, and
                    // the unread flag is ORed, so one unread reply marks the whole spot unread.
                    if(mCommentMap.containsKey(parentId)) {
                        CommentData com = mCommentMap.get(parentId);
                        com.commentCount ++;
                        com.notRead |= notRead;
                    } else {
                        int x = data.getInt(CommentsQuery.X);
                        int y = data.getInt(CommentsQuery.Y);
                        Point corrected = mCoordHack.getRealXY(x, y);
                        String userId = data.getString(CommentsQuery.USER_ID);
                        // A spot is editable when the first row of its thread was written by the
                        // current user, or when the current user owns the project.
                        boolean editable = currentUserId.equals(userId) ? true : (currentUserId.equals(currentProjectUserId)? true : false);

                        // A position of -1 gets no entry and does not advance index. Later rows of
                        // that thread reach this branch again and are also dropped.
                        if (x == -1 || y == -1) { // no spot for comments without a position

                        } else {
                            CommentData com = new CommentData(parentId, corrected.x, corrected.y,
                                                              1,
                                                              notRead,
                                                              index++,
                                                              editable);
                            mCommentMap.put(parentId, com);
                        }
                    }
                }

                // All spot views are replaced. HashMap order is unspecified, so views are added in
                // any order, but each spot carries its own number.
                mCommentsGroup.removeAllViews();
                for(CommentData spot : mCommentMap.values()) {
                    mCommentsGroup.addComment(spot);
                }
                // Registered after every load. The observer unregisters itself when it fires, so
                // it is re-armed only once the reload has finished.
                DatabaseUtils.registerObserver(getActivity(), PopContract.buildMockupUri(mProjectClientId, mMockupClientId), mObserver);

                break;
        }
    }

    /**
     * No cursor reference is kept by this fragment, so there is nothing to clear.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public String getMockupClientId() {
        return mMockupClientId;
    }

    /**
     * Each index constant must match its column's position in PROJECTION.
     */
    private interface MockupsQuery {
        int _TOKEN = 0x1;

        String[] PROJECTION = {"title", "url", "w", "h", "scrolling"};


        int TITLE = 0;
        int IMAGE_URL = 1;
        int IMAGE_WIDTH = 2;
        int IMAGE_HEIGHT = 3;
        int IMAGE_SCROLLING = 4;
    }

    /**
     * Each index constant must match its column's position in PROJECTION; IS_READ holds the text
     * "true" or "false".
     */
    private interface CommentsQuery {
        int _TOKEN = 0x2;
        String[] PROJECTION = {"x", "y", "client_id", "parent_client_id", "is_read", "user_id"};

        int X = 0;
        int Y = 1;
        int CLIENT_ID = 2;
        int PARENT_CLIENT_ID = 3;
        int IS_READ = 4;
        int USER_ID = 5;
    }

    // Reloads the comment spots when the mockup's data changes.
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Unregistering before the restart stops further changes from triggering reloads until
            // onLoadFinished registers the observer again.
            DatabaseUtils.unregisterObserver(CommentSpotFragment.this.getActivity(), this);

            getLoaderManager().restartLoader(CommentsQuery._TOKEN, null, CommentSpotFragment.this);
        }
    };
}
