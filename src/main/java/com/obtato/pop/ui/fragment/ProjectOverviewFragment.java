/*
 * Shows one project's details (cover, title, author, description, platform, orientation and size),
 * loaded through a CursorLoader on the project URI, and lets the user edit, copy, delete or link
 * the project to Dropbox. onCreate restores the project id and a state number from saved state or
 * from the arguments built by getInstance. onCreateView binds the views and starts the loader, and
 * onLoadFinished fills the shared ProjectContent and calls setupView. A boolean edit mode switches
 * the layout in updateEditModeView and swaps the options menu, and saving writes only changed
 * fields back through DatabaseUtils. EventBus events keep the Dropbox label current and tell the
 * project list to come back after a copy or delete.
 */
package com.obtato.pop.ui.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.FlurryEvents;
import com.obtato.pop.Pop;
import com.obtato.pop.R;
import com.obtato.pop.event.BackProjectListEvent;
import com.obtato.pop.event.SocketIOEvent;
import com.obtato.pop.event.StartDropboxSync;
import com.obtato.pop.popapp.model.User;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.CameraActivity;
import com.obtato.pop.ui.DialogFragment.ConnectDropboxDialogFragment;
import com.obtato.pop.ui.DialogFragment.ErrorMessageDialogFragment;
import com.obtato.pop.ui.HelpActivity;
import com.obtato.pop.ui.ImagePickerActivity;
import com.obtato.pop.ui.widget.RoundCornerImageView;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;
import com.obtato.pop.util.SyncUtils;
import com.obtato.pop.util.ViewUtils;

import de.greenrobot.event.EventBus;

import idv.jason.lib.imagemanager.ImageAttribute;
import idv.jason.lib.imagemanager.ImageManager;
import idv.jason.lib.imagemanager.LocalImage;

import java.io.File;

/**
 * Acts as its own LoaderCallbacks; loader id 1 is the only id it creates and handles, so that id
 * must match in initLoader, onCreateLoader and onLoadFinished.
 */
public class ProjectOverviewFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>{
    private static final String TAG = ProjectOverviewFragment.class.getSimpleName();
    /**
     * Bundle keys shared by getInstance, onCreate and onSaveInstanceState, so the project id and
     * state survive recreation.
     */
    private static final String DATA_PROJECT_ID = "data_project_id";
    private static final String DATA_STATE = "data_state";
    /**
     * Request codes for onActivityResult; both paths end in setupCover with the first returned
     * image.
     */
    private final static int REQUEST_PICK_IMAGE_TO_ADD_MOCKUPS = 1;
    private static final int REQUEST_TAKE_PHOTOS_TO_ADD_MOCKUPS = 2;

    private ImageManager mImageManager;
    /**
     * In-memory copy of the project row; id is set in onCreate, and the other fields only once
     * onLoadFinished finds a row.
     */
    private ProjectContent mProject;

    private RoundCornerImageView mProjectThumb;
    private TextView mProjectTitle;
    private EditText mProjectTitleEdit;
    private Button mCopyProject;
    private Button mDeleteProject;
    private TextView mDescription;
    private EditText mDescriptionContent;
    private TextView mProjectDetail;
    private TextView mProjectDetailExpand;

    private TextView mProjectAuthor;
    private ImageView mOrientation;
    private ImageView mOrientationExpand;
    private ViewGroup mContainerEditDescription;
    private ViewGroup mContainerBottom;
    private View mSeparateLineTop;

