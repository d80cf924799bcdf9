/*
 * Shows one project's screen images in a reorderable grid and keeps that grid in step with the
 * local database and the server. Two loaders feed the screen: one reloads the image list into the
 * adapter and one reloads the project row into setProject. New images arrive through a chain of
 * activity results (canvas, or camera or gallery then crop) and are stored as Content or AppIcon
 * rows, after which a full sync is triggered. A background ProjectPoller asks the server for
 * project deltas while the project still has unprocessed images and runs a project refresh when
 * one is flagged. onStart and onStop switch the poller on and off, and onDestroy ends it. A long
 * press drags items to reorder them, and a contextual action mode turns taps into selections for
 * deletion.
 */
package com.dorvoto.app.activities;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorvoto.R;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.PollResponse;
import com.dorvoto.canvas.CanvasActivity;
import com.dorvoto.db.dao.AppIconDao;
import com.dorvoto.db.dao.CanvasImageDao;
import com.dorvoto.db.dao.ContentDao;
import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.dao.UserModDao;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.CanvasImage;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.db.utils.OrmLiteItemLoader;
import com.dorvoto.db.utils.OrmLiteListLoader;
import com.dorvoto.sync.SyncState;
import com.dorvoto.sync.calls.SyncAllDataCall;
import com.dorvoto.sync.calls.SyncCall;
import com.dorvoto.toolbox.AppPreferences;
import com.dorvoto.toolbox.CabUtil;
import com.dorvoto.toolbox.ContentName;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.MimeTypes;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.toolbox.StorageUtil;
import com.dorvoto.toolbox.ViewFader;
import com.dorvoto.ui.dialogs.DialogFragmentAlert;
import com.dorvoto.ui.dialogs.DialogFragmentProgress;
import com.dorvoto.ui.dialogs.DialogFragmentSyncing;
import com.dorvoto.ui.widgets.CropableFileSet;
import com.dorvoto.ui.widgets.EmptyRecyclerViewLayout;
import com.dorvoto.ui.widgets.ImageGridItem;
import com.dorvoto.ui.widgets.ImageSelectionFabBar;
import com.dorvoto.ui.widgets.SelectionRecyclerAdapter;
import com.dorvoto.ui.widgets.SyncStatusBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shows the selected {@link Project} and the {@link Content}s that are attached to it.
 * 
 * User can then tap on an item to open it, or cab to delete.
 */
