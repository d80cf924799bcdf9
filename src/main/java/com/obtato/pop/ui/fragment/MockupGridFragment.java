/*
 * Shows a project's mockups as a grid, with a floating action bar, a tag filter, multi-select
 * deletion and drag reordering. The fragment first loads the project row by client id, which gives
 * the comma-separated mockup order and the aspect ratio. It then restarts the mockup loader,
 * sorted by that order. Each mockup cursor goes to a background task that applies the tag filter,
 * collects every tag and builds the SimpleMockups array that feeds the adapter. The host activity
 * must implement MockupGridActions, and the fragment also listens on the event bus for tag
 * choices, sync results and socket notices. onCreateView must run before onDestroy, because it
 * creates the popup bar that onDestroy dismisses.
 */
package com.obtato.pop.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.FlurryEvents;
import com.obtato.pop.Pop;
import com.obtato.pop.R;
import com.obtato.pop.event.DropboxSyncStatus;
import com.obtato.pop.event.SocketIOEvent;
import com.obtato.pop.event.SyncEvent;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.tasks.UpdateUserInfoTask;
import com.obtato.pop.ui.DialogFragment.ErrorMessageDialogFragment;
import com.obtato.pop.ui.DialogFragment.ProgressDialogFragment;
import com.obtato.pop.ui.DialogFragment.TagListDialogFragment;
import com.obtato.pop.ui.HelpActivity;
import com.obtato.pop.ui.ProjectOverviewActivity;
import com.obtato.pop.ui.ShareActivity;
import com.obtato.pop.ui.widget.DragSortHeaderGridView;
import com.obtato.pop.ui.widget.RatioImageViewForGridView;
import com.obtato.pop.ui.widget.ScrollPositionGridView;
import com.obtato.pop.ui.widget.SimpleCircleText;
import com.obtato.pop.util.CheckUtils;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.StringUtils;
import com.obtato.pop.util.SyncUtils;
import com.obtato.pop.util.ViewUtils;

import de.greenrobot.event.EventBus;

import idv.jason.lib.imagemanager.ImageAttribute;
import idv.jason.lib.imagemanager.ImageManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *
 * show grid view for all mockups
 * 
 */
