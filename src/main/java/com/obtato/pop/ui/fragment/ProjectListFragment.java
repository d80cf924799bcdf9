/*
 * Shows one kind of project list, either the current user's own projects or projects shared by
 * others, loaded by a CursorLoader over the projects content URI and bound through a
 * CursorAdapter. A content observer restarts the loader whenever project rows change.
 * onLoadFinished then swaps the cursor in, updates the empty-list hints and the usage line, and
 * may schedule the floating create button. A long press enters a multi-select action mode whose
 * delete item removes or leaves the checked projects, while a plain tap opens a project or shows
 * the plan-limit dialog. EventBus tab and drawer events, together with the delayed handler
 * message, decide when the floating create-project popup is shown or hidden.
 */
package com.obtato.pop.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.FlurryEvents;
import com.obtato.pop.Pop;
import com.obtato.pop.R;
import com.obtato.pop.event.DrawerEvent;
import com.obtato.pop.event.ProjectTabEvent;
import com.obtato.pop.event.RenewPlanEvent;
import com.obtato.pop.popapp.data.PlanType;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.DialogFragment.CreateProjectDialogFragment;
import com.obtato.pop.ui.HelpActivity;
import com.obtato.pop.ui.ProjectContentActivity;
import com.obtato.pop.ui.widget.RoundCornerImageView;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;
import com.obtato.pop.util.ViewUtils;

import de.greenrobot.event.EventBus;

import idv.jason.lib.imagemanager.ImageAttribute;
import idv.jason.lib.imagemanager.ImageManager;
import idv.jason.lib.imagemanager.LocalImage;

/**
 * Must be created with a DATA_PROJECT_TYPE argument, because onCreate reads it from the arguments
 * bundle on first creation without a null check. Only PROJECT_TYPE_MY and PROJECT_TYPE_SHARED lead
 * to a query.
 */