public class ProjectActivity extends BaseActivity implements
	SwipeRefreshLayout.OnRefreshListener,
	android.support.v7.view.ActionMode.Callback, ImageSelectionFabBar.OnClickListener, SyncStatusBar.SyncStatusHeaderListener {

	//======================================================================================================
	//Constants
	//======================================================================================================

	public final int REQUEST_CAM_FOR_APPICON = 112;
	/**
	 * These four codes go to requestPermissions and are matched again in
	 * onRequestPermissionsResult. They sit apart from the 5001 to 5013 activity-result codes, so
	 * the two kinds of callback never share a value.
	 */
	public final int REQUEST_CAM_FOR_IMAGE = 111;
	public final int REQUEST_PICK_FOR_APPICON = 113;
	public final int REQUEST_PICK_FOR_IMAGE = 114;

	/**
	 * These are single-element arrays: index 0 is the value checked with checkSelfPermission, and
	 * the whole array is passed to requestPermissions.
	 */
	public String[] CAMERA_PERMISSION = new String[]{android.Manifest.permission.CAMERA};
	public String[] STORAGE_PERMISSION = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE};

	//======================================================================================================
	//Inner classes
	//======================================================================================================

	private static class ContentLoaderCallback implements android.support.v4.app.LoaderManager.LoaderCallbacks<List<Content>> {

		/**
		 * The class is static, so it holds the activity explicitly in order to reach its menu and
		 * poller when a load finishes.
		 */
		private ImageGridAdapter adapter;
		private String parentId;
		private ProjectActivity activity;

		public ContentLoaderCallback(ProjectActivity activity, ImageGridAdapter adapter, String parentId) {
			this.adapter = adapter;
			this.parentId = parentId;
			this.activity = activity;
		}

		@Override
		public Loader<List<Content>> onCreateLoader(int id,
			Bundle args) {

			// The loader is tied to ContentDao.URI, so a contentDao.notifyChanges call (after a
			// reorder or delete) makes it query again. The query passes the "seq" field, which is
			// the same field onDrag renumbers.
			return new OrmLiteListLoader<Content>(activity, ContentDao.URI) {

				@Override
				protected List<Content> queryForAll(DbHelper helper) {
					return helper.getContentDao().queryForAll(false, parentId, "seq", true);
				}
			};
		}

		@Override
		public void onLoadFinished(Loader<List<Content>> loader,
			List<Content> data) {

			// The options menu is rebuilt here because onCreateOptionsMenu hides delete and play
			// when adapter.getItemCount is zero.
			this.activity.invalidateOptionsMenu();
			this.adapter.setData(data);
			// Waking the poller makes it re-check shouldPoll against the fresh list at once
			// instead of after its 5 second wait.
			this.activity.poller.wakeUp();
		}

		@Override
		public void onLoaderReset(Loader<List<Content>> loader) {
			// Null data makes getItemCount return 0, and setData(null) makes initViews show the
			// bare grid.
			this.adapter.setData(null);
		}
	}

	/**
	 * Watches the project row through ProjectDao.URI and passes each result to setProject. A null
	 * result, for example a row that is no longer found, finishes the activity.
	 */
	private static class ProjectRefreshCallback implements LoaderManager.LoaderCallbacks<Project> {

		private String projectUuid;
		private ProjectActivity activity;

		public ProjectRefreshCallback(ProjectActivity activity, String projectUuid) {
			this.projectUuid = projectUuid;
			this.activity = activity;
		}

		@Override
		public Loader<Project> onCreateLoader(int id,
			Bundle args) {

			return new OrmLiteItemLoader<Project>(activity, ProjectDao.URI) {

				@Override
				protected Project queryForItem(DbHelper helper) {
					// Queries by the uuid captured at construction, so a changed project row is
					// picked up but a different project is never loaded.
					return helper.getProjectDao().queryForId(projectUuid);
				}
			};
		}

		@Override
		public void onLoadFinished(Loader<Project> loader,
			Project data) {

			this.activity.setProject(data);
		}

		@Override
		public void onLoaderReset(Loader<Project> loader) {
		}
	}

	/**
	 * An inner (non-static) class, so it reads the activity's deviceFrame, orientation, project
	 * and contentDao directly. It registers itself as the click, long-click and drag listener on
	 * every cell it creates, so each cell is also a drop target.
	 */
	private class ImageGridAdapter extends SelectionRecyclerAdapter implements View.OnClickListener,
		View.OnDragListener, View.OnLongClickListener {

		private Context context;
		private List<Content> data;
		/**
		 * dragView is the cell the current drag started from, and dragPos is the index the dragged
		 * item occupies now, which moves as it is swapped through the list.
		 */
		private View dragView;
		private int dragPos;
		/**
		 * A non-null deleteActionMode switches every cell into selection mode and turns taps into
		 * selection toggles.
		 */
		private android.support.v7.view.ActionMode deleteActionMode;

		public ImageGridAdapter(Context context) {
			this.context = context;
			// Item ids come from each content uuid, so the RecyclerView can keep matching cells to
			// items across the many notifyDataSetChanged calls.
			setHasStableIds(true);
		}

		/**
		 * Scans the list for a matching uuid and returns -1 when there is no data or no match.
		 */
		private int getPosition(Content content) {
			if (this.data != null) {
				for (int i = 0; i < this.data.size(); i++) {
					if (this.data.get(i).uuid.equals(content.uuid)) {
						return i;
					}
				}
			}

			return -1;
		}

		/**
		 * The database is queried again instead of relying on the bound object, so a tap on an
		 * item that has since been deleted (row missing or isDeleted set) opens nothing.
		 */
		private boolean idStillExists(Content content) {
			content = (Content) contentDao.queryForId(content.uuid);
			return content != null && !content.isDeleted;
		}

		@Override
		public int getItemCount() {
			return this.data == null ? 0 : this.data.size();
		}

		@Override
		public long getItemId(int position) {
			return uuidToLongId(data.get(position).uuid);
		}

		@Override
		public void onBindViewHolder(SelectionRecyclerAdapter.DefaultHolder holder,
			int position) {

			Content content = data.get(position);
			ImageGridItem view = (ImageGridItem) holder.itemView;
			view.setContent(position, content);
			// The cell's aspect ratio follows the project's device frame in its orientation, so
			// landscape projects get wide cells.
			view.updateRatio(deviceFrame.getWidth(orientation), deviceFrame.getHeight(orientation));
			view.setTag(content);

			// An uploadState of 0 counts as processed. The insert methods OR in bit 4 (and bit 2
			// for canvas images), so new rows show an overlay until that state returns to 0.
			boolean isProcessed = content.uploadState == 0;
			int fallbackResId = -1;
			boolean isSyncing = false;

			// In selection mode fallbackResId stays -1, so no sync overlay is shown. Otherwise:
			// processed or signed out gives no icon, unprocessed and online gives the syncing
			// icon, and unprocessed and offline gives the warning icon.
			if (this.deleteActionMode != null) {
				view.setSelectMode();
			}
			else {
				//Finished syncing, or not signed in
				if (isProcessed || !hasSignedInAccount()) {
					fallbackResId = -1;
					isSyncing = false;
				}

				//Not-yet-synced image and has internet connection, show sync icon
				else if (isConnected()) {
					fallbackResId = R.drawable.icons_syncing;
					isSyncing = true;
				}

				//Not-yet-synced image but no internet, show warning
				else {
					fallbackResId = R.drawable.icons_warning;
					isSyncing = false;
				}

				view.setNormalMode();
			}

			view.setOverlay(fallbackResId, isSyncing);
			// The selected state is shown only while the action mode is open, so a leftover
			// selection never highlights a cell in normal mode.
			view.setSelected(isSelected(content.uuid) && deleteActionMode != null);
		}

		@Override
		public void onClick(View v) {
			Content content = (Content) v.getTag();

			// In selection mode a tap flips the item's uuid, and the mode title shows the new
			// count, for example "2" after two taps on different items.
			if (this.deleteActionMode != null) {
				toggleUuid(content.uuid);
				getResources();
				this.deleteActionMode.setTitle(String.valueOf(adapter.getNumSelected()));
			}
			else if (idStillExists(content)) {
				Intent intent = new Intent(ProjectActivity.this, HotspotActivity.class);
				intent.putExtra("project-uid", project.uuid);
				intent.putExtra("image-data-uid", content.uuid);
				startActivity(intent);
				clearHelpHints(false);
			}
		}

		@Override
		public SelectionRecyclerAdapter.DefaultHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {

			ImageGridItem view = (ImageGridItem) LayoutInflater.from(this.context)
				.inflate(R.layout.listitem_griditem, parent, false);

			view.setOnDragListener(this);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
			return new SelectionRecyclerAdapter.DefaultHolder(view);
		}

		/**
		 * Returning true for ACTION_DRAG_STARTED is what keeps this cell receiving the later
		 * events of the drag. Drops themselves do nothing, because the order has already changed
		 * during ENTERED.
		 */
		@Override
		public boolean onDrag(View dropTarget,
			DragEvent event) {

			boolean result = false;
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED:
					result = true;
					break;

				case DragEvent.ACTION_DRAG_LOCATION:
					result = true;
					break;

				case DragEvent.ACTION_DRAG_EXITED:
					result = true;
					break;

				case DragEvent.ACTION_DROP:
					result = true;
					break;

				// DRAG_ENDED reaches every cell that accepted the drag, so only the cell the drag
				// started from persists the order, and it does so once. Sequence numbers are
				// rebuilt as 1-based list positions and only the changed rows are written.
				// Example: [C,B,A] with seq 3,2,1 sets C to 1 and A to 3, leaves B at 2, and
				// updates [C,A].
				case DragEvent.ACTION_DRAG_ENDED:
					if (this.dragView == dropTarget && this.data != null) {
						List<Content> updates = new ArrayList<>();
						for (int i = 0; i < this.data.size(); i++) {
							Content content = this.data.get(i);

							if (content.seq != i + 1) {
								content.seq = i + 1;
								updates.add(content);
							}
						}

						onSequenceChange(data, updates);
					}

					result = true;
					break;

				// Entering a cell swaps the dragged item with that cell's item and moves dragPos,
				// so the item walks through the grid one swap at a time. Example: [A,B,C] with A
				// dragged from 0 onto C's cell becomes [C,B,A] with dragPos 2. Entering the
				// dragged item's own cell swaps it with itself and changes nothing.
				case DragEvent.ACTION_DRAG_ENTERED:
					Content draggedContent = this.data.get(dragPos);
					Content droppedOnto = (Content) dropTarget.getTag();
					int droppedOntoPosition = getPosition(droppedOnto);

					this.data.set(this.dragPos, droppedOnto);
					this.data.set(droppedOntoPosition, draggedContent);
					this.dragPos = droppedOntoPosition;
					notifyDataSetChanged();
					result = true;
					break;
			}

			return result;
		}

		/**
		 * Records where the drag began and starts a platform drag that carries the content name.
		 * Returning true consumes the long press, so onClick does not also fire.
		 */
		@Override
		public boolean onLongClick(View v) {
			Content content = (Content) v.getTag();
			dragPos = this.getPosition(content);
			this.dragView = v;
			ClipData.Item item = new ClipData.Item(content.name);
			ClipData dragData = new ClipData(content.name, new String[]{"cellitem/image"}, item);
			View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(v);
			v.startDrag(dragData, dragShadowBuilder, null, 0);
			return true;
		}

		/**
		 * initViews is given the new list before it is stored, so the empty-state choice and the
		 * help pill use the incoming data. The superclass's clearMissingUuids is then given the
		 * same list before every cell is redrawn.
		 */
		public void setData(List<Content> data) {
			initViews(data, project, blocking);
			this.data = data;

			clearMissingUuids(data);
			notifyDataSetChanged();
		}

		/**
		 * Redraws every cell so each one switches between select mode and normal mode.
		 */
		public void setDeleteActionMode(android.support.v7.view.ActionMode deleteActionMode) {
			this.deleteActionMode = deleteActionMode;
			notifyDataSetChanged();
		}
	}

	/**
	 * A worker thread that runs until kill. enabled follows onStart and onStop, alive ends the
	 * loop, and refreshFinished is the handshake between a triggered refresh and the loop waiting
	 * for it. Waits and notifications go through this object's monitor.
	 */
	private class ProjectPoller extends Thread implements
		SyncCall.SyncCallListener {

		private boolean enabled = true;
		private boolean alive = true;
		private boolean refreshFinished;
		private RestApi api;
		private Context context;
		private Project project;

		public ProjectPoller(Context context, Project project) {
			this.project = project;
			this.context = context;
			this.api = RestApi.get(context);
		}

		/**
		 * Every condition must hold: the poller is enabled, there is a project with a server id
		 * above 0, a current user exists, the sync state equals 3, and contentDao reports
		 * unprocessed images for the project.
		 */
		private boolean shouldPoll(DbHelper db) {
			ContentDao contentDao = db.getContentDao();
			SyncState syncState = getSyncState();

			return this.enabled
				&& this.project != null
				&& this.project.getServerId() > 0
				&& getCurrentUser() != null
				&& syncState.getState() == 3
				&& contentDao.hasUnprocessedImages(this.project, true);
		}

		/**
		 * Clearing alive and then notifying releases a thread parked in wait(5000) right away. The
		 * loop then skips polling and sleeping and exits.
		 */
		public void kill() {
			this.alive = false;
			wakeUp();
		}

		/**
		 * The flag is set under the monitor before notify. If the sync finishes before run reaches
		 * its wait block, run sees true and does not block.
		 */
		@Override
		public synchronized void onFinished(boolean success) {
			this.refreshFinished = true;
			notify();
		}

		/**
		 * Each pass works like this: if polling is not allowed, wait up to 5 s or until wakeUp; if
		 * it is still alive and polling is allowed, fetch deltas synchronously; if the response
		 * flags the project as updated, trigger a refresh and block until onFinished. Then sleep 3
		 * s. Exceptions are printed and the loop goes on.
		 */
		@Override
		public void run() {
			// This DbHelper.get is paired with the releaseHelper call after the loop, so the
			// helper is held for the thread's whole life.
			DbHelper db = DbHelper.get(this.context);

			while (this.alive) {
				if (!shouldPoll(db)) {
					try {
						synchronized (this) {
							if (this.alive) {
								wait(5000);
							}
						}
					}
					catch (Exception e) {
						//No op
					}
				}

				if (this.alive && shouldPoll(db)) {
					try {
						// get() blocks this thread until the delta request completes, so no more
						// than one poll is in flight at a time.
						PollResponse response = (PollResponse) this.api.serialGetProjectDeltas(this.project).get();

						if (response.isFlaggedAsUpdated(this.project)) {
							SyncCall call = SyncAllDataCall.createProjectRefresh(ProjectActivity.this,
								this.project.getServerId());
							// The flag is reset before the listener is attached and the sync
							// triggered, so a true left over from an earlier refresh cannot skip
							// the wait below.
							this.refreshFinished = false;
							call.addSyncCallListener(this);
							triggerSync(call);

							synchronized (this) {
								if (!this.refreshFinished) {
									wait();
								}
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (this.alive) {
					// SystemClock.sleep ignores notify, so kill or wakeUp during this pause takes
					// effect only once the 3 s have passed.
					SystemClock.sleep(3000);
				}
			}

			DbHelper.releaseHelper();
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * The loop is woken so the new project is checked against shouldPoll at once.
		 */
		public void setProject(Project project) {
			this.project = project;
			wakeUp();
		}

		public synchronized void wakeUp() {
			notify();
		}
	}

	/**
	 * Shown from onShareClick when the project still has local changes or pending uploads. "Share
	 * anyway" calls launchShareChooser on the hosting activity, and "Wait" adds no action here.
	 */
	public static class DialogShareNotSynced extends DialogFragmentSyncing {

		public DialogShareNotSynced() {
			setTitle(R.string.dialog_share_not_fully_synced_title);
			setMessage(R.string.dialog_share_not_fully_synced_msg);
			setPositiveButton(R.string.dialog_share_share_anyway);
			setNegativeButton(R.string.dialog_share_wait);
		}

		@Override
		public void onPositiveButtonClick() {
			((ProjectActivity) getActivity()).launchShareChooser();
		}
	}

	/**
	 * Runs the blocking project refresh. Because the instance is retained it survives activity
	 * recreation, and onAttach points it at the new activity so the result reaches the live
	 * screen. Its TAG is how runDetailsRefresh tells that a refresh is already under way.
	 */
	public static class RetainedRefreshFragment extends android.support.v4.app.Fragment implements SyncCall.SyncCallListener {

		public static String TAG = "refresh-progress";
		private ProjectActivity projectActivity;

		public RetainedRefreshFragment() {
			setRetainInstance(true);
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			this.projectActivity = (ProjectActivity) context;
		}

		@Override
		public void onFinished(boolean success) {
			// onRefreshFinished moves its UI work onto the main thread itself, so the thread this
			// callback arrives on does not matter.
			this.projectActivity.onRefreshFinished(success);
		}

		/**
		 * The sync is triggered first and the fragment is then committed under TAG, so a later
		 * runDetailsRefresh finds it and does not start a second blocking refresh.
		 */
		public void run(ProjectActivity activity, FragmentManager fragmentManager, Project project) {
			this.projectActivity = activity;
			SyncCall call = SyncAllDataCall.createProjectRefresh(activity, project.getServerId());
			call.addSyncCallListener(this);
			activity.triggerSync(call);

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(this, TAG);
			transaction.commit();
		}
	}

	//======================================================================================================
	//Variables
	//======================================================================================================

	private ImageGridAdapter adapter;
	private AppIconDao appIconDao;
	/**
	 * True while the initial blocking refresh runs. It is saved in the instance state, and while
	 * it is set initViews shows the grid instead of an empty or failed state.
	 */
	private boolean blocking = false;
	/**
	 * The FileProvider URI given to the device camera as its output. It is saved in the instance
	 * state because it is needed again when the 5012 or 5013 result arrives.
	 */
	private Uri cameraImagePath;
	private CoordinatorLayout layout;
	private ContentDao contentDao;
	private RecyclerView gridView;
	private TextView helpPill;
	private ImageSelectionFabBar selectionFabBar;
	private SwipeRefreshLayout swipeRefreshLayout;
	private Project project;
	private ProjectDao projectDao;
	private EmptyRecyclerViewLayout emptyRecyclerViewLayout;
	private DeviceFrame deviceFrame;
	private Orientation orientation;
	private ProjectPoller poller;
	private UserModDao userModDao;
	/**
	 * Non-null only while the delete action mode is open. It is set in onCreateActionMode and
	 * cleared in onDestroyActionMode.
	 */
	protected android.support.v7.view.ActionMode deleteActionMode;
	private ViewFader fabFader;
	private ViewFader pillFader;
	private SyncStatusBar syncBar;

	//======================================================================================================
	//Private methods
	//======================================================================================================

	private void clearHelpHints(boolean isBackPressed) {
		// On back or up navigation one image is enough to clear the creation hints; otherwise more
		// than one is needed. Example: with one image, opening it keeps the hints (1 > 1 is
		// false), but pressing back clears them (1 > 0).
		int numToCheck = isBackPressed ? 0 : 1;

		if (this.project != null && this.project.numImages > numToCheck) {
			AppPreferences.setShowCreateHints(this, this.project, false);
		}
	}

	private int getCropIntentCode(int requestCode) {
		// The crop request code sets the path taken in onActivityResult: 5006 leads to
		// insertNewCroppedAppIcon and 5011 to insertNewCroppedContent.
		return isAppIconCapture(requestCode) ? 5006 : 5011;
	}

	private DeviceFrame getFrameForCrop(int requestCode) {
		// App icon crops always use the APP_ICON frame. Screen crops use the project's own frame.
		return isAppIconCapture(requestCode) ? DeviceFrame.APP_ICON : this.deviceFrame;
	}

	private Orientation getOrientationForCrop(int requestCode) {
		return isAppIconCapture(requestCode) ? Orientation.PORTRAIT : this.orientation;
	}

	private void initViews(List<Content> data,
		Project project,
		boolean isBlocking) {

		// The order matters: null data shows the grid; a blocking refresh shows the grid and
		// returns before the help pill is updated; no loaded images while the project counts some
		// shows the failed state; zero of both shows the no-content state; anything else shows the
		// grid. Example: 0 loaded rows with numImages 5 gives empty_failed.
		if (data == null) {
			this.emptyRecyclerViewLayout.showView(R.id.image_grid);
		}
		else {
			int numImages = data.size();

			if (isBlocking) {
				this.emptyRecyclerViewLayout.showView(R.id.image_grid);
				return;
			}
			else {
				if (numImages == 0 && project.numImages > 0) {
					this.emptyRecyclerViewLayout.showView(R.id.empty_failed);
				}
				else if (numImages == 0 && project.numImages == 0) {
					this.emptyRecyclerViewLayout.showView(R.id.empty_no_content);
				}
				else {
					this.emptyRecyclerViewLayout.showView(R.id.image_grid);
				}
			}
		}

		updateHelpPill(project, data);
	}

	private void insertNewCanvasContent(int frameWidth,
		int frameHeight,
		Uri image,
		Uri thumb,
		Uri json,
		ArrayList<CanvasActivity.ImportedImage> additionalImages) {

		// The MIME type and the name's file are taken from the thumbnail, while the size is the
		// length of the full image file.
		File file = new File(thumb.getPath());
		Content content = new Content();
		content.setParent(this.project);
		content.contentType = MimeTypes.getMIMEType(file);
		content.width = frameWidth;
		content.height = frameHeight;
		content.url = null;
		content.name = ContentName.toName(ContentName.nextIndex(this.project), file);
		content.imageFileUri = image.toString();
		content.thumbFileUri = thumb.toString();
		content.esCanvasFileUri = json.toString();
		content.size = new File(image.getPath()).length();
		content.uploadState |= 4;
		content.uploadState |= 2;

		// The content row is written before the CanvasImage rows, and one full sync follows them
		// all.
		this.contentDao.createContent(new Content[]{content}, project);

		CanvasImageDao canvasImgDao = getDbHelper().getCanvasImgDao();

		// Each extra image placed on the canvas is recorded with its uuid, destination and
		// original. createOrUpdate replaces a row that already has the same uuid.
		for (CanvasActivity.ImportedImage imported : additionalImages) {
			CanvasImage data = new CanvasImage();
			data.uuid = imported.uuid;
			data.destination = imported.destination;
			data.original = imported.original;
			data.uploadAttempts = 2;

			canvasImgDao.createOrUpdate(data);
		}

		triggerFullSync();
	}

	private void insertNewCroppedAppIcon(CropActivity.CropResult[] croppedFiles) {
		// Only the first crop result becomes the icon; any other results are ignored.
		CropActivity.CropResult croppedFile = croppedFiles[0];
		AppIcon icon = new AppIcon();
		icon.setParent(this.project);
		icon.contentType = MimeTypes.getMIMEType(croppedFile.thumb);
		icon.width = croppedFile.width;
		icon.height = croppedFile.height;
		icon.url = null;
		icon.name = croppedFile.name;
		icon.imageFileUri = croppedFile.image.toURI().toString();
		icon.thumbFileUri = croppedFile.thumb.toURI().toString();
		icon.size = croppedFile.image.length();
		icon.uploadState |= 4;

		this.appIconDao.createAndInsertNewIcon(icon, this.project);
		triggerFullSync();
	}

	private void insertNewCroppedContent(CropActivity.CropResult[] croppedFiles) {
		Content[] contentList = new Content[croppedFiles.length];
		// The index is taken once and incremented per file, so a batch gets consecutive names.
		// Example: nextIndex 4 with three crops gives names from indices 4, 5 and 6.
		int index = ContentName.nextIndex(this.project);

		for (int i = 0; i < croppedFiles.length; i++) {
			CropActivity.CropResult croppedFile = croppedFiles[i];
			contentList[i] = new Content();
			contentList[i].setParent(this.project);
			contentList[i].contentType = MimeTypes.getMIMEType(croppedFile.thumb);
			contentList[i].width = croppedFile.width;
			contentList[i].height = croppedFile.height;
			contentList[i].url = null;
			contentList[i].name = ContentName.toName(index++, croppedFile.image);
			contentList[i].imageFileUri = croppedFile.image.toURI().toString();
			contentList[i].thumbFileUri = croppedFile.thumb.toURI().toString();
			contentList[i].uploadState |= 4;
			contentList[i].size = croppedFile.image.length();
		}

		// The whole batch is inserted in one createContent call, followed by a single sync.
		this.contentDao.createContent(contentList, this.project);
		triggerFullSync();
	}

	private boolean isAppIconCapture(int requestCode) {
		// The three app icon request codes: 5004 is the in-app camera, 5012 the device camera and
		// 5005 the gallery.
		return requestCode == 5004 || requestCode == 5012 || requestCode == 5005;
	}

	private boolean isProjectUnsynced(Project project) {
		// Any one condition counts as unsynced: no server id yet, pending user modifications, or
		// pending content or icon uploads. The || short-circuits, so later database queries are
		// skipped once one condition holds.
		return project.getServerId() <= 0
			|| this.userModDao.hasUnsyncedModifications(project)
			|| this.contentDao.queryForPendingUploads(project.uuid).size() > 0
			|| this.appIconDao.queryForPendingUploads(project.uuid).size() > 0;
	}

	private static boolean isPsdFile(String filePath) {
		return filePath != null
			&& filePath.toLowerCase().endsWith(".psd");
	}

	private void launchShareChooser() {
		// Shares the project's vanityUrl inside a localized sentence as plain text through
		// ACTION_SEND.
		String shareText = getString(R.string.project_activity_share_text, this.project.vanityUrl);
		String shareSubject = getString(R.string.project_activity_share_subject);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		startActivity(intent);
	}

	private void onPlayClick() {
		Collection<Content> data = this.project.images;

		// Both the stored image count and the project's loaded image collection must be non-empty
		// before playback opens.
		if (this.project.numImages > 0 && data != null && data.size() > 0) {
			Intent intent = new Intent(this, PlayActivity.class);
			intent.putExtra("project-uid", this.project.uuid);
			startActivity(intent);
		}
	}

	private void onSequenceChange(List<Content> data,
		List<Content> updates) {

		// Only the rows whose seq changed are written. notifyChanges then makes the content loader
		// reload the list in its new order.
		this.contentDao.updatePositions(this.project, updates);
		this.contentDao.notifyChanges();
		triggerFullSync();
	}

	private void onShareClick() {
		// A signed-in user gets a share sheet, or the not-synced dialog first. A signed-out user
		// is sent to sign in with request 5009, and a successful return shows the first-sync
		// dialog in onActivityResult.
		if (hasSignedInAccount()) {
			if (isProjectUnsynced(this.project)) {
				DialogShareNotSynced dialog = new DialogShareNotSynced();
				dialog.show(getSupportFragmentManager(), "share-syncing");
			}
			else {
				launchShareChooser();
			}
		}

		//Not signed in, send them there
		else {
			Intent intent = new Intent(this, SignInChoiceActivity.class);
			intent.putExtra("sign_in_from", 1);
			startActivityForResult(intent, 5009);
		}
	}

	private void runDetailsRefresh(boolean isBlocking,
		boolean isPullRefresh) {

		long serverId = this.project.getServerId();

		// A project without a server id cannot be refreshed, so the pull-to-refresh spinner is
		// simply stopped.
		if (serverId > 0) {
			if (isBlocking) {
				final FragmentManager fm = getSupportFragmentManager();

				// If a retained refresh fragment already exists, no second progress dialog or
				// refresh is started. Cancelling the dialog finishes the activity.
				if (fm.findFragmentByTag(RetainedRefreshFragment.TAG) == null) {
					DialogFragmentProgress dialog = new DialogFragmentProgress();
					dialog.setFinishActivityOnCancel(true);
					dialog.setCancelable(true);
					dialog.setMessage(R.string.progress_project_refresh_message);
					dialog.show(getSupportFragmentManager(), "progress-dialog");

					new RetainedRefreshFragment().run(this, fm, this.project);
				}
			}
			else {
				SyncCall call = SyncAllDataCall.createProjectRefresh(this, this.project.getServerId());
				// The sync listener may be called off the main thread, so onRefreshFinished is
				// posted to the UI thread.
				call.addSyncCallListener(new SyncCall.SyncCallListener() {

					@Override
					public void onFinished(final boolean success) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								onRefreshFinished(success);
							}
						});

					}
				});
				triggerSync(call);
			}
		}

		//The project has no server id yet, nothing to refresh
		else {
			this.swipeRefreshLayout.setRefreshing(false);
			this.swipeRefreshLayout.setEnabled(true);
		}
	}

	private void setProject(Project project) {
		// A null project means the row could not be loaded, so the screen closes. Otherwise the
		// poller follows the new project and the cells redraw.
		if (project == null) {
			finish();
		}
		else {
			this.project = project;
			this.poller.setProject(this.project);
			this.adapter.notifyDataSetChanged();
		}
	}

	private void updateHelpPill(Project project,
		List<Content> data) {

		TextView view = (TextView) findViewById(R.id.header_help_pill);
		// A null list counts as zero items.
		int numItems = data == null ? 0 : data.size();

		//Showing delete pill
		if (this.deleteActionMode != null) {
			view.setText(R.string.delete_screens_help_pill);
			this.pillFader.showWithFade(true);
		}

		//Creating a new project
		else if (AppPreferences.showCreateProjectHints(this, project)) {

			//Instruct user to tap first screen to start hotspots
			if (numItems == 1) {
				view.setText(R.string.project_help_single_screen);
				this.pillFader.showWithFade(true);
			}

			//Instruct user to start creating hotspots
			else if (numItems > 1) {
				view.setText(R.string.project_help_tap_screen);
				this.pillFader.showWithFade(true);
			}

			//User is creating a project but has no images yet, hide hints
			else {
				view.setVisibility(View.GONE);
			}
		}

		//User is not creating a project, hide any existing hints
		else {
			view.setVisibility(View.GONE);
		}

		//Clip to padding only while the help pill is visible
		this.gridView.setClipToPadding(view.getVisibility() == View.VISIBLE);
	}

	//======================================================================================================
	//Public methods
	//======================================================================================================

	public void importImageFromCamera(
		boolean isAppIconCapture,
		boolean requestPermissionIfDenied) {

		// If the camera permission is missing it is requested only when requestPermissionIfDenied
		// is true. The retry from onRequestPermissionsResult passes false, so a second denial ends
		// quietly instead of prompting again.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, CAMERA_PERMISSION[0]) != PackageManager.PERMISSION_GRANTED) {
			if (requestPermissionIfDenied)
				android.support.v4.app.ActivityCompat.requestPermissions(this, CAMERA_PERMISSION,
					isAppIconCapture ? REQUEST_CAM_FOR_APPICON : REQUEST_CAM_FOR_IMAGE);
		}
		else {
			PackageManager packageManager = getPackageManager();
			// Devices without a camera feature get an alert instead of a capture screen.
			boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);

			if (!hasCamera) {
				DialogFragmentAlert dialog = new DialogFragmentAlert();
				dialog.setTitle(R.string.dialog_camera_not_found_title);
				dialog.setMessage(R.string.dialog_camera_not_found_msg);
				dialog.show(getSupportFragmentManager(), "dialog");
			}
			else {
				String event = isAppIconCapture
					? "AppIcon imported from camera"
					: "Image imported from camera";

				FlurryAgent.logEvent(event);

				// The device camera writes to a timestamped file under the app's files directory,
				// shared through FileProvider, and returns 5012 for an icon or 5013 for a screen.
				// The in-app camera is given the crop frame and orientation instead and returns
				// 5004 or 5001.
				if (AppPreferences.useDeviceCamera(this)) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File imagesDir = new File(getFilesDir(), "dorvoto/devicecamera/");

					if (!imagesDir.exists()) {
						imagesDir.mkdirs();
					}

					File imageFile = new File(imagesDir, "pic_" + System.currentTimeMillis() + ".jpg");
					this.cameraImagePath = FileProvider.getUriForFile(
						this,
						getApplicationContext().getPackageName() + ".fileprovider",
						imageFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraImagePath);
					startActivityForResult(intent, isAppIconCapture ? 5012 : 5013);
				}
				else {
					Intent intent = new Intent(this, CameraActivity.class);
					intent.putExtra("project-uid", this.project.uuid);
					intent.putExtra("crop-orientation", isAppIconCapture ? Orientation.PORTRAIT : this.orientation);
					intent.putExtra("crop-frame", isAppIconCapture ? DeviceFrame.APP_ICON : this.deviceFrame);
					startActivityForResult(intent, isAppIconCapture ? 5004 : 5001);
				}
			}
		}
	}

	public void importImageFromGallery(boolean isIcon,
		boolean requestPermissionIfDenied) {

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, STORAGE_PERMISSION[0]) != PackageManager.PERMISSION_GRANTED) {
			if (requestPermissionIfDenied)
				android.support.v4.app.ActivityCompat.requestPermissions(this, STORAGE_PERMISSION,
					isIcon ? REQUEST_PICK_FOR_APPICON : REQUEST_PICK_FOR_IMAGE);
		}
		else {
			String event = isIcon
				? "AppIcon imported from gallery"
				: "Image imported from gallery";

			FlurryAgent.logEvent(event);
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.putExtra("CONTENT_TYPE", "image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, getString(R.string.chooser_dialog_title)), isIcon ? 5005 : 5002);
		}
	}

	//======================================================================================================
	//Overridden methods
	//======================================================================================================

	@Override
	public boolean onActionItemClicked(android.support.v7.view.ActionMode mode,
		MenuItem item) {

		// Any item in the action menu deletes the selection. With nothing selected the mode stays
		// open. Finishing the mode leads to onDestroyActionMode, which resets the adapter.
		if (this.adapter.getNumSelected() > 0) {
			this.contentDao.deleteImagesById(this.project, this.adapter.getSelectedUuids());
			this.contentDao.notifyChanges();
			triggerFullSync();
			this.deleteActionMode.finish();
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode,
		int resultCode,
		Intent data) {

		// Results chain into one another: a capture or gallery pick launches CropActivity, and the
		// crop result is inserted. Example: a device camera screen returns 5013, is cropped under
		// 5011, and ends in insertNewCroppedContent. Results other than RESULT_OK are ignored.
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			//Capture a full screen drawing
			if (requestCode == 5010) {
				Uri imagePath = data.getParcelableExtra("com.dorvoto.IMAGE_SAVE_LOCATION");
				Uri thumbPath = data.getParcelableExtra("com.dorvoto.THUMB_SAVE_LOCATION");
				Uri jsonPath = data.getParcelableExtra("com.dorvoto.JSON_SAVE_LOCATION");
				ArrayList<CanvasActivity.ImportedImage> images = data.getParcelableArrayListExtra("com.dorvoto.IMAGES_IMPORTED");

				// Canvas images take the frame's width and height without an orientation, unlike
				// the grid cells, which pass the project orientation.
				insertNewCanvasContent(
					this.deviceFrame.getWidth(),
					this.deviceFrame.getHeight(),
					imagePath,
					thumbPath,
					jsonPath,
					images);
			}

			//Complete sign in
			if (requestCode == 5009) {
				showFirstSyncDialog();
			}

			// A device camera result has no extras, so the crop uses the cameraImagePath saved
			// when the camera was launched.
			if (requestCode == 5013 || requestCode == 5012) {
				CropableFileSet extras = new CropableFileSet();
				extras.add(this.cameraImagePath, getFrameForCrop(requestCode), getOrientationForCrop(requestCode));

				Intent intent = new Intent(this, CropActivity.class);
				intent.putExtra("croppable-items", extras);
				intent.putExtra("name-prefix", this.project.name);
				startActivityForResult(intent, getCropIntentCode(requestCode));
			}

			//Crop image from the in-app camera
			if (requestCode == 5001 || requestCode == 5004) {
				Intent intent = new Intent(this, CropActivity.class);
				// The in-app camera already returns a croppable set, which is passed to
				// CropActivity as it is.
				intent.putExtra("croppable-items", (Parcelable) data.getParcelableExtra("croppable-items"));
				intent.putExtra("name-prefix", this.project.name);
				startActivityForResult(intent, getCropIntentCode(requestCode));
			}

			//Cropping coming back from a new image
			if (requestCode == 5006 || requestCode == 5011) {
				// Copied element by element because the extra comes back as Parcelable[], which
				// cannot be cast to CropResult[] as a whole.
				Parcelable[] parcelables = data.getParcelableArrayExtra("cropped-items");
				CropActivity.CropResult[] croppedItems = new CropActivity.CropResult[parcelables.length];

				for (int i = 0; i < parcelables.length; i++) {
					croppedItems[i] = (CropActivity.CropResult) parcelables[i];
				}

				if (croppedItems.length > 0) {
					if (requestCode == 5011) {
						insertNewCroppedContent(croppedItems);
					}

					if (requestCode == 5006) {
						insertNewCroppedAppIcon(croppedItems);
					}
				}
			}

			//Crop image from gallery
			if (requestCode == 5002 || requestCode == 5005) {
				// The picked URI is resolved to a file path and validated. Files that fail
				// validation get an alert instead of a crop.
				Uri selectedImage = StorageUtil.getRealPathFromURI(this, data.getData());
				boolean isValid = StorageUtil.isValidFile(selectedImage);

				if (isValid) {
					CropableFileSet extras = new CropableFileSet();
					extras.add(selectedImage, getFrameForCrop(requestCode), getOrientationForCrop(requestCode));

					Intent intent = new Intent(this, CropActivity.class);
					intent.putExtra("croppable-items", extras);
					intent.putExtra("name-prefix", this.project.name);
					startActivityForResult(intent, getCropIntentCode(requestCode));
				}
				else {
					DialogFragmentAlert dialog = new DialogFragmentAlert();
					dialog.setTitle(R.string.dialog_invalid_file_title);
					dialog.setMessage(R.string.dialog_invalid_file_msg);
					dialog.show(getSupportFragmentManager(), "dialog");
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While the selection bar is open, back collapses it to the fab instead of leaving the
		// screen.
		if (this.selectionFabBar.isShowingBar()) {
			this.selectionFabBar.showFab(true);
		}
		else {
			clearHelpHints(true);
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.activity_project);

		//Set up our toolbar to be the top screen action bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		this.syncBar = new SyncStatusBar(this);
		this.syncBar.setSyncStatusHeaderListener(this);

		this.layout = (CoordinatorLayout) findViewById(R.id.coordinator);
		this.projectDao = getProjectDao();
		this.contentDao = getContentDao();
		this.appIconDao = getAppIconDao();
		this.userModDao = getUserModDao();
		this.adapter = new ImageGridAdapter(this);

		String id = getIntent().getStringExtra("project-uid");
		this.project = this.projectDao.queryForId(id);
		// The poller is created even when the project is missing, so onStart, onStop and onDestroy
		// can always reach it. It is started only on the valid path.
		this.poller = new ProjectPoller(this, this.project);

		if (this.project == null) {
			finish();
		}
		else {
			this.deviceFrame = this.project.getProps().getDeviceFrame();
			this.orientation = this.project.getProps().getOrientation();
			getResources().getInteger(R.integer.grid_columns);
			GridLayoutManager layoutManager;

			// Landscape projects use 2 columns and all others use 3.
			if (this.orientation == Orientation.LANDSCAPE) {
				layoutManager = new GridLayoutManager(this, 2);
			}
			else {
				layoutManager = new GridLayoutManager(this, 3);
			}

			this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
			this.swipeRefreshLayout.setOnRefreshListener(this);
			this.swipeRefreshLayout.setEnabled(hasSignedInAccount());

			this.emptyRecyclerViewLayout = (EmptyRecyclerViewLayout) findViewById(R.id.recycler_view_container);
			this.gridView = (RecyclerView) findViewById(R.id.image_grid);
			this.gridView.setLayoutManager(layoutManager);
			this.gridView.setAdapter(this.adapter);

			this.selectionFabBar = (ImageSelectionFabBar) findViewById(R.id.image_selection_fabbar);
			this.selectionFabBar.setOnClickListener(this);
			this.helpPill = (TextView) findViewById(R.id.header_help_pill);
			this.fabFader = new ViewFader(this.selectionFabBar);
			this.pillFader = new ViewFader(this.helpPill, 8, 8);

			this.poller.start();

			// Restores the camera output path and the blocking flag after recreation. The blocking
			// refresh starts only on a first launch with stale content; after recreation the
			// retained fragment carries on with any refresh already running.
			if (state != null) {
				this.cameraImagePath = state.getParcelable("image-path");
				this.blocking = state.getBoolean("blocking");
			}

			if (state == null && this.project.isContentStale) {
				this.blocking = true;
				runDetailsRefresh(true, false);
			}

			// Requires adapter and poller, both created above, because setProject uses each of
			// them.
			setProject(this.project);

			String projectUuid = this.project.uuid;
			LoaderManager fm = getSupportLoaderManager();
			// Loader ids 0 and 2 keep the two loaders apart within this activity's LoaderManager.
			fm.initLoader(0, null, new ContentLoaderCallback(this, this.adapter, projectUuid));
			fm.initLoader(2, null, new ProjectRefreshCallback(this, projectUuid));

			// Sets the views for whatever the adapter holds now, which is null until the content
			// loader delivers.
			initViews(this.adapter.data, this.project, this.blocking);
		}
	}

	@Override
	public boolean onCreateActionMode(android.support.v7.view.ActionMode mode,
		Menu menu) {

		getResources();

		// Storing the mode before the adapter and help pill update lets both see that delete mode
		// is on. The title starts at the current selection count.
		this.deleteActionMode = mode;
		this.deleteActionMode.setTitle(String.valueOf(this.adapter.getNumSelected()));
		this.adapter.setDeleteActionMode(this.deleteActionMode);

		MenuInflater inflator = mode.getMenuInflater();
		inflator.inflate(R.menu.menu_cab_delete, menu);
		CabUtil.onCabCreated(this);
		this.fabFader.showWithFade(false);
		updateHelpPill(this.project, this.adapter.data);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_project, menu);

		//Hide delete and play while there are no images
		if (this.adapter.getItemCount() == 0) {
			menu.findItem(R.id.action_delete).setVisible(false);
			menu.findItem(R.id.action_play).setVisible(false);
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Kill only marks the poller to stop. It exits after any wait, sleep or in-flight request
		// it is in returns.
		this.poller.kill();
	}

	@Override
	public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
		// The activity field is cleared before updateHelpPill, so the pill leaves the delete text.
		// Selections are cleared last, after the cells have been redrawn in normal mode.
		this.adapter.setDeleteActionMode(null);
		this.deleteActionMode = null;
		CabUtil.onCabDestroyed(this);
		this.fabFader.showWithFade(true);
		updateHelpPill(this.project, this.adapter.data);
		this.adapter.notifyDataSetChanged();
		this.adapter.clearAllSelected();
	}

	@Override
	public void onImageButtonClick(int viewId) {
		// The canvas opens at the project frame's size, and its result comes back as 5010.
		if (viewId == R.id.canvas_button) {
			Intent intent = new Intent(this, CanvasActivity.class);
			intent.putExtra("width", this.deviceFrame.getWidth());
			intent.putExtra("height", this.deviceFrame.getHeight());
			intent.putExtra("project-uid", this.project.uuid);
			startActivityForResult(intent, 5010);
		}

		if (viewId == R.id.camera_button) {
			importImageFromCamera(false, true);
		}

		if (viewId == R.id.gallery_button) {
			importImageFromGallery(false, true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_play) {
			onPlayClick();
		}

		if (item.getItemId() == R.id.action_add_icon) {
			importImageFromGallery(true, true);
		}

		if (item.getItemId() == R.id.action_delete) {
			// Passing this activity as the callback leads to onCreateActionMode.
			startSupportActionMode(this);
		}

		if (item.getItemId() == R.id.action_share) {
			FlurryAgent.logEvent("Share button tapped");
			onShareClick();
		}

		if (item.getItemId() == android.R.id.home) {
			clearHelpHints(true);
			finish();
		}

		return true;
	}

	@Override
	public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode,
		Menu menu) {
		// Returning false reports that the menu was not changed on prepare.
		return false;
	}

	@Override
	public void onRefresh() {
		runDetailsRefresh(false, true);
	}

	public void onRefreshFinished(boolean success) {
		// Cleared at once so initViews, run below, no longer shows the blocking grid state.
		this.blocking = false;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogFragmentProgress dialog = (DialogFragmentProgress) getSupportFragmentManager().findFragmentByTag("progress-dialog");

				if (dialog != null) {
					// Dismisses the blocking refresh's progress dialog, found by tag, after a 750
					// ms delay.
					dialog.dismissDelayed(750);
				}

				// Pull-to-refresh is re-enabled whatever the refresh outcome.
				ProjectActivity.this.swipeRefreshLayout.setRefreshing(false);
				ProjectActivity.this.swipeRefreshLayout.setEnabled(true);

				initViews(ProjectActivity.this.adapter.data, ProjectActivity.this.project, ProjectActivity.this.blocking);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// grantResults is not read. Each case re-runs the import, which checks the permission
		// again itself.
		switch (requestCode) {
			case REQUEST_CAM_FOR_IMAGE: {
				importImageFromCamera(false, false);
				break;
			}
			case REQUEST_CAM_FOR_APPICON: {
				importImageFromCamera(true, false);
				break;
			}
			case REQUEST_PICK_FOR_APPICON: {
				importImageFromGallery(true, false);
				break;
			}
			case REQUEST_PICK_FOR_IMAGE: {
				importImageFromGallery(false, false);
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen resets the selection control to the fab and refreshes the help
		// pill.
		this.selectionFabBar.showFab(false);
		updateHelpPill(this.project, this.adapter.data);
	}

	@Override
	public void onRetrySyncClicked() {
		triggerFullSync(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// Keeps the camera output path and blocking flag for onCreate to restore.
		state.putParcelable("image-path", this.cameraImagePath);
		state.putBoolean("blocking", this.blocking);
		super.onSaveInstanceState(state);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Updates the sync bar at once instead of waiting for the next change, then lets the
		// poller resume.
		onSyncStateUpdate(getSyncState());

		if (this.poller != null) {
			this.poller.setEnabled(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (this.poller != null) {
			// While the screen is stopped, shouldPoll is false, so the poller only waits.
			this.poller.setEnabled(false);
		}
	}

	@Override
	protected void onSyncStateUpdate(SyncState state) {
		super.onSyncStateUpdate(state);
		// Every cell is redrawn because the overlay depends on sign-in and connection state, which
		// can change along with the sync state.
		this.syncBar.update(this.layout, state);

		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onUserUpdate(User user) {
		super.onUserUpdate(user);
		invalidateOptionsMenu();
		// Pull-to-refresh is available only while an account is signed in, and the menu is rebuilt
		// for the new user state.
		this.swipeRefreshLayout.setEnabled(hasSignedInAccount());
	}
}
