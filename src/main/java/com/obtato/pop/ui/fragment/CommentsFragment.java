/*
 * Shows the comments on one mockup of a project as a swipeable list, with a text box and send
 * button for new entries. Arguments come from getInstance or from saved state, and feed a loader
 * with id 2. That loader queries either every comment on the mockup or only one root comment and
 * its replies, depending on mRootCommentId. The loaded cursor goes to CommentsAdapter, and unread
 * rows are marked read. New text is written through DatabaseUtils as a root comment at the
 * translated spot or as a reply, while mOpenList records swiped-open rows so back closes them
 * before leaving.
 */
package com.obtato.pop.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.obtato.pop.Pop;
import com.obtato.pop.R;
import com.obtato.pop.data.SparseBooleanArrayParcelable;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.HelpActivity;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.IosCoordinateHack;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;
import com.obtato.pop.util.ViewUtils;

import idv.jason.lib.imagemanager.ImageAttribute;
import idv.jason.lib.imagemanager.ImageManager;

public class CommentsFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>{

    public static final String TAG = CommentsFragment.class.getSimpleName();

    public static final String DATA_PROJECT_ID = "project_id";
    public static final String DATA_MOCKUP_ID = "mockup_id";
    public static final String DATA_COMMENT_CLIENT_ID = "comment_client_id";
    public static final String DATA_X = "x";
    public static final String DATA_Y = "y";

    private int mState = -1;
    /**
     * Spot coordinates for a new root comment; if either is -1, addComment stores the comment at
     * -1,-1 and keeps no root id.
     */
    private int mX = -1 ;
    private int mY = -1;
    /**
     * Row count of the last non-empty load; zero tells addComment that the next entry starts a new
     * root comment.
     */
    private int mCommentCount = 0;

    private String mProjectClientId;
    private String mMockupId;
    /**
     * Null or empty means the whole mockup's comments are listed; otherwise only this comment and
     * its replies are listed. addComment sets it after creating a spot comment.
     */
    private String mRootCommentId;
    private SwipeListView mList;
    private EditText mComment;

    private CommentsAdapter mAdapter;
    /**
     * Maps list position to whether that row is swiped open, filled by mListener and cleared on
     * back.
     */
    private SparseBooleanArrayParcelable mOpenList = new SparseBooleanArrayParcelable();

    private IosCoordinateHack mCoordHack;

    /**
     * Packs the values under the DATA_ keys that onCreate and onSaveInstanceState read and write.
     */
    public static CommentsFragment getInstance(String projectId, String mockupId, String comment_client_id, int x, int y) {
        Bundle data = new Bundle();
        data.putString(DATA_PROJECT_ID, projectId);
        data.putString(DATA_MOCKUP_ID, mockupId);
        data.putString(DATA_COMMENT_CLIENT_ID, comment_client_id);
        data.putInt(DATA_X, x);
        data.putInt(DATA_Y, y);
        CommentsFragment fragment= new CommentsFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data;
        // Saved state wins over the arguments, so a root id created by addComment after launch
        // survives recreation, because onSaveInstanceState writes the current fields.
        if (savedInstanceState!=null) data = savedInstanceState;
        else data = getArguments();

        mProjectClientId = data.getString(DATA_PROJECT_ID);
        mMockupId = data.getString(DATA_MOCKUP_ID);
        mRootCommentId = data.getString(DATA_COMMENT_CLIENT_ID);
        // Bundle.getInt returns 0 for a missing key, so a bundle without coordinates yields 0,0
        // rather than -1,-1.
        mX = data.getInt(DATA_X);
        mY = data.getInt(DATA_Y);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);