    /**
     * State number from the arguments; 1 enables switching into edit mode in updateEditModeView,
     * while 3 hides the edit menu item and the copy and Dropbox buttons.
     */
    private int mState;
    /**
     * True while the title and description editors are showing; read by the menu, back handling,
     * thumbnail clicks and the end of the collapse animation.
     */
    private boolean mEditMode = false;
    /**
     * Whether the description is expanded; flipped by the description click listener after each
     * expand or collapse, and reset by updateEditModeView.
     */
    boolean mExpand = false;
    /**
     * Height of the description before its last expand, which collapse animates back to; 0 until
     * the first expand.
     */
    private int mCollapseHeight = 0;
    /**
     * Line limit put back on the description when a collapse finishes.
     */
    private int mMaxLines = 3;
    private View mConnectDropbox;
    private ImageView mDropboxIcon;
    private TextView mDropboxText;
    /**
     * Mirrors the label last shown by updateDropboxView and decides whether a click links or
     * unlinks.
     */
    private boolean mDropboxConnected = false;
    /**
     * Created with the fragment, so posted ConnectedRunnables run on the looper of the thread that
     * built it rather than on the thread that delivered the event.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a recreated fragment keeps the values written in
        // onSaveInstanceState.
        Bundle data = savedInstanceState;
        if (data == null) {
            data = getArguments();
        }
        mProject = new ProjectContent();
        mProject.id = data.getString(DATA_PROJECT_ID);
        mState = data.getInt(DATA_STATE);
        mImageManager = ((Pop) getActivity().getApplication()).getImageManager();
        setHasOptionsMenu(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Paired with unregister in onDestroy; while registered, onEvent receives SocketIOEvent
        // posts.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DATA_PROJECT_ID, mProject.id);
        outState.putInt(DATA_STATE, mState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first because invalidateOptionsMenu rebuilds the menu each time edit mode flips,
        // and the two menu resources must not stack.
        menu.clear();
        if(!mEditMode) {
            inflater.inflate(R.menu.fragment_project_overview, menu);
            // In state 3 the edit entry is hidden, so edit mode can't be entered from the menu.
            if(mState == 3) {
                MenuItem editItem = menu.findItem(R.id.menu_project_overview_edit);
                editItem.setVisible(false);
            }
        } else {
            inflater.inflate(R.menu.fragment_project_overview_actionmodes, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_project_content, container, false);
        mProjectThumb = (RoundCornerImageView)root.findViewById(R.id.project_thumb);
        // Placeholder shown until setupCover loads a real cover.
        mProjectThumb.setImageResource(R.drawable.ic_project_default);
        mProjectTitle = (TextView)root.findViewById(R.id.project_title);
        mProjectAuthor = (TextView)root.findViewById(R.id.project_author);
        mProjectTitleEdit = (EditText)root.findViewById(R.id.edit_title);
        mConnectDropbox = root.findViewById(R.id.connect_dropbox);
        mConnectDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String currentUserId = PreferenceUtils.getStringSharePreference(
                        getActivity(), "com.obtato.pop.pref.CURRENT_USER_ID");
                // Trial accounts get a login prompt before any Dropbox action runs.
                if("trial-user".equals(currentUserId)) {
                    ViewUtils.showRequireLoginDialog(getActivity());
                } else {
                    // mDropboxConnected picks the direction: when not linked, the link dialog
                    // opens; when linked, a StartDropboxSync event with argument 2 is posted.
                    if(!mDropboxConnected) {
                        FlurryEvents.logEvent("action_connect_dropbox");
                        String serverId = DatabaseUtils.getProjectServerIdFromClientId(getActivity(),
                                mProject.id);
                        // Linking needs the project's server id; without one the user sees a toast
                        // and a default sync starts instead of the dialog.
                        if(TextUtils.isEmpty(serverId)) {
                            Toast.makeText(getActivity(),
                                    "Project not synced to server yet", Toast.LENGTH_SHORT).show();
                            SyncUtils.defaultSync(getActivity());
                        } else {
                            ConnectDropboxDialogFragment connectDropbox =
                                    new ConnectDropboxDialogFragment();
                            connectDropbox.show(getActivity().getSupportFragmentManager(),
                                    ConnectDropboxDialogFragment.class.getSimpleName());
                        }
                    } else {
                        FlurryEvents.logEvent("action_disconnect_dropbox");
                        EventBus.getDefault().post(
                                new StartDropboxSync(2));
                    }
                }
            }
        });
        mDropboxIcon = (ImageView)root.findViewById(R.id.dropbox_icon);
        mDropboxText = (TextView)root.findViewById(R.id.dropbox_text);
        mCopyProject = (Button)root.findViewById(R.id.copy_project);
        mCopyProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At the project limit an error dialog is shown and nothing is copied.
                if(DatabaseUtils.reachProjectLimit(getActivity())) {
                    ErrorMessageDialogFragment dialog = new ErrorMessageDialogFragment();
                    Bundle data = new Bundle();
                    data.putString("com.obtato.pop.data.TITLE",
                            getString(R.string.ERROR));
                    data.putString("com.obtato.pop.data.ERROR_MESSAGE",
                            getString(R.string.REMIND_EXPIRED));
                    dialog.setArguments(data);
                    dialog.show(getActivity().getSupportFragmentManager(),
                            ErrorMessageDialogFragment.class.getSimpleName());
                } else {
                    // The copy gets a fresh UUID; the toast appears only when cloneProject reports
                    // success, but the list event and the close run either way.
                    if (DatabaseUtils.cloneProject(getActivity(), mProject.id,
                            StringUtils.genUUID())) {
                        Toast.makeText(getActivity(), R.string.COPY_PROJECT_SUCCESS,
                                Toast.LENGTH_SHORT).show();
                    }
                    EventBus.getDefault().post(new BackProjectListEvent());
                    onCloseFragment(TAG);
                }
            }
        });
        mDescription = (TextView)root.findViewById(R.id.text_description);
        mDescriptionContent = (EditText)root.findViewById(R.id.description_content);
        mProjectTitle = (TextView)root.findViewById(R.id.project_title);
        mContainerEditDescription = (ViewGroup)root.findViewById(R.id.container_edit_description);
        mContainerBottom = (ViewGroup)root.findViewById(R.id.container_bottom);
        mSeparateLineTop = root.findViewById(R.id.separate_line_top);
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs expand or collapse from the current flag, and only then flips mExpand.
                if (mExpand) {
                    collapseDescription();
                } else {
                    expandDescription();
                }
                mExpand = !mExpand;
            }
        });

        mOrientation = (ImageView)root.findViewById(R.id.orientation);
        mOrientationExpand = (ImageView)root.findViewById(R.id.orientation_expand);
        mProjectDetail = (TextView)root.findViewById(R.id.project_detail);
        mProjectDetailExpand = (TextView)root.findViewById(R.id.project_detail_expand);
        mDeleteProject = (Button)root.findViewById(R.id.delete_project);
        mDeleteProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteProjectDialog();
            }
        });
        // Delete stays hidden until edit mode in state 1 shows it.
        mDeleteProject.setVisibility(View.GONE);

        // Starts loader id 1; its result arrives in onLoadFinished, which fills mProject and
        // builds the view.
        getLoaderManager().initLoader(1, null, this);
        return root;
    }

    private void showDeleteProjectDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.REMIND_DELETE_PROJECT_TITLE)
                .content(R.string.REMIND_DELETE_PROJECTS_DESC)
                .positiveText(R.string.DELETE)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        // IS_PUBLIC is logged from the state number, true for any state other than
                        // 3, not from mProject.isPublic.
                        FlurryEvents.logEvent("action_delete_project",
                                "IS_PUBLIC",
                                mState != 3 ? "true" : "false",
                                "FROM", "view_project_overview");
                        // The row is deleted first, then the fragment closes and the list is told
                        // to come back.
                        DatabaseUtils.deleteProject(getActivity(), mProject.id);
                        onCloseFragment(TAG);
                        EventBus.getDefault().post(new BackProjectListEvent());
                    }
                }).show();
    }

    /**
     * EventBus handler: status 7 shows the linked label, status 8 the unlinked one, and other
     * statuses are ignored. View work goes through mHandler so that it runs on the handler's
     * looper.
     */
    public void onEvent(SocketIOEvent event) {
        if(event.status == 7) {
            mHandler.post(new ConnectedRunnable(true));
        } else if(event.status == 8) {
            mHandler.post(new ConnectedRunnable(false));
        }
    }

