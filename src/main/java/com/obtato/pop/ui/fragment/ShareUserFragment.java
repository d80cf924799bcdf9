/*
 * Shows the members of one project and lets the user add members by searching, inviting by email
 * or deleting them. On creation it reads a project id and a state flag, starts cursor loaders for
 * the project's members and the signed-in user's own row, and starts a background fetch of the
 * project's users. The search action view drives a debounced query: fewer than three characters
 * shows up to five recently added users, text containing @ offers an email invite, and anything
 * else runs a server search. All four list adapters share createItemView and fillView. Their
 * buttons lead to background tasks, and adding is refused once mProjectUserIds reaches mLimit.
 */
package com.obtato.pop.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.Pop;
import com.obtato.pop.R;
import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.event.RenewPlanEvent;
import com.obtato.pop.popapp.UsersHandler;
import com.obtato.pop.popapp.model.User;
import com.obtato.pop.popapp.model.UserDetails;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.widget.CircleImageView;
import com.obtato.pop.ui.widget.PopupMenu;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;

import de.greenrobot.event.EventBus;

import idv.jason.lib.imagemanager.ImageAttribute;
import idv.jason.lib.imagemanager.ImageManager;

import java.util.ArrayList;

/**
 * Listens both for loader results and for SearchView text events; mSearchView, mMenuItem and
 * mRecentTitle must all be set before any search callback runs.
 */