        mCoordHack = new IosCoordinateHack(getActivity());
        // The coordinate helper gets the same bundle and the project id; getRawXY in addComment
        // relies on it.
        mCoordHack.onCreate(data, mProjectClientId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DATA_PROJECT_ID, mProjectClientId);
        outState.putString(DATA_MOCKUP_ID, mMockupId);
        outState.putString(DATA_COMMENT_CLIENT_ID, mRootCommentId);
        outState.putInt(DATA_X, mX);
        outState.putInt(DATA_Y, mY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_comments, container, false);
        mList = (SwipeListView)root.findViewById(R.id.list);
        Point p = ViewUtils.obtainDisplaySize(getActivity());
        // The left offset is the display width minus a fixed dimension, e.g. 1080 - 200 = 880
        // pixels.
        mList.setOffsetLeft(p.x - getResources().getDimension(R.dimen.comment_spot_list_left_offset));
        mList.setSwipeListViewListener(mListener);
        mAdapter = new CommentsAdapter(getActivity());
        mList.setAdapter(mAdapter);
        mComment = (EditText)root.findViewById(R.id.comment_content);
        mComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Search, done, or a hardware Enter key-down all submit; returning true consumes
                // the event so the editor does not also handle it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    addComment(textView.getText().toString());
                    textView.setText("");
                    textView.clearFocus();
                    return true;
                }
                return false;
            }
        });
        // The send button runs the same submit, clear and unfocus steps as the editor action.
        root.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addComment(mComment.getText().toString());
                mComment.setText("");
                mComment.clearFocus();
            }
        });
        return root;
    }

    @Override
    public void onBackPressed() {
        // Back first closes any swiped-open rows and forgets them; only with none open does it
        // close the fragment.
        if (isListOpened()) {
            mList.closeOpenedItems();
            mOpenList.clear();
        } else onCloseFragment(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting on every resume reloads the list after returning from another screen; id 2 is
        // the only id the callbacks handle.
        getLoaderManager().restartLoader(2, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared first so that only this fragment's items show. The help menu is
        // added only in whole-mockup mode and only when mState is not -1.
        menu.clear();
        if (TextUtils.isEmpty(mRootCommentId) && mState!=-1)
            inflater.inflate(R.menu.fragment_comment, menu);

    }

    private void hideSoftwareKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up is treated like back, but the event is reported as unhandled.
            case android.R.id.home:
                onBackPressed();
                return false;
            case R.id.menu_fragment_comment_help:
                startActivity(HelpActivity.newIntent(getActivity(), CommentsFragment.class));
                return true;

        }
        return false;
    }

    /**
     * Binds comment rows from the loader's cursor; an empty cursor is shown as one placeholder
     * row.
     */
    private class CommentsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ImageManager mImageManager;
        private Cursor cursor = null;
        private final String mCurrentUserId;
        private final String mProjectUserId;

        /**
         * The delete button's tag holds the row's client id, set in getView. Deleting the last
         * row, or the root in thread mode, closes the fragment; any other delete reloads the list.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String client_id =  (String)view.getTag();
                DatabaseUtils.deleteComment(getActivity(), mProjectClientId, mMockupId, client_id);
                if (mAdapter.getCount()==1) onCloseFragment(TAG);
                if (TextUtils.isEmpty(mRootCommentId)) {
                    getLoaderManager().restartLoader(2, null, CommentsFragment.this);
                } else {
                    if (mRootCommentId.equals(client_id)) onCloseFragment(TAG);
                    else getLoaderManager().restartLoader(2, null, CommentsFragment.this);
                }
                mList.closeOpenedItems();
            }
        };

        public CommentsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mImageManager = ((Pop)getActivity().getApplication()).getImageManager();
            // Both ids are read once, when the adapter is built, and then decide on every row
            // whether delete is enabled.
            mCurrentUserId = PreferenceUtils.getStringSharePreference(getActivity(), "com.obtato.pop.pref.CURRENT_USER_ID");
            mProjectUserId = DatabaseUtils.getProjectUserId(getActivity(), mProjectClientId);
        }

        public void setupCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Null cursor gives 0 rows. An empty cursor gives 1, for the placeholder. Otherwise
            // the cursor's count, e.g. 3 comments give 3.
            return cursor!=null ? (cursor.getCount() == 0 ? 1 : cursor.getCount()) : 0;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private class ViewHolder {
            public ImageView avatar;
            public TextView name;
            public TextView comment;
            public TextView createdTime;
            public View deleteButton;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0, the BaseAdapter default, is a comment row and type 1 is the placeholder, so
            // the list never recycles one layout as the other.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Only reached once getCount is non-zero, which requires a non-null cursor.
            return cursor.getCount()==0 ? 1 : super.getItemViewType(position);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (cursor.getCount()==0) {
                // The placeholder is inflated fresh every time and the recycled view is ignored.
                view = mInflater.inflate(R.layout.item_empty_comment, viewGroup, false);
            } else {
                ViewHolder holder;
                if(view == null) {
                    view = mInflater.inflate(R.layout.item_comment,viewGroup,false);
                    holder = new ViewHolder();
                    holder.avatar = (ImageView)view.findViewById(R.id.avatar);
                    holder.name = (TextView)view.findViewById(R.id.text_name);
                    holder.comment = (TextView)view.findViewById(R.id.text_comment);
                    holder.createdTime = (TextView)view.findViewById(R.id.created_time);
                    holder.deleteButton = view.findViewById(R.id.delete);
                    // The listener is attached once per inflated row; per-row data reaches it only
                    // through the tag set below.
                    holder.deleteButton.setOnClickListener(clickListener);
                    view.setTag(holder);
                }else {
                    holder = (ViewHolder)view.getTag();
                }

                // If the cursor cannot reach this position, the recycled row keeps its previous
                // contents.
                if(cursor.moveToPosition(i)) {
                    boolean editable = false;
                    String userId = cursor.getString(CommentsUserQuery.USER_ID);
                    // Delete is allowed for the comment's author, or for any comment when the
                    // current user owns the project.
                    if (mCurrentUserId.equals(userId) || mCurrentUserId.equals(mProjectUserId)) editable = true;

                    ImageAttribute attr = new ImageAttribute(holder.avatar);
                    attr.setDoneScaleType(ImageView.ScaleType.CENTER_CROP);
                    String avatarUrl = cursor.getString(CommentsUserQuery.AVATAR);
                    // Avatar URLs may come without a scheme
                    if (!TextUtils.isEmpty(avatarUrl)&&!avatarUrl.contains("http:")&&!avatarUrl.contains("https:")) avatarUrl = "http:"+avatarUrl;
                    mImageManager.getImage(avatarUrl, attr);
                    holder.name.setText(cursor.getString(CommentsUserQuery.NAME));
                    holder.comment.setText(cursor.getString(CommentsUserQuery.CONTENT));
                    String createTime= cursor.getString(CommentsUserQuery.CREATED_AT);
                    // Shown with the pattern "hh:mm", i.e. hours and minutes only.
                    holder.createdTime.setText(StringUtils.formatTime(createTime, "hh:mm"));
                    holder.deleteButton.setTag(cursor.getString(CommentsUserQuery.CLIENT_ID));
                    if (editable) holder.deleteButton.setEnabled(true);
                    else holder.deleteButton.setEnabled(false);
                }
            }
            return view;
        }
    }

    /**
     * The keyboard is hidden and the list scrolled before the blank check, so even an empty submit
     * dismisses the keyboard.
     */
    private void addComment(String content) {
        hideSoftwareKeyboard();
        // mCommentCount is one past the last row index, so this scrolls to the end.
        mList.smoothScrollToPosition(mCommentCount);
        if (TextUtils.isEmpty(content)||content.trim().length()==0) return;
        // With no loaded comments the entry becomes a root with no parent. If a spot exists, the
        // returned id is kept so the reload that follows switches to thread mode.
        if (mCommentCount==0) {
            if (mX!=-1&&mY!=-1) {
                Point rawxy = mCoordHack.getRawXY(mX, mY);
                String clientId = DatabaseUtils.addComment(getActivity(), mProjectClientId, mMockupId, null, content, rawxy.x, rawxy.y);
                mRootCommentId = clientId;
            }
            else DatabaseUtils.addComment(getActivity(), mProjectClientId, mMockupId, null, content, -1, -1);
            getLoaderManager().restartLoader(2, null, this);
        } else {
            // Later entries are stored as replies to mRootCommentId, and no loader restart is
            // issued here.
            DatabaseUtils.addComment(getActivity(), mProjectClientId, mMockupId, mRootCommentId, content, -1, -1);
        }

    }

    /**
     * True if any recorded position is currently open.
     */
    private boolean isListOpened() {
        for (int i=0; i<mOpenList.size();i++)
            if (mOpenList.valueAt(i)) return true;
        return false;
    }

    /**
     * Records each row's open or closed state by position for isListOpened.
     */
    private BaseSwipeListViewListener mListener = new BaseSwipeListViewListener() {
        @Override
        public void onOpened(int position, boolean toRight) {
            super.onOpened(position, toRight);
            mOpenList.put(position, true);
        }

        @Override
        public void onClosed(int position, boolean fromRight) {
            super.onClosed(position, fromRight);
            mOpenList.put(position, false);
        }
    };

    private interface CommentsUserQuery {

        /**
         * Column order here must match the index constants below, which the adapter and
         * onLoadFinished use with getString.
         */
        String[] PROJECTION = {
                "content",
                "created_at",
                "is_read",
                "client_id",
                "user_id",
                "avatar",
                "name"
        };

        int CONTENT = 0;
        int CREATED_AT = 1;
        int IS_READ = 2;
        int CLIENT_ID = 3;
        int USER_ID = 4;
        int AVATAR = 5;
        int NAME = 6;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case 2:
                // Whole-mockup mode lists every comment on the mockup, oldest first.
                if (TextUtils.isEmpty(mRootCommentId))
                    loader = new CursorLoader(getActivity(), PopContract.buildCommentsUserUri(mProjectClientId, mMockupId), CommentsUserQuery.PROJECTION, null, null, "comments.created_at ASC");
                else {
                    String[] projection = CommentsUserQuery.PROJECTION;
                    // Thread mode keeps the root row plus rows whose parent is the root, skipping
                    // rows whose comments_need_destroy is "0"-mismatched, i.e. only rows with
                    // value 0.
                    loader = new CursorLoader(getActivity(), PopContract.buildCommentsUserUri(mProjectClientId, mMockupId), projection,
                            " ( client_id=? OR parent_client_id =? ) AND comments_need_destroy =? ",
                            new String[]{mRootCommentId, mRootCommentId, "0"},
                            "comments.created_at ASC");
                }
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 2:
                int size = cursor.getCount();
                // A non-empty result updates mCommentCount and enables the list with dividers. An
                // empty one disables it and hides dividers, but leaves mCommentCount unchanged.
                if (cursor.getCount()>0) {
                    mCommentCount = cursor.getCount();
                    mList.setDividerHeight((int) getResources().getDimension(R.dimen.divider_height));
                    mList.setEnabled(true);
                } else {
                    mList.setDividerHeight(0);
                    mList.setEnabled(false);
                }
                // Any row whose is_read is not the string "true" is marked read, one DatabaseUtils
                // call per row.
                for (int i=0; i<size; i++) {
                    cursor.moveToPosition(i);
                    boolean isRead = "true".equals(cursor.getString(CommentsUserQuery.IS_READ));
                    if (!isRead) DatabaseUtils.updateCommentRead(getActivity(), mProjectClientId, mMockupId, cursor.getString(CommentsUserQuery.CLIENT_ID));
                }
                mAdapter.setupCursor(cursor);
                Log.d(TAG, "load finish");
                // Registers change notification on the mockup's comments URI for the new cursor.
                DatabaseUtils.registerCursorNotification(getActivity(), cursor, PopContract.buildCommentsUri(mProjectClientId, mMockupId));
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only logs; the adapter keeps its current cursor reference.
        Log.d(TAG, "reset");
    }
}