    /**
     * Carries the link flag into updateDropboxView when run through mHandler.
     */
    private class ConnectedRunnable implements Runnable {
        private boolean connect = false;
        public ConnectedRunnable(boolean isConnected) {
            connect = isConnected;
        }
        @Override
        public void run() {
            updateDropboxView(connect);
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves edit mode without saving, and the cover preview returns
        // to mProject.thumb; otherwise it closes the fragment.
        if(mEditMode) {
            mEditMode = false;
            updateEditModeView();
            getActivity().invalidateOptionsMenu();
        } else {
            onCloseFragment(TAG);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The Up arrow behaves like back.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_project_overview_edit:
                mEditMode = true;
                updateEditModeView();
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.save:
                //check project title
                String currentTitle = mProjectTitleEdit.getText().toString();
                // The duplicate check runs only when the title changed, so saving an unchanged
                // title never trips it even though that name already exists. Returning true keeps
                // the user in edit mode to fix the title.
                if(!mProject.title.equals(currentTitle) &&
                        DatabaseUtils.isProjectNameExist(getActivity(), currentTitle)) {
                    Toast.makeText(getActivity(),
                            getString(R.string.ERROR_PROJECT_TITLE_DUPLICATE), Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Saves first, then leaves edit mode through onBackPressed, since mEditMode is
                // still true at this point.
                updateProjectDetails();
                onBackPressed();
                break;
            case R.id.menu_project_overview_help:
                startActivity(HelpActivity.newIntent(getActivity(), ProjectOverviewFragment.class));
                break;
        }
        // Each handled item still returns the superclass result after its break.
        return super.onOptionsItemSelected(item);
    }

    private void showImportActions() {
        new MaterialDialog.Builder(getActivity()).items(R.array.import_mockup)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i,
                                            CharSequence charSequence) {
                        // The pick or capture size is the shorter side of the project; for example
                        // 1080 x 1920 gives 1080, passed as both width and height.
                        Pair<Integer, Integer> dim = DatabaseUtils.loadProjectDimension(
                                getActivity(), mProject.id);
                        int size;
                        if (dim.first > dim.second) size = dim.second;
                        else size = dim.first;
                        // Item 0 opens the camera and item 1 the image picker; their results come
                        // back in onActivityResult.
                        if (i == 1) {
                            Intent intent = ImagePickerActivity.newIntent(getActivity(),
                                    size, size, true);
                            startActivityForResult(intent, REQUEST_PICK_IMAGE_TO_ADD_MOCKUPS);
                        } else if (i == 0) {
                            Intent intent = CameraActivity.newIntent(getActivity(),
                                    size, size, true, getCameraCacheDir());
                            startActivityForResult(intent, REQUEST_TAKE_PHOTOS_TO_ADD_MOCKUPS);
                        }
                    }
                }).show();
    }

