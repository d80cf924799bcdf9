/*
 * Shows the user's notifications from the content provider, newest first, and opens the project or
 * mockup that a tapped notification refers to. A CursorLoader hands its cursor to the inner
 * NotificationAdapter, which binds each row and stores that row's data in a ViewHolder kept as the
 * view's tag. Each load recounts the rows whose read_from is empty, and that count enables or
 * disables the "mark all" menu item when the menu is rebuilt. A click marks the row read in both
 * the holder and the database before starting the next activity. EventBus drawer events hide the
 * mark-all item while the drawer is open.
 */
package com.obtato.pop.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.obtato.pop.Pop;
import com.obtato.pop.R;
import com.obtato.pop.event.DrawerEvent;
import com.obtato.pop.popapp.model.Notification;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.MockupCommentActivity;
import com.obtato.pop.ui.ProjectContentActivity;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.StringUtils;
import com.obtato.pop.util.SyncUtils;

import de.greenrobot.event.EventBus;

import idv.jason.lib.imagemanager.ImageAttribute;
import idv.jason.lib.imagemanager.ImageManager;

public class NotificationFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener{
    private static final String TAG = NotificationFragment.class.getSimpleName();
    private View mHintNoNotification;
    private NotificationAdapter mAdapter;
    private ImageManager mImageManager;
    /**
     * Count of loaded rows with an empty read_from. It is recomputed on every load, decremented by
     * updateRead, zeroed by markAllAsRead, and read whenever onCreateOptionsMenu runs.
     */
    private int mUnreadCount = 0;
    /**
     * Stays null until the options menu is first built; onEvent checks for that before touching
     * it.
     */
    private MenuItem mMarkAll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageManager = ((Pop) getActivity().getApplication()).getImageManager();
        // Asks for a notification sync as the fragment is created; the loader started in
        // onCreateView shows whatever rows the provider holds.
        SyncUtils.syncNotification(getActivity());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.NOTIFICATIONS);
        setHasOptionsMenu(true);
        // Paired with unregister in onDestroy, so onEvent(DrawerEvent) only receives events
        // between onCreate and onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notification, container, false);
        ListView list = (ListView) root.findViewById(R.id.list);
        mAdapter = new NotificationAdapter(getActivity());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        mHintNoNotification = root.findViewById(R.id.no_notification_hint);
        // The hint stays hidden until a load reports zero rows.
        mHintNoNotification.setVisibility(View.GONE);
        // Must come after mAdapter and mHintNoNotification are assigned, because onLoadFinished
        // uses both.
        getLoaderManager().initLoader(NotificationQuery._TOKEN, null, this);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any items already in the menu before this fragment inflates its own.
        menu.clear();
        inflater.inflate(R.menu.fragment_notification, menu);
        mMarkAll = menu.findItem(R.id.menu_fragment_notification_checkall);
        // The menu is rebuilt through invalidateOptionsMenu after each load and each read change,
        // so this reflects the current count: 3 unread enables the item, 0 disables it.
        if (mUnreadCount != 0) {
            mMarkAll.setEnabled(true);
        } else {
            mMarkAll.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_fragment_notification_checkall:
                // markAllAsRead zeroes mUnreadCount first, so the menu rebuilt on the next line
                // shows the item disabled.
                markAllAsRead();
                getActivity().invalidateOptionsMenu();
                result = true;
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        onCloseFragment(TAG);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case NotificationQuery._TOKEN:
                // No selection is given, so every notification row is returned, with the
                // NotificationQuery columns, ordered by created_at newest first.
                loader = new CursorLoader(
                        getActivity(),
                        PopContract.Notifications.CONTENT_URI,
                        NotificationQuery.projection,
                        null,
                        null,
                        "notifications.created_at DESC"
                );
                break;

            default:
                break;
        }
        // Stays null for any id other than NotificationQuery._TOKEN.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case NotificationQuery._TOKEN:
                final int count = cursor.getCount();
                // Reset before counting so that a reload does not add to the previous total.
                mUnreadCount = 0;
                for (int i = 0; i < count; i++) {
                    // Leaves the cursor on the last row; getView repositions it with
                    // moveToPosition before each bind.
                    cursor.moveToPosition(i);
                    // A null or empty read_from means unread; getView applies the same test for
                    // the dot and text colour.
                    if (TextUtils.isEmpty(cursor.getString(NotificationQuery.READ_FROM))) {
                        mUnreadCount ++;
                    }
                }
                if (count > 0) {
                    mHintNoNotification.setVisibility(View.GONE);
                } else {
                    mHintNoNotification.setVisibility(View.VISIBLE);
                }
                // Registers the delivered cursor with the notifications content URI through
                // DatabaseUtils before the adapter takes it.
                DatabaseUtils.registerCursorNotification(getActivity(),
                        cursor,
                        PopContract.Notifications.CONTENT_URI);
                mAdapter.setupCursor(cursor);
                // Rebuilds the menu so onCreateOptionsMenu picks up the new mUnreadCount.
                getActivity().invalidateOptionsMenu();
                break;

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The ViewHolder that getView attached to the row view, holding that row's notification
        // data.
        NotificationAdapter.ViewHolder h = (NotificationAdapter.ViewHolder) view.getTag();
        boolean isEnter;
        // Shared-project and updated-project notifications open the project, using target as the
        // project id. Every other activity opens the mockup comment screen, using projectId for
        // the project and target for the mockup.
        if ("project_user_created".equals(h.activity) ||
                "project_updated".equals(h.activity))  {
            isEnter = true;
        } else {
            isEnter = false;
        }
        // check if the membership still existed
        if (!DatabaseUtils.checkProjectExist(getActivity(),
                isEnter ? h.target : h.projectId)) {
            // Shows an error dialog and returns without marking the notification read.
            showMembershipRemoved();
            return;
        }
        if (isEnter) {
            updateRead(h);
            Intent intent = new Intent(getActivity(), ProjectContentActivity.class);
            intent.putExtra("com.obtato.pop.data.PROJECT_CLIENT_ID", h.target);
            startActivity(intent);
        } else {
            updateRead(h);
            Intent intent = MockupCommentActivity.createIntent(getActivity() , h.projectId, h.target, null, -1, -1);
            startActivity(intent);
        }
    }

    private void showMembershipRemoved() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.ERROR)
                .content(R.string.membership_beeen_removed)
                .positiveText(R.string.OK)
                .show();
    }

    /**
     * Acts only on unread holders, so clicking the same row twice does not decrement the count
     * twice. It flips the holder flag, lowers the count, rebuilds the menu, hides the dot and
     * writes the read state to the database.
     */
    private void updateRead(NotificationAdapter.ViewHolder h) {
        if (!h.isRead) {
            h.isRead = true;
            mUnreadCount --;
            getActivity().invalidateOptionsMenu();
            h.dot.setVisibility(View.GONE);
            DatabaseUtils.markNotificationRead(getActivity(), h.notificationClientId);
        }
    }

    /**
     * EventBus delivery of drawer state: the mark-all item is hidden while event.open is true and
     * shown otherwise. Events arriving before the menu exists are ignored.
     */
    public void onEvent(DrawerEvent event) {
        if (mMarkAll == null) return;
        if (event.open) {
            mMarkAll.setVisible(false);
        } else {
            mMarkAll.setVisible(true);
        }
    }

    /**
     * Loads the thumbnail of a project's first mockup. The view's tag remembers the project id it
     * last showed, so a recycled row already showing this project skips the queries.
     * mockups_client_id is split on commas and the first id is used, e.g. "a,b,c" gives "a".
     */
    private void getProjectFirstMockupImage(ImageView img, String projectClientId) {
        String tag = (String) img.getTag();
        if (tag != null && projectClientId.equals(tag)) return;
        String mockupId;
        String url = null;
        Cursor projectCursor = DatabaseUtils.getProjectCursor(getActivity(), projectClientId,
                new String[] {"mockups_client_id", "w", "h"});
        if (projectCursor.moveToFirst()) {
            String mockups = projectCursor.getString(0);
            if (!TextUtils.isEmpty(mockups)) {
                mockupId = mockups.split(",")[0];
                Cursor imgCursor = DatabaseUtils.getImageCursor(getActivity(), mockupId,
                        new String[] {"url"});
                if (!TextUtils.isEmpty(mockupId)) {
                    if (imgCursor.moveToFirst()) {
                        url = imgCursor.getString(0);
                    }
                }
                imgCursor.close();
                // Caps the decode size at a quarter of the project's w and h columns, e.g. 1200 by
                // 800 gives 300 by 200.
                getImage(img, url, projectCursor.getInt(1) / 4, projectCursor.getInt(2) / 4);
                img.setTag(projectClientId);
            }
        }
        projectCursor.close();
    }

    /**
     * Requests the image from ImageManager on a background thread, capped at width by height and
     * animated in. It uses CENTER_CROP on success, and image_empty with CENTER on failure. A null
     * or empty url requests nothing.
     */
    private void getImage(ImageView view, String url, int width, int height) {
        if (!TextUtils.isEmpty(url)) {
            ImageAttribute attr = new ImageAttribute(view);
            attr.setMaxSize(width, height);
            attr.setApplyWithAnimation(true);
            attr.setLoadFromThread(true);
            attr.setDoneScaleType(ImageView.ScaleType.CENTER_CROP);
            attr.setFailScaleType(ImageView.ScaleType.CENTER);
            attr.setFailResId(R.drawable.image_empty);
            mImageManager.getImage(url, attr);
        }
    }

    /**
     * Same tag caching as getProjectFirstMockupImage, keyed by image client id. The size limit is
     * the image row's w and h divided by four, and the tag is set only when the image row exists.
     */
    private void getMockupImage(ImageView img, String imageClientId) {
        String tag = (String) img.getTag();
        if (tag != null && imageClientId.equals(tag)) return;
        if (!TextUtils.isEmpty(imageClientId)) {
            String url;
            Cursor imgCursor = DatabaseUtils.getImageCursor(getActivity(), imageClientId,
                    new String[] {"url", "w", "h"});
            if (imgCursor.moveToFirst()) {
                url = imgCursor.getString(0);
                getImage(img, url, imgCursor.getInt(1) / 4, imgCursor.getInt(2) / 4);
                img.setTag(imageClientId);
            }
            imgCursor.close();
        }
    }

    /**
     * Only resets the local count and updates the database; the dots on rows already on screen are
     * not changed here.
     */
    private void markAllAsRead() {
        mUnreadCount = 0;
        DatabaseUtils.markAllNotificationRead(getActivity());
    }

    /**
     * Loader id and projection for the notifications query. Each index constant must match its
     * column's position in projection, e.g. READ_FROM 6 is "read_from".
     */
    interface NotificationQuery {
        int _TOKEN = 0x1;

        String[] projection = {
                "client_id",
                "user_id",
                "sender_id",
                "activity",
                "subjects_raw",
                "created_at",
                "read_from"
        };

        int CLIENT_ID = 0x0;
        int SENDER_ID = 0x2;    // The user who create the notification
        int USER_ID = 0x01;
        int ACTIVITY = 0x3;
        int SUBJECTS = 0x4;
        int CREATE_TIME = 0x5;
        int READ_FROM = 0x6;
    }

    /**
     * Wraps the loader's cursor, using the position as both item and id. getView moves that one
     * shared cursor to the requested row on every bind.
     */
    class NotificationAdapter extends BaseAdapter {

        private Cursor mCursor;
        private LayoutInflater mInflater;

        public NotificationAdapter(Context context) {
            super();
            mInflater = LayoutInflater.from(context);
        }

        /**
         * The previous cursor is not closed here, because CursorLoader manages the cursors it
         * delivers.
         */
        public void setupCursor(Cursor c) {
            mCursor = c;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCursor != null ? mCursor.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns null when no cursor is set, which getCount covers by reporting 0. A recycled
         * view reuses the holder stored in its tag, so every holder field must be rewritten on
         * each bind.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View root = null;
            if (mCursor != null) {
                ViewHolder holder;
                if (view == null) {
                    root = mInflater.inflate(R.layout.item_notification, viewGroup, false);
                    holder = new ViewHolder();
                    holder.content = (TextView) root.findViewById(R.id.text_description);
                    holder.user = (TextView) root.findViewById(R.id.username);
                    holder.image = (ImageView) root.findViewById(R.id.image);
                    holder.createTime = (TextView) root.findViewById(R.id.created_time);
                    holder.dot = root.findViewById(R.id.dot);
                    root.setTag(holder);
                } else {
                    root = view;
                    holder = (ViewHolder) root.getTag();
                }
                if (mCursor.moveToPosition(position)) {
                    holder.isRead = !TextUtils.isEmpty(mCursor.getString(NotificationQuery.READ_FROM));
                    holder.notificationClientId = mCursor.getString(NotificationQuery.CLIENT_ID);
                    holder.user.setText(getUserName(mCursor.getString(NotificationQuery.SENDER_ID)));
                    holder.createTime.setText(StringUtils.formatTime(mCursor.getString(NotificationQuery.CREATE_TIME),
                            "hh:mm"));
                    if (holder.isRead) {
                        holder.dot.setVisibility(View.GONE);
                        holder.content.setTextColor(getResources().getColor(R.color.read_gray));
                    } else {
                        holder.dot.setVisibility(View.VISIBLE);
                        holder.content.setTextColor(getResources().getColor(R.color.unread_gray));
                    }
                    // Parses the subjects_raw JSON. The project part is used by all three activity
                    // types, and the mockup part only by comment notifications.
                    Notification.Subjects subjects = new Gson().fromJson(mCursor.getString(NotificationQuery.SUBJECTS),
                            Notification.Subjects.class);
                    String activity = mCursor.getString(NotificationQuery.ACTIVITY);
                    if ("project_user_created".equals(activity)) {
                        holder.target = subjects.project.clientId;
                        holder.content.setText(Html.fromHtml(getResources().getString(R.string.shared_project_hint,
                                subjects.project.title)));
                        getProjectFirstMockupImage(holder.image, subjects.project.clientId);
                    } else if ("project_updated".equals(activity)) {
                        holder.target = subjects.project.clientId;
                        holder.content.setText(Html.fromHtml(getResources().getString(R.string.notification_update_project,
                                subjects.project.title)));
                        getProjectFirstMockupImage(holder.image, subjects.project.clientId);
                    } else if ("mockup_comment_created".equals(activity)) {
                        holder.content.setText(Html.fromHtml(getResources().getString(R.string.leave_comments_hint,
                                subjects.project.title, subjects.mockup.title)));
                        holder.target = subjects.mockup.clientId;
                        holder.projectId = subjects.project.clientId;
                        getMockupImage(holder.image, subjects.mockup.clientId);
                    }
                    // Kept so that onItemClick can choose between the project screen and the
                    // comment screen.
                    holder.activity = activity;
                }
            }
            return root;
        }

        /**
         * Looks up the sender's profile name, returning null when no profile row exists;
         * TextView.setText(null) then shows empty text.
         */
        public String getUserName(String userId) {
            String name = null;
            Cursor c = DatabaseUtils.getUserProfile(getActivity(), userId,
                    new String[] {"name"});
            if (c.moveToFirst()) {
                name = c.getString(0);
            }
            c.close();
            return name;
        }

        /**
         * One per inflated row view. It holds that row's widgets and the values onItemClick and
         * updateRead need.
         */
        private class ViewHolder {
            public TextView content;
            public TextView user;
            public TextView createTime;
            public ImageView image;
            public boolean isRead;
            /**
             * The project client id for project notifications, or the mockup client id for comment
             * notifications.
             */
            public String target;
            public View dot;
            /**
             * Set only for comment notifications.
             */
            public String projectId;
            public String activity;
            public String notificationClientId;
        }
    }
}