public class MockupGridFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>,
								View.OnClickListener,
								AdapterView.OnItemClickListener {

	/**
	 * Also serves as the fragment tag for onCloseFragment and for shown dialogs.
	 */
	private static final String TAG = MockupGridFragment.class.getSimpleName();
	/**
	 * Used as a key in both the creation arguments and the saved instance state, so a re-created
	 * fragment restores the same project.
	 */
	private static final String DATA_PROJECT_CLIENT_ID= "data_project_client_id";
	private static final String DATA_STATE= "data_editable";

	/**
	 * Column indexes match the PROJECTION positions. _TOKEN is the loader id, not a column, even
	 * though it shares its value with WIDTH.
	 */
	private static interface ProjectQuery {

        final String PROJECTION[] = {
                "_id",
								"mockups_client_id",
								"w",
								"h",
								"title",
								"user_id",
								"updated_at",
        };

        final int ID = 0;
				final int MOCKUPS = 1;
        final int _TOKEN = 2;
				final int WIDTH = 2;
				final int HEIGHT = 3;
				final int TITLE = 4;
				final int USER_ID = 5;
				final int LAST_UPDATE = 6;

	}

	/**
	 * _TOKEN is the loader id and only shares its value with IMAGE_URL. The selection keeps only
	 * rows whose mockups_need_destroy is "0".
	 */
	private static interface MockupsQuery {

    final String PROJECTION[] = {
            "_id",
						"url",
						"title",
						"client_id",
						"tags",
    };

    final int ID = 0;
    final int _TOKEN = 1;
		final int IMAGE_URL = 1;
		final int MOCKUP_TITLE = 2;
		final int MOCKUP_CLIENT_ID = 3;
		final int MOCKUP_TAG = 4;
		final String SELECTION = "mockups_need_destroy=?";
		final String[] SELECTION_ARGS = new String[] {"0"};

	}

	private String mProjectClientId;
	/**
	 * Chooses which actions are available: 1 allows long-press edit mode, dragging and import; 2
	 * disables the add button; 3 replaces the left button with preview and hides the center one.
	 */
	private int mState;
	/**
	 * The raw order string from the project row; DatabaseUtils turns it into the sort order of the
	 * mockup query.
	 */
	private String mMockupOrderString;

	private MockupsAdapter mAdapter;
	/**
	 * Project height divided by width, applied to every cell image so thumbnails share the
	 * project's shape.
	 */
	private float mRatio;
	/**
	 * At most one task is live: each new mockup load cancels the previous one before starting
	 * another.
	 */
	private GenerateMockupsDataTask mGenerateMockupTask = null;
	private ActionMode mActionMode = null;
	/**
	 * Keys are adapter positions checked in edit mode; unchecking deletes the key, so size() is
	 * always the number checked.
	 */
	private SparseBooleanArray mCheckedItems = new SparseBooleanArray();
	/**
	 * Position drawn with the orange highlight; INVALID_POSITION means none.
	 */
	private int mCurrentItem = AdapterView.INVALID_POSITION;
	private View mHintNoMockup;
	/**
	 * The button whose enabled state follows whether the project has mockups; in state 3 it is the
	 * left button.
	 */
	private View mPreview;

	/**
	 * Screen size in pixels, used to cap decoded thumbnails at a sixth of the width and a quarter
	 * of the height.
	 */
	private int mWidth;
	private int mHeight;
	private PopupWindow mBottomActionBar;
	/**
	 * Every distinct tag seen in the last load, including tags of mockups hidden by the filter;
	 * this is the list handed to the tag dialog.
	 */
	private ArrayList<String> mTags;
	private MenuItem mTagMenu;
	/**
	 * Filter state set by onEvent(TagListEvent) and read by GenerateMockupsDataTask.
	 */
	private boolean mTagMode = false;
	private String[] mCurrentTags;
	private boolean mShowUnManageMockup = false;
	private MenuItem mDeleteItem;

	/**
	 * Puts the id and state into arguments; onCreate reads them only on first creation.
	 */
	public static MockupGridFragment newFromProjectId(String projectClientId, int state) {
		MockupGridFragment fragment = new MockupGridFragment();
		Bundle data = new Bundle();
		data.putString(DATA_PROJECT_CLIENT_ID, projectClientId);
		data.putInt(DATA_STATE, state);
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fresh creation logs the view event; a re-creation restores from the saved bundle,
		// so a rotation is not counted twice.
		if (savedInstanceState == null) {
			mProjectClientId = getArguments().getString(DATA_PROJECT_CLIENT_ID);
			mState = getArguments().getInt(DATA_STATE);
			FlurryEvents.logEvent("view_mockup_list");
		} else {
			mProjectClientId = savedInstanceState.getString(DATA_PROJECT_CLIENT_ID);
			mState = savedInstanceState.getInt(DATA_STATE);
		}
		setHasOptionsMenu(true);
		// Registration enables the onEvent methods below; onDestroy removes it.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts a full sync on every resume. The returned id is ignored here, unlike in
		// gotoShare.
		SyncUtils.syncProjectFull(getActivity(), mProjectClientId);
	}

	@Override
	public void onBackPressed() {
		onCloseFragment(TAG);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask skips onPostExecute, so a late result cannot touch the adapter or
		// menu after destruction.
		if (mGenerateMockupTask != null) {
			mGenerateMockupTask.cancel(true);
		}
		// The popup lives in its own window and would stay on screen if not dismissed here.
		if (mBottomActionBar.isShowing()) {
			mBottomActionBar.dismiss();
		}
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes items added earlier before inflating this fragment's own menu.
		menu.clear();
		inflater.inflate(R.menu.fragment_mockup_grid, menu);

		// Kept so the background task can enable the tag item only when there are mockups to show.
		mTagMenu = menu.findItem(R.id.menu_fragment_mockup_grid_tags);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.menu_fragment_mockup_grid_tags:
				// Stays null until a load has collected tags.
				String[] array = null;
				if (mTags != null) {
					array = new String[mTags.size()];
					mTags.toArray(array);
				}
				// The dialog gets the current filter (all, unmanaged, chosen tags) so it can show
				// what is active.
				boolean allMockups = true;
				if (mTagMode) {
					allMockups = false;
				}
				TagListDialogFragment dialog = TagListDialogFragment.getDialog(array, allMockups, mShowUnManageMockup, mCurrentTags);
				dialog.show(getChildFragmentManager(), TAG);
				break;
			case R.id.menu_fragment_mockup_grid_share:
				shareProject();
				break;
			case R.id.menu_fragment_mockup_grid_help:
				startActivity(HelpActivity.newIntent(getActivity(), MockupGridFragment.class));
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * The verification code decides the path: 3 shares at once, 0 refreshes user info and shares
	 * only if the user turns out verified, 2 asks for login, and any other value does nothing.
	 */
	private void shareProject() {
		// update user info first
		int verify = CheckUtils.isVerifiedUser(getActivity());
		if (verify == 3) {
			gotoShare();
		} else 	if (verify == 0) {
			new UpdateUserInfoTask(getActivity(), new UpdateUserInfoTask.Callback() {
				@Override
				public void onResult(boolean isVerified) {
					if (isVerified) {
						gotoShare();
					} else {
						Toast.makeText(getActivity(), R.string.REMIND_VERIFIED, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onError() {
					Log.e(TAG, "something wrong");
					Toast.makeText(getActivity(), R.string.CANNOT_CONNECT_TO_SERVER, Toast.LENGTH_SHORT).show();
				}
			}).execute();
		} else if (verify == 2) {
			ViewUtils.showRequireLoginDialog(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View root = inflater.inflate(R.layout.fragment_mockup_grid, container, false);

		// The floating bar is a PopupWindow outside the fragment layout, so showFloatingActions
		// and the action mode show and dismiss it explicitly.
		View bottomAction = inflater.inflate(R.layout.action_bar_floating, null);
		mBottomActionBar = new PopupWindow(bottomAction, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		mBottomActionBar.setAnimationStyle(R.style.PopupActionBar);
		setupBottomActionView(bottomAction);

		mGridView = (DragSortHeaderGridView) root.findViewById(R.id.gridView);
		mAdapter = new MockupsAdapter(getActivity(), ((Pop) getActivity().getApplication()).getImageManager());
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		// Edit mode starts only when no action mode is active and mState is 1. Returning false in
		// any other case leaves the press unconsumed.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean result = false;
				if (mActionMode == null) {
					if (mState == 1) {
						((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
						FlurryEvents.logEvent("action_mockup_list_edit");
						result = true;
					}
				}
				return result;
			}
		});
		mGridView.setOnReorderingListener(mReordering);
		float bottom = getResources().getDimension(R.dimen.mockup_grid_bottom_offset);
		mGridView.setBottomHeight((int) bottom);
		// get display width
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;

		mHintNoMockup = root.findViewById(R.id.hint_add_mockup);

		mHintNoMockup.findViewById(R.id.hint_add_mockup_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showImportActions();
			}
		});

		// Only the project loader starts here. The mockup loader needs mMockupOrderString and is
		// restarted from onLoadFinished once the project row arrives.
		getLoaderManager().initLoader(ProjectQuery._TOKEN, null, this);
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(DATA_PROJECT_CLIENT_ID, mProjectClientId);
		outState.putInt(DATA_STATE, mState);
	}

	/**
	 * Three outcomes. With all mockups, the filter is cleared. With unmanaged, untagged mockups
	 * pass as well as any chosen tags. Otherwise only mockups carrying a chosen tag pass. With no
	 * tags chosen and unmanaged off, tag mode is still set, so nothing passes.
	 */
	public void onEvent(TagListDialogFragment.TagListEvent event) {
		if (event.allMockups) {
			Toast.makeText(getActivity(), "select all mockups", Toast.LENGTH_SHORT).show();
			mTagMode = false;
			mCurrentTags = null;
			mShowUnManageMockup = false;
		} else {
			if (event.unmanagedMockup) {
				Toast.makeText(getActivity(), "select unmanaged mockup", Toast.LENGTH_SHORT).show();
				mTagMode = true;
				mShowUnManageMockup = true;
			} else {
				mShowUnManageMockup = false;
			}
			String result = "";
			// Joins the tags for the toast: ["a","b"] builds "a,b," and the trailing comma is then
			// cut to "a,b".
			for (int i = 0; i < event.targetTags.size(); i++) {
				result += event.targetTags.get(i) + ",";
			}
			if (event.targetTags.size() > 0) {
				result = result.substring(0, result.length() - 1);
			}
			mTagMode = true;
			mCurrentTags = new String[event.targetTags.size()];
			event.targetTags.toArray(mCurrentTags);
			Toast.makeText(getActivity(), "selected tags: " + result, Toast.LENGTH_SHORT).show();
		}
		// Restarting reruns the query and the task, which reads the new filter fields.
		getLoaderManager().restartLoader(MockupsQuery._TOKEN, null, this);
	}

	/**
	 * Drives multi-select: entering clears the highlight and grid choices, hides the floating bar
	 * and shows checkboxes; leaving restores them.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mCurrentItem = AdapterView.INVALID_POSITION;
			mGridView.clearChoices();
			mGridView.invalidate();
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.fragment_project_list_actionmodes, menu);
			// Must be assigned before updateCheckCount, which enables and disables this item.
			mDeleteItem = menu.findItem(R.id.delete);

			mActionMode = mode;
			mBottomActionBar.dismiss();
			// update adapter
			mAdapter.setEditMode(true);
			updateCheckCount();
			// show hint for long tap
			Toast.makeText(getActivity(), R.string.long_press_to_sort, Toast.LENGTH_SHORT).show();
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.delete:
					String hint;
					// Chooses the singular or plural warning from the number of checked cells.
					if (mCheckedItems.size() == 1) {
						hint = getString(R.string.REMIND_DELETE_MOCKUP);
					} else {
						hint = getString(R.string.REMIND_DELETE_MOCKUPS);
					}
					showDeleteMockupDialog(hint);
					break;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			// setEditMode(false) also clears mCheckedItems, so the next action mode starts with
			// nothing checked.
			mAdapter.setEditMode(false);
			showFloatingActions();
		}
	};

	private void showDeleteMockupDialog(String message) {
		new MaterialDialog.Builder(getActivity())
				.title(R.string.REMIND_DELETE_PROJECT_TITLE)
				.content(message)
				.positiveText(R.string.DELETE)
				.negativeText(R.string.CANCEL)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						// Deletion must run before finish(): finishing destroys the action mode,
						// which clears mCheckedItems.
						updateDatabaseForDelete();
						mActionMode.finish();
					}
				}).show();
	}

	public void onEvent(SocketIOEvent event) {
		switch (event.status) {
			// Status 12 for this project shows a toast and closes after 2000 ms, so the toast
			// appears before the screen goes.
			case 12:
				if (mProjectClientId.equals(event.param)) {
					Toast.makeText(getActivity(), R.string.project_been_deleted, Toast.LENGTH_SHORT).show();
					mQuitHandler.sendEmptyMessageDelayed(0, 2000);
				}
				break;
		}
	}

	public void onEvent(DropboxSyncStatus status) {

	}

	private void updateDatabaseForDelete() {
		// Walks indexes up to the length of the order array, keeps the checked ones and maps each
		// to a client id through the adapter.
		for (int i = 0; i < mMockupsOrderWithClientId.length; i ++) {
			if (mCheckedItems.get(i)) {
				String mockupId = mAdapter.getMockupClientId(i);
				DatabaseUtils.deleteMockup(getActivity(), mProjectClientId, mockupId);
			}
		}
	}

	/**
	 * Taken from the project's full order, not the adapter, so the tag filter does not change it;
	 * null when the project has no order.
	 */
	public String getFirstMockupClientId() {
		String result = null;
		if (mMockupsOrderWithClientId != null && mMockupsOrderWithClientId.length > 0) {
			result = mMockupsOrderWithClientId[0];
		}
		return result;
	}

	private void showImportActions() {
		new MaterialDialog.Builder(getActivity())
				.items(R.array.import_mockup)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
						// Index 0 imports from the camera and 1 from the album; the host activity
						// does the work.
						switch (i) {
							case 0:
								FlurryEvents.logEvent("action_import", "FROM", "camera");
								mActions.importFromCamera();
								break;

							case 1:
								FlurryEvents.logEvent("action_import", "FROM", "album");
								mActions.importFromAlbum();
								break;
							default:
								// do nothing
								break;
						}
					}
				})
				.show();
	}

	@Override
	public void onClick(View v) {
		// First maps the button and mState to an action code, then acts on it. Left in state 1
		// imports, and in state 3 previews, since setup turned it into a preview button. Center
		// previews in states 1 and 2. Right opens the project overview. Any other pair leaves 0
		// and does nothing.
		int action = 0;
		switch (v.getId()) {
			case R.id.left_button:
				if (mState == 1) {
					action = 1;
				} else if (mState == 3) {
					action = 2;
				}
				break;
			case R.id.center_button:
				if (mState == 1 || mState == 2) {
					action = 2;
				}
				break;
			case R.id.right_button:
				action = 3;
				break;
		}
		switch (action) {
			case 1:
				showImportActions();
				break;
			case 2:
				mActions.previewProject();
				FlurryEvents.logEvent(FlurryEvents.ACTION_PREVIEW, "FROM", "view_mockup_list");
				break;
			case 3:
				Intent intent = new Intent(getActivity(), ProjectOverviewActivity.class);
				intent.putExtra("data_project_id", mProjectClientId);
				intent.putExtra("data_state", mState);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Outside edit mode a tap highlights the cell and opens the mockup. In edit mode it
		// toggles the checkbox and the matching key in mCheckedItems.
		if (!mAdapter.isEditMode()) {
			mCurrentItem = position;
			mAdapter.notifyDataSetChanged();
			mActions.openMockup(position);
		} else {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder.checkbox.isChecked()) {
				holder.checkbox.setChecked(false);
				// delete rather than put(false), so size() counts only checked cells.
				mCheckedItems.delete(position);
			} else {
				holder.checkbox.setChecked(true);
				mCheckedItems.put(position, true);
			}
			updateCheckCount();
		}
	}

	/**
	 * The title reflects the selection. At 0 it asks the user to pick and disables delete, at 1 it
	 * uses the singular text and enables delete, and above 1 it uses the plural text with the
	 * count.
	 */
	private void updateCheckCount() {
		int count = mCheckedItems.size();
		String hint = getString(R.string.mockups_selected, count);
		if (count == 0) {
			mDeleteItem.setEnabled(false);
			hint = getString(R.string.remind_select_mockups_to_delete);
		} else if (count == 1) {
			mDeleteItem.setEnabled(true);
			hint= getString(R.string.mockup_selected, 1);
		}
		mActionMode.setTitle(hint);
	}

	/**
	 * Returns the position in the displayed, possibly filtered, list, or -1 when the adapter is
	 * empty or the id is absent.
	 */
	public int getMockupIndex(String mockupClientId) {
		int result = -1;
		if (mAdapter != null && mAdapter.getCount() > 0) {
			result = mAdapter.getMockupIndex(mockupClientId);
		}

		return result;
	}

	public void setSelectItem(int position) {
		// only do the work when differ from current position
		if (mCurrentItem != position) {
			ScrollPositionGridView.smoothScrollToPositionFromTop(mGridView, position);
			mCurrentItem = position;
			mAdapter.notifyDataSetChanged();
		}
	}

	private void updateViewBackground(int current) {

		for (int i = 0; i < mGridView.getChildCount(); i++) {
			View child = mGridView.getChildAt(i);
			Object holder = child.getTag();
			if (holder != null) {
				ViewHolder vh = (ViewHolder) holder;
				if (current == vh.position) {
					child.setBackgroundColor(getResources().getColor(R.color.orange_select_border));
				} else {
					child.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
			}
		}
	}

	/**
	 * Sync id from gotoShare; onEvent(SyncEvent) acts only on an event carrying this id.
	 */
	public String mWaitingId;

	/**
	 * Sharing waits for a full sync, so the project has a server id; the flow continues in
	 * onEvent(SyncEvent).
	 */
	private void gotoShare() {
		mProgress = ProgressDialogFragment.getInstance(true);
		mProgress.show(getActivity().getSupportFragmentManager(), ProgressDialogFragment.class.getSimpleName());
		mWaitingId = SyncUtils.syncProjectFull(getActivity(), mProjectClientId);
	}

	public void onEvent(SyncEvent syncEvent) {
		if (!TextUtils.isEmpty(mWaitingId) && mWaitingId.equals(syncEvent.id)) {
			mProgress.dismissAllowingStateLoss();
			// server id is null means that we got some trouble for this project
			String serverId = DatabaseUtils.getProjectServerIdFromClientId(getActivity(), mProjectClientId);
			if (TextUtils.isEmpty(serverId)) {
				ErrorMessageDialogFragment error = new ErrorMessageDialogFragment();
				Bundle data = new Bundle();
				data.putString("com.obtato.pop.data.TITLE", getString(R.string.ERROR));
				data.putString("com.obtato.pop.data.ERROR_MESSAGE", getString(R.string.CANNOT_CONNECT_TO_SERVER));
				error.setArguments(data);
				error.show(getActivity().getSupportFragmentManager(), ErrorMessageDialogFragment.class.getSimpleName());
			} else {
				Intent intent = new Intent(getActivity(), ShareActivity.class);
				intent.putExtra("project_client_id", mProjectClientId);
				intent.putExtra("project_state", mState);
				startActivity(intent);
			}
		}
	}

	/**
	 * Dragging is allowed only in state 1.
	 */
	private void updateEditable() {
		if (mState == 1) {
			mGridView.setEditable(true);
		} else {
			mGridView.setEditable(false);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (id) {
			case MockupsQuery._TOKEN:
				// Mockups of this project, filtered by SELECTION and sorted by the order string
				// from the last project load.
				loader = new CursorLoader(getActivity(),
						PopContract.buildMockupsBasicUri(mProjectClientId),
						MockupsQuery.PROJECTION,
						MockupsQuery.SELECTION,
						MockupsQuery.SELECTION_ARGS,
						DatabaseUtils.getMockupsOrderStringByArray(mMockupOrderString));
				break;
			case ProjectQuery._TOKEN:
				loader = new CursorLoader(getActivity(),
						PopContract.Projects.buildProjectUri(mProjectClientId),
						ProjectQuery.PROJECTION,
						null,
						null,
						null);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.d(TAG, "load finish" + loader.getId());
		// A load can finish after the fragment is detached, when getActivity and the resources are
		// no longer usable.
		if (!isAdded()) {
			return;
		}
		switch (loader.getId()) {
			case MockupsQuery._TOKEN:
				// Cancelling stops an older task's onPostExecute from overwriting the newer
				// result.
				if (mGenerateMockupTask != null) {
					mGenerateMockupTask.cancel(true);
				}
				if (data.getCount() == 0) {
					mPreview.setEnabled(false);
					// Visibility is checked first, so the fade plays only on a real change, not on
					// every reload.
					if (mHintNoMockup.getVisibility() == View.INVISIBLE) {
						Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_fast);
						mHintNoMockup.setVisibility(View.VISIBLE);
						mHintNoMockup.startAnimation(anim);
					}
				} else {
					mPreview.setEnabled(true);
					if (mHintNoMockup.getVisibility() == View.VISIBLE) {
						Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
						mHintNoMockup.setVisibility(View.INVISIBLE);
						mHintNoMockup.startAnimation(anim);
					}
				}
				// The grid updates in the task's onPostExecute, not here.
				mGenerateMockupTask = new GenerateMockupsDataTask(data, mMockupsOrderWithClientId);
				mGenerateMockupTask.execute();
				break;
			case ProjectQuery._TOKEN:
				if (data.moveToFirst()) {
					if (mState == 1) {
						mGridView.setEditable(true);
					} else {
						mGridView.setEditable(false);
					}
					mMockupOrderString = data.getString(ProjectQuery.MOCKUPS);
					int width = data.getInt(ProjectQuery.WIDTH);
					int height = data.getInt(ProjectQuery.HEIGHT);
					// Float division, e.g. w 1080 and h 1920 gives about 1.78. A width of 0 gives
					// Infinity or NaN instead of an exception.
					mRatio = (float) height / width;
					if (!TextUtils.isEmpty(mMockupOrderString)) {
						// "a,b,c" becomes ["a","b","c"]. An empty or null string gives null, which
						// makes the task return null and leaves the grid empty.
						mMockupsOrderWithClientId = mMockupOrderString.split(",");
					} else {
						mMockupsOrderWithClientId = null;
					}
					// Every new project row reruns the mockup query, so a changed order string
					// reaches the sort.
					getLoaderManager().restartLoader(MockupsQuery._TOKEN, null, this);
					DatabaseUtils.registerCursorNotification(getActivity(), data, PopContract.Projects.buildProjectUri(mProjectClientId));

					String updateAt = data.getString(ProjectQuery.LAST_UPDATE);
          ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(data.getString(ProjectQuery.TITLE));
          ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(getString(R.string.last_update) + " \u00b7 " + StringUtils.formatTime(updateAt, "dd MMM kk:mm"));
				}
				break;
		}
	}

	/**
	 * Closes the fragment on any message; used only for the delayed close after the project is
	 * removed.
	 */
	private Handler mQuitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			onCloseFragment(TAG);
		}
	};

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Backed by an array that updateMockups replaces wholesale. Null counts as empty, and every
	 * position maps to an array index.
	 */
	private class MockupsAdapter extends BaseAdapter {

		private SimpleMockups[] mMockups = null;
		private ImageManager mImageManager;
		private LayoutInflater mInflater;
		private boolean mEditMode;

		public MockupsAdapter(Context context, ImageManager imageManager) {
			mImageManager = imageManager;
			mInflater= LayoutInflater.from(context);
		}

		public void updateMockups(SimpleMockups[] mockups) {
			mMockups = mockups;
			notifyDataSetChanged();
		}

		public String getMockupClientId(int position) {
			String result = null;
			// Out-of-range positions give null instead of throwing.
			if (position >= 0 && position < mMockups.length) {
				result = mMockups[position].mockupClientId;
			}
			return result;
		}

		public int getMockupIndex(String mockupClientId) {
			// Callers check getCount() first, because this loop reads mMockups without a null
			// check. Entries without a client id are logged and skipped.
			for (int i = 0; i < mMockups.length; i++) {
				if (TextUtils.isEmpty(mMockups[i].mockupClientId)) {
					Log.e(TAG, "can not get mockup client id for project " + mProjectClientId + " with mockup index:" + i + " array:" + mMockups + " target:" + mockupClientId);
				} else if (mMockups[i].mockupClientId.equals(mockupClientId)) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getCount() {
			return mMockups == null ? 0 : mMockups.length;
		}

		@Override
		public Object getItem(int position) {
			return mMockups == null ? 0 : mMockups[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_mockup_grid, parent, false);
				holder = new ViewHolder();
				holder.position = position;
				holder.image = (RatioImageViewForGridView) convertView.findViewById(R.id.image_mockup);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
				holder.title = (TextView) convertView.findViewById(R.id.text_title);
				holder.sequence = (TextView) convertView.findViewById(R.id.text_sequence);
				holder.commentCount = (SimpleCircleText) convertView.findViewById(R.id.comment_count);
				holder.commentCount.setStateChangedCallback(mCommentCountListener);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Only mCurrentItem gets the orange background; every recycled view is reset, so no
			// old highlight carries over.
			if (mCurrentItem == AdapterView.INVALID_POSITION) {
				convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
			} else if (mCurrentItem == position) {
				convertView.setBackgroundColor(getResources().getColor(R.color.orange_select_border));
			} else {
				convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			SimpleMockups mockup = mMockups[position];
			if (mockup != null) {
				if (mockup.commentCount > 0) {
					holder.commentCount.setVisibility(View.VISIBLE);
					holder.commentCount.setText(Integer.toString(mockup.commentCount));
					// The badge's tag holds the position in both branches, because
					// mCommentCountListener reads it to know which mockup was tapped.
					holder.commentCount.setTag(position);
					holder.commentCount.setRead(!mockup.notRead);
				} else {
					// hide by default
					holder.commentCount.setVisibility(View.GONE);
					holder.commentCount.setTag(position);
				}
				// Checkbox, image, title and number are filled only for mockups with a cover URL.
				if (!TextUtils.isEmpty(mockup.coverUrl)) {
					if (mEditMode) {
						holder.checkbox.setVisibility(View.VISIBLE);
					} else {
						holder.checkbox.setVisibility(View.GONE);
					}
					// Set on every bind, since a recycled view keeps the checked state of its
					// previous position.
					holder.checkbox.setChecked(mCheckedItems.get(position));
					holder.image.setRatio(mRatio);
					// reset params
					ViewGroup.LayoutParams params = holder.image.getLayoutParams();
					holder.image.setLayoutParams(params);
					String tag = (String) holder.image.getTag();
					// The image tag holds the last requested URL. The load is skipped when it
					// matches, so notifyDataSetChanged does not reload every thumbnail.
					if (!mockup.coverUrl.equals(tag)) {
						ImageAttribute iAttr = new ImageAttribute(holder.image);
						iAttr.setDoneScaleType(ImageView.ScaleType.CENTER_CROP);
						iAttr.setDefaultResId(R.drawable.image_empty);
						iAttr.setDefaultScaleType(ImageView.ScaleType.CENTER_INSIDE);
						iAttr.setLoadFromThread(true);
						// For a 1080x1920 screen this caps decoding at 180x480.
						iAttr.setMaxSize(mWidth / 6, mHeight / 4);
						iAttr.setApplyWithAnimation(true);
						holder.image.setTag(mockup.coverUrl);
						mImageManager.getImage(mockup.coverUrl, iAttr);
					}
					holder.title.setText(mockup.mockupTitle);
					// The number shown is 1-based.
					holder.sequence.setText(String.format("%d", position + 1));
				}
			}
			return convertView;
		}

		/**
		 * Leaving edit mode clears every check; the refresh shows or hides the checkboxes.
		 */
		public void setEditMode(boolean editMode) {
			mEditMode = editMode;
			if (!mEditMode) {
				// clear check items
				mCheckedItems.clear();
			}
			notifyDataSetChanged();
		}

		public boolean isEditMode() {
			return mEditMode;
		}
	}

	private SimpleCircleText.StateChangedCallback mCommentCountListener = new SimpleCircleText.StateChangedCallback() {

		@Override
		public void onHotspotTap(View view) {
			// The position comes from the tag set in getView. Taps are ignored in edit mode so
			// they do not open comments while selecting.
			Integer index = (Integer) view.getTag();
			if (!mAdapter.isEditMode()) {
				mCurrentItem = index;
				mAdapter.notifyDataSetChanged();
				mActions.openComment(index);
			}
		}
	};

	private DragSortHeaderGridView.OnReorderingListener mReordering = new DragSortHeaderGridView.OnReorderingListener() {
		@Override
		public void onReordering(int from, int to) {
			// change order, replace array
			ArrayList<String> newOrderArray = new ArrayList<String>(Arrays.asList(mMockupsOrderWithClientId));
			String target = newOrderArray.get(from);
			String old = "";
			for (int i = 0; i < mMockupsOrderWithClientId.length; i++) {
				old += mMockupsOrderWithClientId[i] + ",";
			}
			Log.d(TAG, "old order:" + old);
			if (from > to) {
				newOrderArray.add(to, target);
				newOrderArray.remove(from + 1);
			} else if (from < to) {
				newOrderArray.add(to + 1, target);
				newOrderArray.remove(from);
			}
			mMockupsOrderWithClientId = newOrderArray.toArray(new String[mMockupsOrderWithClientId.length]);
			String result = "";
			for (int i = 0; i < mMockupsOrderWithClientId.length; i++) {
				result += mMockupsOrderWithClientId[i] + ",";
			}
			// Cuts the trailing comma. The string is empty only when the order array is.
			if (!TextUtils.isEmpty(result)) {
				result = result.substring(0, result.length() - 1);
			}
			Log.d(TAG, "new order:" + result);
			// The current time is stored with the order.
			DatabaseUtils.updateProjectMockupOrder(getActivity(), mProjectClientId, result, System.currentTimeMillis());
			FlurryEvents.logEvent("action_mockup_list_reorder");
		}
	};

	/**
	 * The y offset is computed once and cached: the grid's screen top plus its height, minus the
	 * popup height and the bottom margin. For example 200 + 1600 - 150 - 32 = 1618.
	 */
	private void showFloatingActions() {
		if (!mBottomActionBar.isShowing()) {
			if (mPopupY == -1) {
				int[] location = new int[2];
				mGridView.getLocationOnScreen(location);
				View root = mBottomActionBar.getContentView();
				root.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				int height = root.getMeasuredHeight();
				mPopupY = (int) (location[1] + mGridView.getMeasuredHeight() - height - getResources().getDimension(R.dimen.floating_menu_margin_bottom));
			}
			mBottomActionBar.showAtLocation(mGridView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, mPopupY);
		}
	}

	/**
	 * -1 means the popup position has not been computed yet.
	 */
	private int mPopupY = -1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement MockupGridActions; otherwise the error is logged, the
			// fragment closes and mActions stays null.
			mActions = (MockupGridActions) activity;
		} catch (ClassCastException e) {
			Log.e(TAG, "activity must implement import actions", e);
			onCloseFragment(TAG);
		}
	}

	private void setupBottomActionView(View actionView) {
		ImageView addMockup = (ImageView) actionView.findViewById(R.id.left_button);
		ImageView preview = (ImageView) actionView.findViewById(R.id.center_button);
		ImageView info = (ImageView) actionView.findViewById(R.id.right_button);
		ImageView divider = (ImageView) actionView.findViewById(R.id.left_divider);

		addMockup.setOnClickListener(this);
		preview.setOnClickListener(this);
		info.setOnClickListener(this);

		addMockup.setImageResource(R.drawable.button_add);
		preview.setImageResource(R.drawable.button_preview);
		info.setImageResource(R.drawable.ic_info_floating);

		mPreview = preview;
		// State 1 keeps all three buttons. State 3 hides the center button and divider and turns
		// the left button into preview. State 2 disables add. onClick maps the same buttons with
		// the same states.
		if (mState == 1) {

		} else if (mState == 3) {
			preview.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			addMockup.setImageResource(R.drawable.button_preview);
			mPreview = addMockup;
		} else if (mState == 2) {
			addMockup.setEnabled(false);
		}
		// An empty project starts with preview disabled, before any mockup load.
		if (DatabaseUtils.isProjectEmpty(getActivity(), mProjectClientId)) {
			mPreview.setEnabled(false);
		}
	}

	/**
	 * Builds the cell array off the main thread. In tag mode a row passes if any of its tags is in
	 * mCurrentTags, or if it has no tags and mShowUnManageMockup is set. For example, a row with
	 * tags "red,blue" passes when mCurrentTags is ["blue"]. Every row's tags go into mTags,
	 * whether it passes or not.
	 */
	private class GenerateMockupsDataTask extends AsyncTask<Void, Void, SimpleMockups[]> {

		private Cursor mCursor;
		private String[] mMockupOrdersClientId;
		private ArrayList<String> mCollectedTags;

		public GenerateMockupsDataTask(Cursor cursor, String[] orders) {
			mCursor = cursor;
			mMockupOrdersClientId = orders;
		}

		@Override
		protected SimpleMockups[] doInBackground(Void... params) {
			// With no project order the result is null, so the adapter shows nothing and the tag
			// menu is disabled.
			if (mMockupsOrderWithClientId == null) {
				return null;
			}
			ArrayList<SimpleMockups> result = new ArrayList<SimpleMockups>(mCursor.getCount());
			// The cursor moves to the first row here and advances once per iteration, so getString
			// always reads the current row.
			mCursor.moveToFirst();
			mCollectedTags = new ArrayList<String>();

				for (int i = 0; i < mCursor.getCount(); i++) {
					String clientId = mCursor.getString(MockupsQuery.MOCKUP_CLIENT_ID);
					boolean pass = false;
					// split string and add to mCollectedTags
					String tagString = mCursor.getString(MockupsQuery.MOCKUP_TAG);
					if (!TextUtils.isEmpty(tagString)) {
						String[] tags = tagString.split(",");
						for (String tag : tags) {
							if (mTagMode) {
								if (!pass && mCurrentTags != null) {
									for (String target : mCurrentTags) {
										if (target.equals(tag)) {
											pass = true;
											break;
										}
									}
								}
							}
							if (!mCollectedTags.contains(tag)) {
								mCollectedTags.add(tag);
							}
						}
					} else {
						if (mTagMode) {
							if (mShowUnManageMockup) {
								pass = true;
							}
						}
					}
					if (pass || !mTagMode) {
						SimpleMockups mockup = new SimpleMockups();
						mockup.mockupClientId = clientId;
						mockup.mockupTitle = mCursor.getString(MockupsQuery.MOCKUP_TITLE);
						mockup.coverUrl = mCursor.getString(MockupsQuery.IMAGE_URL);
						// The comment count and unread flag for each passing mockup come from the
						// database during the background run.
						Pair<Integer, Boolean> counts = DatabaseUtils.getCommentCount(getActivity(), mProjectClientId, clientId);
						mockup.commentCount = counts.first;
						mockup.notRead = counts.second;

						result.add(mockup);
					}
					mCursor.moveToNext();
				}

			SimpleMockups[] mockupArray = new SimpleMockups[result.size()];
			result.toArray(mockupArray);
			return mockupArray;
		}

		@Override
		protected void onPostExecute(SimpleMockups[] result) {
			if (mCollectedTags != null) {
				mTags = mCollectedTags;
			}
			mAdapter.updateMockups(result);
			// Dragging stays off in tag mode, because the filtered positions would not match the
			// full order array that onReordering edits.
			if (mTagMode) {
				mGridView.setEditable(false);
			} else {
				updateEditable();
			}
			// In tag mode an empty filtered result also disables the tag menu.
			if (result != null && result.length > 0) {
				mTagMenu.setEnabled(true);
			} else {
				mTagMenu.setEnabled(false);
			}
			// The floating bar returns only when no action mode is active, so it never overlaps
			// the selection UI.
			if (mActionMode == null) {
				showFloatingActions();
			}
		}
	}

	/**
	 * One cell's data: client id, cover URL, title, comment count and whether some comments are
	 * unread.
	 */
	private class SimpleMockups {
		public String mockupClientId;
		public String coverUrl;
		public String mockupTitle;
		public int commentCount;
		public boolean notRead;
	}

	/**
	 * Cached child views of a cell, stored as the cell's tag.
	 */
	private class ViewHolder {
		public int position;
		public RatioImageViewForGridView image;
		public CheckBox checkbox;
		public TextView title;
		public TextView sequence;
		public SimpleCircleText commentCount;
	}

	private MockupGridActions mActions;
	private ProgressDialogFragment mProgress;
	private DragSortHeaderGridView mGridView;
	/**
	 * Client ids in the project's order. It is replaced on each project load and on every drag,
	 * and is null when the project has no mockups.
	 */
	private String[] mMockupsOrderWithClientId;

	/**
	 * Implemented by the host activity. Positions passed in are positions in the displayed,
	 * possibly filtered, grid.
	 */
	public interface MockupGridActions {
		void importFromCamera();

		void importFromAlbum();

		void openComment(int position);

		void previewProject();

		void openMockup(int index);

	}
}