    private void setupView() {
        // Cover taps open the import choices only in edit mode.
        mProjectThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mEditMode) {
                    showImportActions();
                }
            }
        });
        setupCover(mProject.thumb);
        mDescription.setText(mProject.description);
        mDescriptionContent.setText(mProject.description);
        mProjectTitle.setText(mProject.title);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mProject.title);
        if(mProject.isPortrait) {
            mOrientation.setImageResource(R.drawable.ic_portrait);
            mOrientationExpand.setImageResource(R.drawable.ic_portrait);
        }
        else {
            mOrientation.setImageResource(R.drawable.ic_landscape);
            mOrientationExpand.setImageResource(R.drawable.ic_landscape);
        }
        // Builds one detail line shared by the collapsed and expanded rows, for example platform ·
        // orientation · 1080 x 1920.
        StringBuilder projectDetail = new StringBuilder();
        if(mProject.isAndroid) projectDetail.append(getString(R.string.platform_android));
        else projectDetail.append(getString(R.string.platform_ios));
        projectDetail.append(" · ");
        if(mProject.isPortrait) projectDetail.append(getString(R.string.PORTRAIT));
        else projectDetail.append(getString(R.string.LANDSCAPE));
        projectDetail.append(" · " + mProject.w + " x " + mProject.h);
        mProjectDetail.setText(projectDetail.toString());
        mProjectDetailExpand.setText(projectDetail.toString());

        // A non-empty dropbox_dir counts as linked.
        updateDropboxView(!TextUtils.isEmpty(mProject.dropboxDir));
        // Applies the layout for the current mode and state now that the data is present.
        updateEditModeView();
    }

    private void updateDropboxView(boolean connected) {
        if(!connected) {
            mDropboxIcon.setImageResource(R.drawable.ic_dropbox);
            mDropboxText.setText(R.string.LINK_WITH_DROPBOX);
            mDropboxConnected = false;
        } else {
            mDropboxIcon.setImageResource(R.drawable.ic_dropbox_unlink);
            mDropboxText.setText(R.string.UNLINK_WITH_DROPBOX);
            mDropboxConnected = true;
        }
    }

    /**
     * Makes a camera_cache folder under the app cache when it is missing and returns its path for
     * CameraActivity.
     */
    private String getCameraCacheDir() {
        String cacheDir = getActivity().getCacheDir().toString();
        File cameraCache = new File(cacheDir, "camera_cache");
        if(!cameraCache.exists()) cameraCache.mkdir();
        return cameraCache.toString();
    }

    /**
     * Only state 1 switches between the overview and edit layouts; state 3 just hides the Dropbox
     * and copy buttons, and other states change nothing here.
     */
    private void updateEditModeView() {
        Log.d(TAG, "updateEditeView: editMode=" + mEditMode);
        if(mState == 1) {
            if(!mEditMode) {
                mDeleteProject.setVisibility(View.GONE);
                mProjectAuthor.setVisibility(View.VISIBLE);
                mSeparateLineTop.setVisibility(View.VISIBLE);
                mContainerBottom.setVisibility(View.VISIBLE);
                // Animate from edit to overview mode
                if (mProjectTitleEdit.getVisibility() == View.VISIBLE) {
                    Animation animationOut = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.fade_out);
                    mProjectTitleEdit.startAnimation(animationOut);
                    // The plain title fades in only after the editor's fade-out ends, so the two
                    // never show at once; the whole fade is skipped when the editor wasn't
                    // visible.
                    animationOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mProjectTitleEdit.setVisibility(View.INVISIBLE);
                            Animation animationIn = AnimationUtils.loadAnimation(getActivity(),
                                    R.anim.fade_in);
                            mProjectTitle.setVisibility(View.VISIBLE);
                            mProjectTitle.startAnimation(animationIn);
                        }
                    });
                }
                mContainerEditDescription.setVisibility(View.GONE);
                // Hides any keyboard left open by the description editor.
                InputMethodManager imm = (InputMethodManager) getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mDescriptionContent.getWindowToken(), 0);
                // A cover picked in edit mode lives only in the thumbnail tag until saved, so
                // leaving without saving reloads mProject.thumb when the two differ.
                String tag = (String)mProjectThumb.getTag();
                if(!TextUtils.isEmpty(tag) && !tag.equals(mProject.thumb)) {
                    setupCover(mProject.thumb);
                }
                mConnectDropbox.setVisibility(View.VISIBLE);
                mCopyProject.setVisibility(View.VISIBLE);
                mOrientation.setVisibility(View.VISIBLE);
                mProjectDetail.setVisibility(View.VISIBLE);
            } else {
                // Entering edit mode: delete appears, and the title, detail rows, author and
                // bottom buttons give way to the editors.
                mDeleteProject.setVisibility(View.VISIBLE);
                mContainerBottom.setVisibility(View.GONE);
                mProjectTitle.setVisibility(View.INVISIBLE);
                // One fade-out animation object is shared by the title and the bottom container.
                Animation animationOut = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out);
                mProjectTitle.startAnimation(animationOut);
                mContainerBottom.startAnimation(animationOut);
                Animation animationIn = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_in);
                mProjectTitleEdit.setVisibility(View.VISIBLE);
                mProjectTitleEdit.startAnimation(animationIn);
                mContainerEditDescription.setVisibility(View.VISIBLE);
                Animation fadeIn = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_in);
                mContainerEditDescription.setAnimation(fadeIn);
                // The title editor is refilled from mProject each time edit mode opens.
                mProjectTitleEdit.setText(mProject.title);
                mConnectDropbox.setVisibility(View.INVISIBLE);
                mCopyProject.setVisibility(View.INVISIBLE);
                mProjectDetailExpand.setVisibility(View.GONE);
                mOrientationExpand.setVisibility(View.GONE);
                mProjectDetail.setVisibility(View.GONE);
                mOrientation.setVisibility(View.GONE);
                mProjectAuthor.setVisibility(View.GONE);
            }
            // An expanded description is collapsed on every mode change, and mExpand is reset so
            // the next tap expands again.
            if (mExpand) collapseDescription();
            mExpand = false;
        } else if(mState == 3) {
            mConnectDropbox.setVisibility(View.INVISIBLE);
            mCopyProject.setVisibility(View.INVISIBLE);
        }
    }

    private void updateProjectDetails() {
        // The title is taken only when it is non-empty and different; otherwise null is passed to
        // updateProject.
        String uTitle = mProjectTitleEdit.getText().toString();
        String uDescription = mDescriptionContent.getText().toString();
        if(!TextUtils.isEmpty(uTitle) && !uTitle.equals(mProject.title)) {
            mProject.title = uTitle;
        } else uTitle = null;
        // The description is taken whenever it differs from the stored one, including when it is
        // cleared to empty; unchanged text becomes null.
        if((uDescription != null && uDescription.length() == 0 && !uDescription.equals(mProject.description)) ||
                (!TextUtils.isEmpty(uDescription) && !uDescription.equals(mProject.description))) {
            mProject.description = uDescription;
        } else uDescription = null;
        // The new cover comes from the thumbnail tag that setupCover sets.
        String uThumb = (String)mProjectThumb.getTag();
        if(!TextUtils.isEmpty(uThumb) && !uThumb.equals(mProject.thumb)) {
            mProject.thumb = uThumb;
        } else uThumb = null;

        DatabaseUtils.updateProject(getActivity(), mProject.id, uTitle, uDescription, uThumb,
                -1);
    }

    /**
     * Factory that stores the project id and state as arguments, which onCreate reads when there
     * is no saved state.
     */
    public static ProjectOverviewFragment getInstance(String projectId, int state) {
        ProjectOverviewFragment f = new ProjectOverviewFragment();
        Bundle data = new Bundle();
        data.putString(DATA_PROJECT_ID, projectId);
        data.putInt(DATA_STATE, state);
        f.setArguments(data);
        return f;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Any id other than 1 returns null.
        CursorLoader loader = null;
        switch(i) {
            case 1:
                // Queries the single project row with the ProjectQuery columns, with no selection
                // or sort order.
                loader = new CursorLoader(
                        getActivity(),
                        PopContract.Projects.buildProjectUri(mProject.id),
                        ProjectQuery.projections,
                        null,
                        null,
                        null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch(cursorLoader.getId()) {
            case 1:
                // An empty result leaves mProject and the views untouched.
                if(cursor.moveToFirst()) {
                    // Text columns become booleans: is_public equal to true, orientation equal to
                    // portrait and type equal to android; anything else is false.
                    mProject.isPublic = cursor.getString(ProjectQuery.IS_PUBLIC).equals("true");
                    mProject.description = cursor.getString(ProjectQuery.DESCRIPTION);
                    mProject.title = cursor.getString(ProjectQuery.TITLE);
                    mProject.lastUpdated = cursor.getString(ProjectQuery.UPDATED_AT);
                    mProject.thumb = cursor.getString(ProjectQuery.COVER);
                    mProject.userId = cursor.getString(ProjectQuery.USER_ID);
                    mProject.isPortrait = "portrait".equals(cursor.getString(ProjectQuery.ORIENTATION));
                    mProject.isAndroid = "android".equals(cursor.getString(ProjectQuery.TYPE));
                    mProject.w = cursor.getInt(ProjectQuery.W);
                    mProject.h = cursor.getInt(ProjectQuery.H);
                    mProject.dropboxDir = cursor.getString(ProjectQuery.DROPBOX_DIR);

                    // The author label uses the user's name and falls back to the trial-account
                    // string when no user or name is found.
                    User u = DatabaseUtils.getUserFromClientId(getActivity(), mProject.userId);
                    if(u != null && !TextUtils.isEmpty(u.name)) {
                        mProjectAuthor.setText("By " + u.name);
                    } else {
                        mProjectAuthor.setText("By " + getString(R.string.trial_account));
                    }
                    // setupView runs on each delivered row, so a reload redraws the screen with
                    // fresh data.
                    setupView();
                }
                // Registered whether or not a row was found.
                DatabaseUtils.registerCursorNotification(
                        getActivity(), cursor,
                        PopContract.Projects.buildProjectUri(mProject.id));
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result only logs, and the cover stays as it was.
        if(resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "something wrong, can not get cover image");
        } else {
            switch (requestCode) {
                case REQUEST_PICK_IMAGE_TO_ADD_MOCKUPS:
                    // Both requests read the selected string array and use its first entry as the
                    // cover preview; it isn't stored until updateProjectDetails.
                    String[] imageUrl = data.getStringArrayExtra("selected");
                    setupCover(imageUrl[0]);
                    break;
                case REQUEST_TAKE_PHOTOS_TO_ADD_MOCKUPS:
                    imageUrl = data.getStringArrayExtra("selected");
                    setupCover(imageUrl[0]);
                    break;
            }
        }
    }

    /**
     * Empty covers are ignored and the current image stays.
     */
    private void setupCover(String cover) {
        if(!TextUtils.isEmpty(cover)) {
            if(!cover.contains("http") && !LocalImage.isLocalImage(cover))
                cover = "http:" + cover;

            // The tag holds the last requested cover, so an equal cover isn't fetched twice; it is
            // set before the request and is what the save and edit-exit paths compare.
            String tag = (String)mProjectThumb.getTag();
            if(!cover.equals(tag)) {
                ImageAttribute attribute = new ImageAttribute(mProjectThumb);
                attribute.setLoadFromThread(true);
                attribute.setDoneScaleType(ImageView.ScaleType.FIT_CENTER);
                attribute.setFailResId(R.drawable.ic_project_default);
                mProjectThumb.setTag(cover);
                // Loads off the calling thread, fits the image in the view and falls back to the
                // default icon on failure.
                mImageManager.getImage(cover, attribute);
            }
        }
    }

    /**
     * Records the current height, lifts the line limit and measures at the current width with
     * unbounded height to find the full text height, then animates between the two and swaps in
     * the expanded detail row.
     */
    public void expandDescription() {
        mCollapseHeight = mDescription.getHeight();
        mDescription.setMaxLines(Integer.MAX_VALUE);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mDescription.getWidth(),
                View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        mDescription.measure(widthSpec, heightSpec);
        int mExpandHeight = mDescription.getMeasuredHeight();
        ValueAnimator animator = slideAnimator(mCollapseHeight, mExpandHeight);
        animator.start();
        mProjectDetail.setVisibility(View.GONE);
        mOrientation.setVisibility(View.GONE);
        mProjectDetailExpand.setVisibility(View.VISIBLE);
        mOrientationExpand.setVisibility(View.VISIBLE);
    }

    /**
     * Animates from the current height back to the height saved by the last expand, and restores
     * the line limit only at the end so the text isn't cut before the shrink finishes.
     */
    public void collapseDescription() {
        int finalHeight = mDescription.getHeight();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        mDescription.measure(widthSpec, heightSpec);

        ValueAnimator animator = slideAnimator(finalHeight, mCollapseHeight);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mDescription.setMaxLines(mMaxLines);
                // The collapsed detail row comes back only outside edit mode, where it belongs.
                if(!mEditMode) {
                    mProjectDetail.setVisibility(View.VISIBLE);
                    mOrientation.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
        mProjectDetailExpand.setVisibility(View.GONE);
        mOrientationExpand.setVisibility(View.GONE);
    }

    /**
     * Steps the description's layout height from start to end; each frame reassigns the layout
     * params so the view lays out again at the new height.
     */
    private ValueAnimator slideAnimator(int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer)valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mDescription.getLayoutParams();
                layoutParams.height = value;
                mDescription.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * Plain holder for the loaded row, changed in place by onLoadFinished and the save path.
     */
    private class ProjectContent {
        public String id;
        public String description;
        public String title;
        public String thumb;
        public String lastUpdated;
        public boolean isPublic;
        public int w;
        public int h;
        public boolean isAndroid;
        public boolean isPortrait;
        public String userId;
        public String dropboxDir;
    }

    /**
     * Column list and indices for loader 1; each index must equal the column's position in
     * projections, which is why server_id at position 0 has no index.
     */
    interface ProjectQuery {
        int _TOKEN = 0x1;
        String[] projections = {
                "server_id",
                "description",
                "title",
                "cover",
                "updated_at",
                "is_editable",
                "is_public",
                "user_id",
                "orientation",
                "type",
                "w",
                "h",
                "dropbox_dir"};
        int DESCRIPTION = 1;
        int TITLE = 2;
        int COVER = 3;
        int UPDATED_AT = 4;
        int IS_EDITABLE = 5;
        int IS_PUBLIC = 6;
        int USER_ID = 7;
        int ORIENTATION = 8;
        int TYPE = 9;
        int W = 10;
        int H = 11;
        int DROPBOX_DIR = 12;

    }
}