public class ProjectListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ProjectListFragment.class.getSimpleName();
    /**
     * Values stored in mType. PROJECT_TYPE_FAVORITE makes onCreateLoader return null, so no rows
     * are queried for it.
     */
    public static final int PROJECT_TYPE_MY = 1;
    public static final int PROJECT_TYPE_SHARED = 2;
    public static final int PROJECT_TYPE_FAVORITE = 3;

    /**
     * Bundle key used both for the creation arguments and for the saved instance state, so either
     * source restores mType the same way.
     */
    public static final String DATA_PROJECT_TYPE = "project_type";

    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode. bindView and the item
     * click listener use it to tell whether multi-select is active.
     */
    private ActionMode mActionMode = null;
    /**
     * Set when action mode is entered by long press, so unchecking the last row in the click
     * listener finishes the action mode.
     */
    private boolean mAutoLeaveActionMode = false;
    /**
     * Gate for showCreateProjectButton. It is only set true in onLoadFinished for PROJECT_TYPE_MY,
     * so the floating button never appears on the shared list.
     */
    private boolean mShowCreateMenu = false;
    /**
     * Last tab index from ProjectTabEvent. -1 means no tab event has arrived yet, which
     * onLoadFinished treats as permission to schedule the create button.
     */
    private int mCurrentTab = -1;
    /**
     * Screen position of the create popup, computed on first show and then cached. -1 in either
     * field means it has not been computed yet.
     */
    private int mPopupX = -1;
    private int mPopupY = -1;

    /**
     * Every message, whatever its what value, only tries to show the create button. Callers post
     * it with a 100 ms delay so the show runs after the current event returns.
     * showCreateProjectButton rechecks all its conditions at that point, so duplicate pending
     * messages are harmless.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showCreateProjectButton();
        }
    };

    /**
     * 1: my projects,
     * 2: shared projects
     * 3: favorite projects
     */
    private int mType;

    /**
     * EventBus delivers this by matching onEvent methods to posted event types once register has
     * been called in onCreate. Tab 0 schedules the create button; any other tab hides it at once.
     */
    public void onEvent(ProjectTabEvent event) {
        if (event.current == 0) {
            mHandler.sendEmptyMessageDelayed(0, 100);
        } else {
            hideCreateProjectButton();
        }
        mCurrentTab = event.current;
    }

    /**
     * Opening the drawer hides the create button. Closing it shows the button again only when the
     * last known tab is 0, so a close before any tab event leaves it hidden.
     */
    public void onEvent(DrawerEvent event) {
        if (event.open) {
            showMenu(false);
            hideCreateProjectButton();
        } else {
            showMenu(true);
            if (mCurrentTab == 0) {
                mHandler.sendEmptyMessageDelayed(0, 100);
            }
        }
    }

    /**
     * The caller picks the message for delete versus leave and for one versus several rows.
     * Confirming acts on the list's checked positions at the moment of the click, not on a
     * snapshot.
     */
    private void showDeleteProjectDialog(String message) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.REMIND_DELETE_PROJECT_TITLE)
                .content(message)
                .positiveText(R.string.DELETE)
                .negativeText(R.string.CANCEL)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The sparse array can hold entries whose value is false after a row was
                        // unchecked, so each entry is tested before its project is deleted.
                        SparseBooleanArray array = mList.getCheckedItemPositions();
                        int deleted = 0;
                        for (int i = 0; i < array.size(); i++) {
                            final int position = array.keyAt(i);
                            if (array.get(position)) {
                                // getItem returns an ItemInfo whose projectId holds the row's
                                // client id, and that is the value deleteProject receives.
                                ItemInfo info = (ItemInfo)mAdapter.getItem(position);
                                DatabaseUtils.deleteProject(getActivity(), info.projectId);
                                deleted++;
                            }
                        }

                        FlurryEvents.logEvent("action_delete_project", "IS_PUBLIC", mType == PROJECT_TYPE_MY ? "true" : "false", "FROM", "view_project_list");
                        // Chooses the singular or plural message from the number of projects
                        // deleted above, which is also passed as the format argument.
                        if (deleted == 1) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.project_deleted,
                                    deleted), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.projects_deleted,
                                    deleted), Toast.LENGTH_SHORT).show();
                        }
                        // Finishing the action mode runs onDestroyActionMode, which clears the
                        // checks, restores single choice and schedules the create button.
                        mActionMode.finish();
                    }
                })
                .show();
    }

    /**
     * To identify each item in list
     */
    public class ItemInfo {
        public ItemInfo(String id, String title) {
            projectId = id;
            projectTitle = title;
        }
        /**
         * getItem fills this with the CLIENT_ID column, not the server id.
         */
        public String projectId;
        public String projectTitle;
    }

    /**
     * The column indexes below must match the order of PROJECTION, because bindView and getItem
     * read columns only by these indexes.
     */
    private interface ProjectsQuery {
        /**
         * Loader id used by both initLoader and the observer's restartLoader, so a restart
         * replaces the same loader.
         */
        int _TOKEN = 0x1;

        String[] PROJECTION = {
                "_id",
                "server_id",
                "client_id",
                "title",
                "cover",
                "synced_at",
                "type",
                "is_public",
                "is_editable",
                "user_id"

        };

        int ID = 0;
        int SERVER_ID = 1;
        int CLIENT_ID = 2;
        int TITLE = 3;
        int COVER = 4;
        int SYNC_TIME = 5;
        int TYPE = 6;
        int IS_PUBLIC = 7;
        int IS_EDITABLE = 8;
        int USER_ID = 9;
    }

    /**
     * Holds the ids of a list item
     */
    class ViewHolder {
        /**
         * Built fresh for each bound row and stored as the row view's tag. The item click listener
         * reads clientId from it to open the project.
         */
        public ViewHolder(String id, String clientId) {
            serverId = id;
            this.clientId = clientId;
        }
        public String serverId;
        public String clientId;
        public String title;
    }

    private ListView mList;
    private ProjectsAdapter mAdapter;
    private TextView mProjectStatus;
    private View mStatusConstainer;
    /**
     * Floating popup window that holds the add-project button. It is separate from the fragment's
     * view hierarchy, so it must be dismissed explicitly.
     */
    private PopupWindow mBottomActionBar;
    private MenuItem mDeleteItem;
    private MenuItem mMenuHelp;
    private View mHintNoProject;
    private View mHintAddProject;

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.fragment_project_list_actionmodes, menu);
            hideCreateProjectButton();
            // The same menu item serves as Delete for own projects and as Leave for shared ones,
            // with the icon removed for Leave.
            mDeleteItem = menu.findItem(R.id.delete);
            if (mType == PROJECT_TYPE_MY) {
                mDeleteItem.setTitle(R.string.DELETE);
                mDeleteItem.setIcon(R.drawable.button_delete);
            } else {
                mDeleteItem.setTitle(R.string.LEAVE);
                mDeleteItem.setIcon(null);
            }
            // mActionMode is assigned before notifyDataSetChanged because bindView shows each
            // row's checkbox only when it is non-null.
            mActionMode = mode;
            mAdapter.notifyDataSetChanged();
            // Tells other subscribers that multi-select started. The matching false event is
            // posted in onDestroyActionMode.
            EventBus.getDefault().post(new ActionModeEvent(true));
            // Sets the title and the delete item's enabled state from the row already checked by
            // the long press.
            updateSelectCount();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed, so the items set up in
            // onCreateActionMode stay as they are.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    String content;
                    // There are four message variants: delete or leave, each for one or for
                    // several checked rows. The project type picks delete versus leave.
                    if (mList.getCheckedItemCount() == 1) {
                        if (mType == PROJECT_TYPE_MY) {
                            content = getString(R.string.REMIND_DELETE_PROJECT_DESC);
                        } else {
                            content = getString(R.string.REMIND_LEAVE_SHARE);
                        }
                    } else {
                        if (mType == PROJECT_TYPE_MY) {
                            content = getString(R.string.REMIND_DELETE_PROJECTS_DESC);
                        } else {
                            content = getString(R.string.REMIND_LEAVE_SHARES);
                        }
                    }

                    FlurryEvents.logEvent("action_project_list_edit_project_cancel");
                    showDeleteProjectDialog(content);
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared before notifyDataSetChanged so the rebind hides the checkboxes again.
            mActionMode = null;
            mList.clearChoices();
            // Back to single choice, so ordinary taps no longer toggle checks. The next long press
            // switches to multiple choice again.
            mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mAdapter.notifyDataSetChanged();
            EventBus.getDefault().post(new ActionModeEvent(false));
            // The create button was hidden when the mode started. This schedules it again, subject
            // to the checks in showCreateProjectButton.
            mHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built here, before any view exists, using the image manager held by the
        // Pop application object. It starts with no cursor.
        mAdapter = new ProjectsAdapter(getActivity(), ((Pop) getActivity().getApplication()).getImageManager());
        setHasOptionsMenu(true);
        // Retrieve data passed from arguments first
        Bundle bundle;
        // A fresh start reads the type from the arguments and logs the list view. A recreation
        // reads it from the state written in onSaveInstanceState, so the view event is logged only
        // for a new fragment.
        if (savedInstanceState == null) {
            bundle = getArguments();
            FlurryEvents.logEvent("view_project_list");
        } else {
            bundle = savedInstanceState;
        }
        mType = bundle.getInt(DATA_PROJECT_TYPE);
        // Registered here and unregistered in onDestroy, so tab and drawer events keep reaching
        // the fragment across view recreation.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // mBottomActionBar is created in onCreateView. It is dismissed here so its window does not
        // outlive the fragment.
        if (mBottomActionBar.isShowing()) {
            mBottomActionBar.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DATA_PROJECT_TYPE, mType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The add-project button is inflated without a parent because it is shown as a floating
        // popup over the list, not inside it.
        View customActionBar = inflater.inflate(R.layout.action_bar_add_project, null);
        ImageView addProject = (ImageView) customActionBar.findViewById(R.id.add_project);
        addProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createProject();
            }
        });
        // Wrap-content popup. Its screen position is worked out later in showCreateProjectButton.
        mBottomActionBar = new PopupWindow(customActionBar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomActionBar.setAnimationStyle(R.style.PopupActionBar);

        View root = inflater.inflate(R.layout.fragment_project_list_legacy, container, false);

        mList = (ListView) root.findViewById(R.id.project_list);
        View footer = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.item_project_list_footer, mList, false);
        // The footer is added before setAdapter and marked not selectable, so taps on it are not
        // treated as project rows.
        mList.addFooterView(footer, "", false);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the ListView has already toggled the tapped row when
                // this runs, so the count read here includes this tap.
                if (mActionMode != null) {
                    // Check if there is any checked item, while no check and action mode enabled, then leave
                    int selected = mList.getCheckedItemCount();
                    updateSelectCount();
                    if (selected == 0 && mAutoLeaveActionMode) {
                        mActionMode.finish();
                    }
                    return;
                }
                // The tag is the ViewHolder that bindView stores last. A null tag only logs an
                // error.
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    Log.e(TAG, "something wrong, holder is null");
                } else  {
                    // Check edit able then decide to open project or not
                    boolean editable = DatabaseUtils.isEditable(getActivity(), holder.clientId);
                    // A project that is not editable is not opened; the plan-limit dialog is shown
                    // instead.
                    if (!editable) {
                        // Show reached project limit
                        showReachLimitDialog();
                    } else {
                        // ProjectContentActivity receives the client id under this extra key.
                        // Project creation in acquireProjectName uses the same key.
                        Intent intent = new Intent(getActivity(), ProjectContentActivity.class);
                        intent.putExtra("com.obtato.pop.data.PROJECT_CLIENT_ID", holder.clientId);
                        startActivity(intent);
                    }
                }
            }
        });
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a long press outside action mode starts multi-select. During action mode it
                // returns false and leaves the press unconsumed.
                if (mActionMode == null) {
                    // Switching to multiple choice first lets later taps toggle rows. The pressed
                    // row is checked before startSupportActionMode, so onCreateActionMode already
                    // counts it.
                    mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    boolean value = view instanceof Checkable;
                    if (value) {
                        mList.setItemChecked(position, true);
                    }
                    ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    mAutoLeaveActionMode = true;
                    FlurryEvents.logEvent("action_project_list_edit_project", "ACTION", "long press");
                    return true;
                }

                return false;
            }
        });

        mStatusConstainer = root.findViewById(R.id.container_usage);
        mProjectStatus = (TextView) root.findViewById(R.id.project_usage);

        mHintNoProject = root.findViewById(R.id.no_project_hint);
        mHintAddProject = root.findViewById(R.id.hint_add_project);
        root.findViewById(R.id.hint_add_project_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createProject();
            }
        });
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.fragment_project_list, menu);
        mMenuHelp = menu.findItem(R.id.menu_project_list_help);
    }

    /**
     * Shows the popup only when the activity is present and not finishing, the popup exists, the
     * list is the own-projects list, and the popup is not already showing.
     */
    private void showCreateProjectButton() {
        if (getActivity() != null && mBottomActionBar != null && mShowCreateMenu
                && !getActivity().isFinishing() && !mBottomActionBar.isShowing()) {
            // The position is computed once from the list's right and bottom edges on screen,
            // minus the measured popup size and a fixed offset. For example, a list at x 0 and
            // 1080 px wide, a 120 px popup and a 32 px offset give x = 1080 - 120 - 32 = 928.
            if (mPopupX == -1 || mPopupY == -1) {
                int[] location = new int[2];
                mList.getLocationOnScreen(location);
                View contentView = mBottomActionBar.getContentView();
                contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int popupWidth = contentView.getMeasuredWidth();
                int popupHeight = contentView.getMeasuredHeight();
                mPopupX = (int) (location[0] + mList.getMeasuredWidth() - popupWidth - getResources().getDimension(R.dimen.project_list_create_project_floating_offset));
                mPopupY = (int) (location[1] + mList.getMeasuredHeight()  - popupHeight -  getResources().getDimension(R.dimen.project_list_create_project_floating_offset));
            }
            mBottomActionBar.showAtLocation(mList, Gravity.NO_GRAVITY, mPopupX, mPopupY);
        }
    }

    /**
     * Precondition: onCreateView has already created the popup, since it is used without a null
     * check.
     */
    private void hideCreateProjectButton() {
        if (mBottomActionBar.isShowing()) {
            mBottomActionBar.dismiss();
        }
    }

    private void showMenu(boolean show) {
        if (mMenuHelp == null) {
            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_project_list_help:
                // Opens help for this fragment class and still returns the superclass result.
                startActivity(HelpActivity.newIntent(getActivity(), ProjectListFragment.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the plan's project limit first. Under the limit it opens the name dialog for a public
     * project; otherwise it logs the event and shows the limit dialog.
     */
    private void createProject() {
        boolean exceed = DatabaseUtils.reachProjectLimit(getActivity());
        if (!exceed) {
            acquireProjectName(null, true);
        } else {
            FlurryEvents.logEvent("action_project_list_create_project_reach_limit");
            showReachLimitDialog();
        }
    }

    /**
     * Used both by project creation and by taps on non-editable projects.
     */
    private void showReachLimitDialog() {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.OVER_LIMIT_PROJECT)
                .positiveText(R.string.upgrade_plan)
                .negativeText(R.string.CANCEL)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Upgrade plan screen
                        Pair<Long, Pair<String, String>> value = DatabaseUtils.getCurrentPlanData(getActivity());
                        PlanType type = PlanType.getEnum(value.second.first);
                        boolean upgrade = false;
                        if (type == PlanType.BASIC) {
                            upgrade = true;
                        }
                        EventBus.getDefault().post(new RenewPlanEvent(true, upgrade));
                    }
                })
                .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this id after a configuration change, while
        // the observer uses restartLoader to force a new query.
        getLoaderManager().initLoader(ProjectsQuery._TOKEN, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Watches the projects URI and all its descendant URIs, so a change to any single project
        // reloads the list.
        activity.getContentResolver().registerContentObserver(PopContract.Projects.CONTENT_URI, true, mObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach so the observer stops triggering reloads after
        // detach.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }
    /**
     * Show dialog
     *
     * @param initialValue  If edit, put the value here
     */
    private void acquireProjectName(String initialValue, final boolean isPublic) {
        // The dialog is shown through a transaction on the activity's fragment manager and tagged
        // with its class name.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        final CreateProjectDialogFragment editNameDialog = CreateProjectDialogFragment.getInstance(getString(R.string.CREATE_PROJECT_NAV_TITLE),
                getString(R.string.PROJECT_NAME_PLACEHOLDER), initialValue, isPublic);
        editNameDialog.setupClickListener(new CreateProjectDialogFragment.EditTextDialogFragmentListener() {
            @Override
            public void onOkClick(String s, boolean isPublic, int currentSelectId, boolean isPortrait) {
                // getProperProjectName derives the stored name from the typed text. The analytics
                // event later compares it with "Project" to fill USE_DEFAULT_NAME.
                String name = DatabaseUtils.getProperProjectName(getActivity(), s);
                String platform = "android";
                Point dimension = new Point();
                // Each preset id picks a fixed width and height, swapped when landscape. Id 0 uses
                // the current display size, and an id outside -1 to 4 leaves the point at 0 x 0
                // with platform "android".
                switch (currentSelectId) {
                    case -1:
                        if (isPortrait) {
                            dimension.x = 768;
                            dimension.y = 1080;
                        } else {
                            dimension.x = 1080;
                            dimension.y = 768;
                        }
                        platform = "android";
                        break;
                    case 0:
                        Point size = ViewUtils.obtainDisplaySize(getActivity());
                        dimension.x = size.x;
                        dimension.y = size.y;
                        platform = "android";
                        break;
                    case 1:
                        if (isPortrait) {
                            dimension.x = 1080;
                            dimension.y = 1920;
                        } else {
                            dimension.x = 1920;
                            dimension.y = 1080;
                        }
                        platform = "android";
                        break;
                    // Ids 2 and 3 produce the same sizes and the same platform.
                    case 2:
                        if (isPortrait) {
                            dimension.x = 640;
                            dimension.y = 1136;
                        } else {
                            dimension.x = 1136;
                            dimension.y = 640;
                        }
                        platform = "iphone5";
                        break;
                    case 3:
                        if (isPortrait) {
                            dimension.x = 640;
                            dimension.y = 1136;
                        } else {
                            dimension.x = 1136;
                            dimension.y = 640;
                        }
                        platform = "iphone5";
                        break;
                    case 4:
                        if (isPortrait) {
                            dimension.x = 818;
                            dimension.y = 1472;
                        } else {
                            dimension.x = 1472;
                            dimension.y = 818;
                        }
                        platform = "iphone5";
                        break;
                }

                Point thumbSize = new Point();
                // calculateMockupThumbSize fills thumbSize based on the current display size.
                boolean ret = ViewUtils.calculateMockupThumbSize(ViewUtils.obtainDisplaySize(getActivity()), thumbSize);
                if (!ret) {
                }
                // A new UUID becomes the client id. The project row is written before the content
                // activity is started with that id.
                String newClientId = StringUtils.genUUID();
                DatabaseUtils.addProject(getActivity(), newClientId, name, dimension, thumbSize,
                        platform, null, null, isPortrait, true, isPublic);

                Intent intent = new Intent(getActivity(), ProjectContentActivity.class);
                intent.putExtra("com.obtato.pop.data.PROJECT_CLIENT_ID", newClientId);
                startActivity(intent);
                editNameDialog.dismiss();

                FlurryEvents.logEvent("action_project_list_create_project",
                        "USE_DEFAULT_NAME", "Project".equals(name) ? "true" : "false",
                        "DIMENSION", dimension.x + " x " + dimension.y,
                        "ORIENTATION", isPortrait ? "portrait" : "landscape",
                        "IS_PUBLIC", isPublic ? "true" : "false");
            }

            @Override
            public void onCancelClick() {

                editNameDialog.dismiss();
            }
        });
        editNameDialog.show(ft, CreateProjectDialogFragment.class.getSimpleName());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Without a stored current user id, no query is built and null is returned.
        String userId = PreferenceUtils.getStringSharePreference(getActivity(), "com.obtato.pop.pref.CURRENT_USER_ID");
        if (TextUtils.isEmpty(userId)) {
            Log.d(TAG, "no user id, might logout?");
            return null;
        }

        // Both queries drop rows marked project_need_destroy and sort newest first. They differ
        // only in whether user_id equals or differs from the current user.
        switch (mType) {
            case PROJECT_TYPE_MY:
                // Query all my projects owned by the current user
                return new CursorLoader(getActivity(), PopContract.Projects.CONTENT_URI, ProjectsQuery.PROJECTION,
                        "project_need_destroy =? AND user_id =? ",
                        new String[]{"0", userId}, "created_at DESC");
            case PROJECT_TYPE_SHARED:
                // Query all shared projects owned by other users
                return new CursorLoader(getActivity(), PopContract.Projects.CONTENT_URI, ProjectsQuery.PROJECTION,
                        "project_need_destroy =? AND user_id != ? ",
                        new String[]{"0", userId}, "created_at DESC");
            case PROJECT_TYPE_FAVORITE:
                return null;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves the old cursor to the loader, which owns and closes it.
        mAdapter.swapCursor(cursor);
        // With rows, both hints are hidden. An empty list shows the no-project hint, plus the add
        // hint only for own projects.
        if (cursor.getCount() > 0) {
            mHintNoProject.setVisibility(View.GONE);
            mHintAddProject.setVisibility(View.INVISIBLE);
        } else {
            mHintNoProject.setVisibility(View.VISIBLE);
            if (mType == PROJECT_TYPE_MY) {
                mHintAddProject.setVisibility(View.VISIBLE);
            } else {
                mHintAddProject.setVisibility(View.INVISIBLE);
            }
        }
        // Only the own-projects list enables the create button and shows the usage line.
        if (mType == PROJECT_TYPE_MY) {
            mShowCreateMenu = true;
            mStatusConstainer.setVisibility(View.VISIBLE);
            int limit = DatabaseUtils.getProjectLimit(getActivity());
            // Any limit above 50 is shown as unlimited with just the count. Otherwise count and
            // limit are both shown; for example, 3 rows with a limit of 5 fill PROJECT_USED with 3
            // and 5.
            if (limit > 50)   {
                mProjectStatus.setText(getString(R.string.UNLIMITED_PROJECTS_USED, cursor.getCount()));
            } else {
                mProjectStatus.setText(getString(R.string.PROJECT_USED, cursor.getCount(), limit));
            }
            mList.setContentDescription(getString(R.string.MY_PROJECTS));
            // Before any tab event there is no tab to check, so the first load schedules the
            // button itself.
            if (mCurrentTab == -1) {
                mHandler.sendEmptyMessageDelayed(0, 100);
            }
        } else {
            mStatusConstainer.setVisibility(View.GONE);
            mList.setContentDescription(getResources().getString(R.string.SHARED_PROJECTS));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Binds one project row per cursor row. The cursor is supplied later through swapCursor.
     */
    private class ProjectsAdapter extends CursorAdapter {
        private ImageManager mImageManager;
        public ProjectsAdapter(Context context, ImageManager imageManaager) {
            super(context, null, 0);
            mImageManager = imageManaager;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_project_list, parent, false);
            return view;
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            // A cover that does not contain "http" and is not a local image path is treated as
            // scheme-relative and gets "http:" prepended before loading.
            String projectCover = cursor.getString(ProjectsQuery.COVER);
            if (!TextUtils.isEmpty(projectCover)) {
                // Prefix remote covers without a scheme
                if (!projectCover.contains("http") && !LocalImage.isLocalImage(projectCover)) {
                    projectCover = "http:" + projectCover;
                }
            }

            String title = cursor.getString(ProjectsQuery.TITLE);
            String projectId = cursor.getString(ProjectsQuery.CLIENT_ID);
            // The page count is looked up per row while binding. A count of 0 or 1 uses the
            // singular string.
            int pageCount = DatabaseUtils.getProjectMockupCount(getActivity(), projectId);
            String description;
            if (pageCount <= 1) {
                description = context.getString(R.string.PAGE, pageCount);
            } else {
                description = context.getString(R.string.PAGES, pageCount);
            }
            cursor.getString(ProjectsQuery.SYNC_TIME);
            RoundCornerImageView image = (RoundCornerImageView) view.findViewById(R.id.image_cover);
            TextView titleText = (TextView) view.findViewById(R.id.text_title);
            TextView descriptionText = (TextView) view.findViewById(R.id.text_description);
            CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            ImageView typeImage = (ImageView) view.findViewById(R.id.ic_type);
            ImageView privacyImage = (ImageView) view.findViewById(R.id.ic_privacy);
            TextView expiredText = (TextView) view.findViewById(R.id.expired);

            // Checkbox visibility follows action mode. Entering and leaving the mode call
            // notifyDataSetChanged, so every visible row is rebound with the right visibility.
            if (mActionMode != null) {
                checkbox.setVisibility(View.VISIBLE);
            } else {
                checkbox.setVisibility(View.GONE);
            }

            // This tag is replaced by the ViewHolder at the end of bindView, and that holder is
            // what the click listener reads.
            view.setTag(projectId);
            if (TextUtils.isEmpty(projectCover)) {
                image.setImageResource(R.drawable.ic_project_default);
            } else {
                ImageAttribute attr = new ImageAttribute(image);
                attr.setDoneScaleType(ImageView.ScaleType.FIT_CENTER);
                // If the image manager has no id for this cover yet, the load runs on a worker
                // thread. A failed load shows the default cover.
                if (mImageManager.getImageId(projectCover, attr) == null) {
                    attr.setLoadFromThread(true);
                }
                attr.setFailResId(R.drawable.ic_project_default);
                mImageManager.getImage(projectCover, attr);
            }
            titleText.setText(title);
            descriptionText.setText(description);

            // The TYPE column holds the platform, compared in lower case. Any other value leaves
            // the icon as the view already had it, which can come from a recycled row.
            String platform = cursor.getString(ProjectsQuery.TYPE);
            if (!TextUtils.isEmpty(platform)) {
                platform = platform.toLowerCase();
                if ("android".equals(platform)) {
                    typeImage.setImageResource(R.drawable.ic_android_small);
                } else if ("ipad".equals(platform) || platform.contains("iphone")) {
                    typeImage.setImageResource(R.drawable.ic_apple_small);
                }
            }

            // Editability and publicity are stored as text, and only the exact string "true"
            // counts as true.
            String strIsEditable = cursor.getString(ProjectsQuery.IS_EDITABLE);
            boolean isEditable = "true".equals(strIsEditable);
            // The expired label appears only for a non-editable project owned by the current user.
            if (isEditable) {
                expiredText.setVisibility(View.GONE);
            } else {
                String currentUser = PreferenceUtils.getStringSharePreference(getActivity(), "com.obtato.pop.pref.CURRENT_USER_ID");
                if (cursor.getString(ProjectsQuery.USER_ID).equals(currentUser)) {
                    expiredText.setVisibility(View.VISIBLE);
                } else {
                    expiredText.setVisibility(View.GONE);
                }
            }

            boolean isPublic = "true".equals(cursor.getString(ProjectsQuery.IS_PUBLIC));
            if (isPublic) {
                privacyImage.setVisibility(View.GONE);
            } else {
                privacyImage.setVisibility(View.VISIBLE);
            }
            // Server id, client id and title are kept on the row so a tap needs no cursor access.
            ViewHolder holder = new ViewHolder(cursor.getString(ProjectsQuery.SERVER_ID), cursor.getString(ProjectsQuery.CLIENT_ID));
            holder.title = title;
            view.setTag(holder);
        }

        @Override
        public Object getItem(int position) {
            // Moves the adapter's cursor to the position. If the move fails, the ItemInfo gets a
            // null id and title.
            Cursor cursor = getCursor();
            String id = null;
            String title = null;
            if (cursor.moveToPosition(position)) {
                id = cursor.getString(ProjectsQuery.CLIENT_ID);
                title = cursor.getString(ProjectsQuery.TITLE);
            }
            return new ItemInfo(id, title);
        }
    }

    /**
     * Posted on EventBus with true when multi-select starts and false when it ends.
     */
    public class ActionModeEvent {
        public ActionModeEvent(boolean enterActionMode) {
            this.enterActionMode = enterActionMode;
        }
        public final boolean enterActionMode;
    }

    /**
     * With zero checked rows, delete is disabled and the title becomes a prompt. One row uses the
     * singular string, and more rows use the plural string with the count.
     */
    private void updateSelectCount() {
        int count = mList.getCheckedItemCount();
        String title = getString(R.string.projects_selected, count);
        if (count == 0) {
            mDeleteItem.setEnabled(false);
            title = getString(R.string.remind_select_projects_to_delete);
        } else if (count == 1) {
            mDeleteItem.setEnabled(true);
            title = getString(R.string.project_selected, 1);
        }
        mActionMode.setTitle(title);
    }

    /**
     * The Handler is created when the fragment is constructed, so onChange runs on that thread.
     * isAdded keeps a late change from restarting the loader once the fragment is no longer
     * attached.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (isAdded()) {
                getLoaderManager().restartLoader(ProjectsQuery._TOKEN, null, ProjectListFragment.this);
            }
        }
    };
}