public class ShareUserFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

    /**
     * Used as the log tag and as the key passed to onCloseFragment when the fragment closes.
     */
    public static final String TAG = ShareUserFragment.class.getSimpleName();
    /**
     * Set in onAttach from the host activity; the search expand and collapse callbacks call it, so
     * the host is expected to implement MemberSettingListener.
     */
    private MemberSettingListener mListener;

    /**
     * Loader ids for the project's members, the recent-suggestion list and the signed-in user's
     * row; onLoadFinished and onCreateLoader switch on them.
     */
    private static final int USER_PROJECT_LOADER = 1;
    private static final int SUGGESTION_LOADER = 2;
    private static final int CURRENT_USER_LOADER = 3;

    /**
     * Debounce delay in milliseconds; typing "abcd" quickly replaces the pending runnable on each
     * key, so only "abcd" is searched, 500 ms after the last key.
     */
    private static final int SEARCH_DELAY = 500;

    /**
     * Keys shared by getInstance's arguments, onCreate and onSaveInstanceState.
     */
    public static String PROJECT_ID = "project_id";
    public static String STATE = "state";

    /**
     * Created with the constructing thread's looper and used only to post and cancel
     * SearchRunnable.
     */
    private Handler mHandler = new Handler();
    /**
     * Value 1 shows the add-member item and each member's more button; 2 shows the item disabled;
     * other values leave the item as inflated.
     */
    private int mState;
    private MenuItem mMenuItem;
    private SearchView mSearchView;
    private ListView mList;
    private View mHintNoUser;
    private ImageManager mImageManager;
    private LayoutInflater mInflater;
    private SearchUserTask mSearchTask;
    private View mNoResult;
    private String mProjectId;
    private String mCurrentUser;
    /**
     * Member cap read from max_member_limit; it stays 0 until the current-user loader delivers a
     * row, so every add is refused before then.
     */
    private int mLimit;
    private Cursor mCurrentMembers;
    private View mRecentTitle;
    private PopupMenu mProjectPopups;
    /**
     * Pending debounce callback; the previous one is removed before each new post.
     */
    private SearchRunnable mRunnable;
    /**
     * Row whose more button opened the popup; the popup's delete entry reads its id.
     */
    private ActionHolder mCurrentTargetUser;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener is only logged, leaving mListener null.
        try {
            mListener = (MemberSettingListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "activity must implement fragment listener");
        }
    }

    /**
     * Stores the project id and state as arguments; onCreate reads them only when there is no
     * saved state.
     */
    public static ShareUserFragment getInstance(String projectId, int state) {
        ShareUserFragment fragment = new ShareUserFragment();
        Bundle arg = new Bundle();
        arg.putString(PROJECT_ID, projectId);
        arg.putInt(STATE, state);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Deferred search posted by onQueryTextChange; it runs the same path as a submit with enter
     * set to false.
     */
    private class SearchRunnable implements Runnable {

        private String mKeyword;

        public SearchRunnable(String s) {
            mKeyword = s;
        }

        @Override
        public void run() {
            searchWithKeyword(mKeyword, false);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String keyword) {
        Log.d(TAG, "submit:" + keyword);
        searchWithKeyword(keyword, true);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String keyword) {
        Log.d(TAG, "change:" + keyword);
        // An empty query still triggers a search when the field has focus or the recent list is
        // showing, which brings back the recent suggestions. An empty change after focus is lost
        // and the title is hidden is ignored.
        if (!TextUtils.isEmpty(keyword) || (mSearchView.hasFocus() || mRecentTitle.getVisibility() != View.GONE)) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = new SearchRunnable(keyword);
            mHandler.postDelayed(mRunnable , SEARCH_DELAY);
        }
        return true;
    }

    private void searchWithKeyword(String keyword, boolean enter) {
        // Any earlier "no results" message is cleared before the new search.
        mNoResult.setVisibility(View.GONE);
        // Cancelling the older task keeps its late result from replacing the newer list, since
        // a cancelled AsyncTask does not run onPostExecute.
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
        if (keyword.length() < 3) {
            // show recent user
            getLoaderManager().restartLoader(SUGGESTION_LOADER, null, ShareUserFragment.this);
            mRecentTitle.setVisibility(View.VISIBLE);
        } else if (keyword.contains("@")){
            // invite by email
            InviteByEmailAdapter adapter;
            adapter = new InviteByEmailAdapter(keyword);
            mList.setAdapter(adapter);
        } else {
            mRecentTitle.setVisibility(View.GONE);
            mSearchTask = new SearchUserTask(getActivity(), keyword);
            mSearchTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Must exist before any loader or adapter reads it.
        mProjectUserIds = new ArrayList<>();

        mImageManager = ((Pop) getActivity().getApplication()).getImageManager();
        mInflater = LayoutInflater.from(getActivity());

        // The signed-in user's id; it builds the current-user loader URI and hides that user in
        // search results.
        mCurrentUser = PreferenceUtils.getStringSharePreference(getActivity(), "com.obtato.pop.pref.CURRENT_USER_ID");

        // Restored values win over the arguments, so state survives recreation.
        if (savedInstanceState == null) {
            mProjectId = getArguments().getString(PROJECT_ID);
            mState = getArguments().getInt(STATE);
        } else {
            mProjectId = savedInstanceState.getString(PROJECT_ID);
            mState = savedInstanceState.getInt(STATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written back so onCreate can restore them after recreation.
        outState.putString(PROJECT_ID, mProjectId);
        outState.putInt(STATE, mState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_share_user, container, false);

        // Opens the search from the empty-list hint; mMenuItem comes from onCreateOptionsMenu, so
        // the menu must already be built.
        root.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHintNoUser.setVisibility(View.GONE);
                mRecentTitle.setVisibility(View.VISIBLE);
                mMenuItem.expandActionView();
            }
        });

        mList = (ListView) root.findViewById(R.id.list);
        mHintNoUser = root.findViewById(R.id.no_user_hint);
        mHintNoUser.setVisibility(View.GONE);
        // Fetches the project's users in the background; its result is not used, since
        // onPostExecute only clears the field.
        mProjectUserTask = new ProjectUserTask(getActivity(), mProjectId);
        mProjectUserTask.execute();

        // The popup has one entry, so position 0 is delete.
        mProjectPopups = new PopupMenu(getActivity(), R.layout.item_popup_drawable_list,
                R.id.list, (int) getResources().getDimension(R.dimen.share_project_popup_width),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mProjectPopups.addTextMenuItem(R.string.DELETE);
        mProjectPopups.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public void onItemClick(int position, View anchor, int popMenuId) {
                switch (position) {
                    case 0: // delete
                        // Deletes only when the tapped row carried a user id, which only member
                        // rows set.
                        if (mCurrentTargetUser != null && !TextUtils.isEmpty(mCurrentTargetUser.id)) {
                            new DeleteUserTask().execute(mProjectId, mCurrentTargetUser.id);
                        }
                        break;
                }

                mProjectPopups.dismiss();
            }
        });
        mProjectPopups.setXOffsetDip(-90);

        mNoResult = root.findViewById(R.id.no_results);
        mRecentTitle = root.findViewById(R.id.recent_used_members);
        // initLoader reuses an existing loader after recreation; the collapse and menu paths use
        // restartLoader to force fresh queries.
        getLoaderManager().initLoader(USER_PROJECT_LOADER, null, this);
        getLoaderManager().initLoader(CURRENT_USER_LOADER, null, this);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Nothing is set up unless the menu already contains the add-member item.
        if (menu.findItem(R.id.menu_member_setting_add_member) != null) {

            if (mState == 1) {
                menu.findItem(R.id.menu_member_setting_add_member).setVisible(true);
            } else if (mState == 2){
                menu.findItem(R.id.menu_member_setting_add_member).setVisible(true);
                menu.findItem(R.id.menu_member_setting_add_member).setEnabled(false);
            }

            // The first menu item is taken as the search item that gets expanded and collapsed
            // elsewhere.
            mMenuItem = menu.getItem(0);
            mSearchView =  (SearchView) menu.findItem(R.id.menu_member_setting_add_member).getActionView();
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focus) {
                    Log.d(TAG, "query focus change:" + focus);
                    // Leaving an empty search field closes the search and hides the recent title.
                    if (!focus) {
                        if (mSearchView.getQuery().length() == 0) {
                            mMenuItem.collapseActionView();
                            mRecentTitle.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // On expand the host is told a query has started. On collapse focus is cleared and the
            // member loader restarts, so the member list replaces any search results.
            MenuItemCompat.setOnActionExpandListener(mMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    mListener.onMemberQueryStart();
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {

                    mSearchView.clearFocus();
                    mListener.onMemberQueryEnd();
                    mRecentTitle.setVisibility(View.GONE);
                    getLoaderManager().restartLoader(USER_PROJECT_LOADER, null, ShareUserFragment.this);
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only home reports the event as handled; the add-member case returns false so normal menu
        // processing still continues.
        boolean handle = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handle = true;
                break;
            case R.id.menu_member_setting_add_member:
                mHintNoUser.setVisibility(View.GONE);
                mRecentTitle.setVisibility(View.VISIBLE);
                getLoaderManager().restartLoader(SUGGESTION_LOADER, null, ShareUserFragment.this);
                break;
            default:
        }
        return handle;
    }

    @Override
    public void onBackPressed() {
        onCloseFragment(TAG);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        CursorLoader cursorLoader = null;
        switch(id) {
            case USER_PROJECT_LOADER:
                Uri uri = PopContract.Projects.buildProjectUserUri(DatabaseUtils.getProjectServerIdFromClientId(getActivity(), mProjectId));
                cursorLoader = new CursorLoader(getActivity(), uri, null, null, null, "manual_added_at ASC");
                break;
            case SUGGESTION_LOADER:
                cursorLoader = new CursorLoader(getActivity(), PopContract.Users.CONTENT_URI, null, "manual_added_at IS NOT NULL", null, "manual_added_at DESC LIMIT 5");
                break;
            case CURRENT_USER_LOADER:
                cursorLoader = new CursorLoader(getActivity(), PopContract.Users.buildUserUri(mCurrentUser), null, null, null, null);
                break;
        }
        return cursorLoader;
    }

    public interface MemberSettingListener {
        public abstract void onMemberQueryStart();
        public abstract void onMemberQueryEnd();
    }

    /**
     * User ids from the latest member cursor; used to enforce the member limit and to mark rows as
     * already added.
     */
    private ArrayList<String> mProjectUserIds;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(TAG, "cursor loader finish with count = " + cursor.getCount());
        int count = cursor.getCount();
        switch (loader.getId()) {
            case USER_PROJECT_LOADER:
                // Registers the cursor for change notifications on the user-project table, so
                // member changes can reload it.
                DatabaseUtils.registerCursorNotification(getActivity(), cursor, PopContract.UserProject.CONTENT_URI);
                // store all user ids
                mProjectUserIds.clear();
                int index = cursor.getColumnIndex("user_id");
                cursor.moveToPosition(-1);
                // Iterates from before the first row; the adapter uses moveToPosition, so leaving
                // the cursor past the end is harmless.
                while (cursor.moveToNext()) {
                    mProjectUserIds.add(cursor.getString(index));
                }

                if (cursor.getCount() > 0) {
                    mHintNoUser.setVisibility(View.GONE);
                } else {
                    mHintNoUser.setVisibility(View.VISIBLE);
                }

                CurrentUserAdapter adapter;
                adapter = new CurrentUserAdapter(getActivity(), cursor);
                mList.setAdapter(adapter);
                break;
            case SUGGESTION_LOADER:
                // An empty suggestion cursor leaves whatever adapter the list already has.
                if (count > 0) {
                    User[] users = new User[count];
                    for (int i = 0; i < count; i++) {
                        cursor.moveToPosition(i);
                        users[i] = new User();
                        // Copies each row into a User, so the adapter holds no cursor.
                        users[i].avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                        users[i].name = cursor.getString(cursor.getColumnIndex("name"));
                        users[i].email = cursor.getString(cursor.getColumnIndex("email"));
                        users[i].server_id = cursor.getString(cursor.getColumnIndex("user_id"));
                    }
                    SuggestAdapter sugAdapter;
                    sugAdapter = new SuggestAdapter(getActivity(),users);
                    mList.setAdapter(sugAdapter);

                }
                break;
            case CURRENT_USER_LOADER:
                mCurrentMembers = cursor;
                // The limit is taken from the first row only; an empty cursor leaves mLimit
                // unchanged.
                if (cursor.moveToFirst()) {
                    mLimit = cursor.getInt(cursor.getColumnIndex("max_member_limit"));
                }
                DatabaseUtils.registerCursorNotification(getActivity(), cursor, PopContract.Users.buildUserUri(mCurrentUser));
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) { }

    private ProjectUserTask mProjectUserTask;

    /**
     * Runs UsersHandler.getProjectUsers off the main thread for the project passed at creation.
     */
    private class ProjectUserTask extends AsyncTask<Void, Void, UserDetails[]> {

        private Context mContext;
        private String mProjectId;

        public ProjectUserTask(Context context, String projectId) {
            mContext = context;
            mProjectId = projectId;
        }

        @Override
        protected UserDetails[] doInBackground(Void... params) {
            Log.d(TAG, "Acquiring project users");
            return UsersHandler.getProjectUsers(mContext, mProjectId);
        }

        @Override
        protected void onPostExecute(UserDetails[] user) {
            mProjectUserTask = null;
        }
    }

    /**
     * Member rows tag the more button with an ActionHolder; other adapters tag it with a String
     * but hide the button, so this cast only meets ActionHolders.
     */
    private View.OnClickListener mMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mProjectPopups.show(view);
            mCurrentTargetUser = (ActionHolder) view.getTag();
        }
    };

    private View.OnClickListener mAddMemberClickButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // With mLimit 5 and five ids stored, the size check fails and the upgrade dialog
            // appears instead of an invite.
            if (mProjectUserIds.size() < mLimit) {
                ActionHolder holder = (ActionHolder) view.getTag();
                InviteUserTask task = new InviteUserTask(holder.email, holder.name);
                task.execute();
            } else {
                new MaterialDialog.Builder(getActivity())
                        .content(R.string.OVER_LIMIT_MEMBER)
                        .positiveText(R.string.upgrade_plan)
                        .negativeText(R.string.CANCEL)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                // The positive button posts a RenewPlanEvent on the default
                                // EventBus for whichever subscriber handles plan renewal.
                                EventBus.getDefault().post(new RenewPlanEvent(true, false));
                            }
                        })
                        .show();

            }
        }
    };

    /**
     * Invites one email to mProjectId in the background, then reports success or failure with a
     * toast.
     */
    private class InviteUserTask extends AsyncTask<Void, Void, Boolean> {

        private String mEmail;
        private String mName;
        public InviteUserTask(String email, String name) {
            mEmail = email;
            mName = name;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return UsersHandler.inviteUser(getActivity(), mProjectId, mEmail);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The toast names the user, falling back to the email for invite-by-email rows
                // that carry a null name.
                if (TextUtils.isEmpty(mName)) {
                    Toast.makeText(getActivity(), getString(R.string.user_added, mEmail), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.user_added, mName), Toast.LENGTH_SHORT).show();
                }
                // Collapsing the search triggers the collapse listener, which reloads the member
                // list.
                mMenuItem.collapseActionView();
            } else {
                Toast.makeText(getActivity(), R.string.ERROR, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * ids[0] is the project id and ids[1] the user id, in the order passed by the popup's delete
     * entry; nothing happens after completion.
     */
    private class DeleteUserTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... ids) {
            UsersHandler.deleteUser(getActivity(), ids[0], ids[1]);
            return null;
        }

    }

    /**
     * Cached child views of one list row, stored as the row's tag by createItemView.
     */
    class ViewHolder {
        public CircleImageView mAvatar;
        public TextView mName;
        public View mMore;
        public View mInvited;
        public Button mAdd;
    }

    /**
     * Button payload; only the three-argument form sets id, which the delete path needs.
     */
    class ActionHolder {
        public String email;
        public String name;
        public String id;

        public ActionHolder(String email, String name) {
            this.email = email;
            this.name = name;
        }

        public ActionHolder(String id, String email, String name) {
            this.id = id;
            this.email = email;
            this.name = name;
        }
    }

    /**
     * Reuses a recycled row as is; only a newly inflated row gets its holder and the more-button
     * listener.
     */
    private View createItemView(View item, ViewGroup parent) {
        if (item == null) {
            item = mInflater.inflate(R.layout.item_share_user, parent, false);
            ViewHolder holder = new ViewHolder();

            holder.mAvatar = (CircleImageView) item.findViewById(R.id.avatar);
            holder.mAdd= (Button) item.findViewById(R.id.button_join);
            holder.mName = (TextView) item.findViewById(R.id.text_name);
            holder.mMore = item.findViewById(R.id.more);
            holder.mInvited = item.findViewById(R.id.invited);

            holder.mMore.setOnClickListener(mMoreClickListener);
            item.setTag(holder);
        }
        return item;
    }

    /**
     * The avatar's tag holds the last requested URL, so a recycled row showing the same URL skips
     * a reload. An empty URL leaves the current image.
     */
    private void fillView(ViewHolder holder, String avatarUrl, String email, String name) {
        String originUrl = (String) holder.mAvatar.getTag();
        if (!TextUtils.isEmpty(avatarUrl) && !avatarUrl.equals(originUrl)) {
            ImageAttribute attr = new ImageAttribute(holder.mAvatar);
            attr.setApplyWithAnimation(false);
            attr.setLoadFromThread(true);
            attr.setDoneScaleType(ImageView.ScaleType.CENTER_CROP);
            if (!avatarUrl.contains("http:") && !avatarUrl.contains("https:")) {
                avatarUrl = "http:" + avatarUrl;
            }
            holder.mAvatar.setDependHeight(true);
            mImageManager.getImage(avatarUrl, attr);
            holder.mAvatar.setTag(avatarUrl);
        }

        // While the query contains @, rows show the email in place of the name.
        if (mSearchView.getQuery().toString().contains("@")) {
            holder.mName.setText(email);
        } else {
            holder.mName.setText(name);
        }

        // Every row gets a two-argument ActionHolder, so add actions carry email and name but no
        // id.
        holder.mAdd.setTag(new ActionHolder(email, name));
        holder.mAdd.setOnClickListener(mAddMemberClickButtonListener);
    }

    /**
     * Shows the recent users from the suggestion loader; every row has an add button and no more
     * button.
     */
    private class SuggestAdapter extends BaseAdapter {

        private User[] mUsers;

        public SuggestAdapter(Context context, User[] us) {
            mUsers = us;
        }

        @Override
        public int getCount() {
            return mUsers.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View item = null;
            if (mUsers != null) {
                item = createItemView(view, parent);
                ViewHolder holder = (ViewHolder) item.getTag();
                User user = mUsers[position];
                fillView(holder, user.avatar, user.email, user.name);
                holder.mMore.setVisibility(View.GONE);
                holder.mAdd.setVisibility(View.VISIBLE);
                holder.mMore.setTag(user.server_id);
                // Users already in the project get a disabled "added" button.
                if (mProjectUserIds.contains(user.server_id)) {
                    holder.mAdd.setEnabled(false);
                    holder.mAdd.setText(R.string.added);
                } else {
                    holder.mAdd.setEnabled(true);
                    holder.mAdd.setText(R.string.add);
                }
            }
            return item;
        }
    }

    /**
     * Shows the project's members straight from the loader cursor, moving to each row's position
     * when it is drawn.
     */
    private class CurrentUserAdapter extends BaseAdapter {
        private Cursor mCursor;
        private String mCurrentUserId;

        public CurrentUserAdapter(Context context, Cursor cursor) {
            mCurrentUserId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
            mCursor = cursor;
        }

        @Override
        public int getCount() {
            return mCursor != null ? mCursor.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            String id = null;
            if (mCursor != null) {
                mCursor.moveToPosition(position);
                id = mCursor.getString(mCursor.getColumnIndex("user_id"));
            }
            return id;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View item = null;
            if (mCursor != null) {
                item = createItemView(view, parent);
                ViewHolder holder = (ViewHolder) item.getTag();

                mCursor.moveToPosition(position);
                // Only state 1 shows the more button, the only route to delete.
                if (mState == 1) {
                    holder.mMore.setVisibility(View.VISIBLE);
                } else {
                    holder.mMore.setVisibility(View.GONE);
                }
                holder.mAdd.setVisibility(View.GONE);

                String email = mCursor.getString(mCursor.getColumnIndex("email"));
                String name = mCursor.getString(mCursor.getColumnIndex("name"));
                String id = mCursor.getString(mCursor.getColumnIndex("user_id"));

                fillView(holder, mCursor.getString(mCursor.getColumnIndex("avatar")),
                        email, name);

                // is_registered is compared as the string "false"; INVISIBLE keeps the label's
                // space so rows stay aligned.
                if ("false".equals(mCursor.getString(mCursor.getColumnIndex("is_registered")))) {
                    holder.mInvited.setVisibility(View.VISIBLE);
                } else {
                    holder.mInvited.setVisibility(View.INVISIBLE);
                }

                // The more tag carries the id that the delete popup needs.
                holder.mMore.setTag(new ActionHolder(id, email, name));
            }
            return item;
        }
    }

    /**
     * Shows server search results; a null array counts as zero rows, so the list goes empty.
     */
    private class SearchResultUserAdapter extends BaseAdapter {

        private String mCurrentUserId;
        private User[] mUsers;

        public SearchResultUserAdapter(Context context, User[] us) {
            mCurrentUserId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
            mUsers = us;
        }

        @Override
        public int getCount() {
            return mUsers != null ? mUsers.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return mUsers != null ? mUsers[position].server_id : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View item = null;
            if (mUsers != null) {
                item = createItemView(view, parent);
                ViewHolder holder = (ViewHolder) item.getTag();
                User user = mUsers[position];
                fillView(holder, user.avatar, user.email, user.name);

                holder.mMore.setVisibility(View.GONE);
                // The signed-in user's own row keeps its space but has no add button.
                if (user.server_id.equals(mCurrentUserId)) {
                    holder.mAdd.setVisibility(View.INVISIBLE);
                } else if (mProjectUserIds.contains(user.server_id)) {
                    holder.mAdd.setText(R.string.added);
                    holder.mAdd.setEnabled(false);
                    holder.mAdd.setVisibility(View.VISIBLE);
                } else {
                    holder.mAdd.setText(R.string.add);
                    holder.mAdd.setEnabled(true);
                    holder.mAdd.setVisibility(View.VISIBLE);
                }
                holder.mMore.setTag(user.server_id);
            }
            return item;
        }

    }
    /**
     * Always one row that invites the typed text as an email address.
     */
    private class InviteByEmailAdapter extends BaseAdapter {

        private String mEmail;

        public InviteByEmailAdapter(String email) {
            mEmail = email;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View item = null;
            item = createItemView(view, parent);
            ViewHolder holder = (ViewHolder) item.getTag();

            holder.mAvatar.setImageResource(R.drawable.ic_avatar_default);
            holder.mAvatar.setDependHeight(true);

            holder.mName.setText(mEmail);
            holder.mAdd.setText(R.string.INVITE);
            holder.mAdd.setVisibility(View.VISIBLE);
            // Gives the invite button a different background from the add buttons.
            holder.mAdd.setBackgroundResource(R.drawable.button_white);
            holder.mAdd.setEnabled(true);
            holder.mMore.setVisibility(View.GONE);
            // The name is null so the success toast falls back to the email.
            holder.mAdd.setTag(new ActionHolder(mEmail, null));
            holder.mAdd.setOnClickListener(mAddMemberClickButtonListener);

            return item;
        }
    }

    /**
     * Runs UsersHandler.searchUser off the main thread and swaps the list to a
     * SearchResultUserAdapter.
     */
    private class SearchUserTask extends AsyncTask<Void, Void, User[]> {

        private String mKeyword;
        private Context mContext;

        public SearchUserTask(Context context, String keyword) {
            mContext = context;
            mKeyword = keyword;
        }

        @Override
        protected User[] doInBackground(Void... params) {
            User[] user = null;

            try {
                user = UsersHandler.searchUser(mContext, mKeyword);
            } catch (ApiCallException e) {
                Log.e(TAG, "search user fail with keyword" + mKeyword, e);
            }

            return user;
        }

        @Override
        protected void onPostExecute(User[] user) {
            // Cleared so the next search does not cancel a finished task.
            mSearchTask = null;

            // A null or empty result shows the "no results" view while still setting an empty
            // adapter, so stale rows disappear.
            if (user == null || user.length == 0) {
                mNoResult.setVisibility(View.VISIBLE);
            } else {
                mNoResult.setVisibility(View.GONE);
            }
            SearchResultUserAdapter adapter;
            adapter = new SearchResultUserAdapter(getActivity(), user);
            mList.setAdapter(adapter);
        }
    }
}
