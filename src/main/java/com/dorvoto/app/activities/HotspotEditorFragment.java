/*
 * Shows one content image with its hotspots and lets the user add, move, link and delete them. Two
 * hotspot sources are merged into one list: persisted hotspots, loaded from the database by a
 * loader keyed on the content uuid, and unsaved ones kept in a parcelable list that is written to
 * the saved instance state. The merged list goes to both the drag view and the button layer. The
 * image is requested through ImageService on resume and whenever the content changes, and
 * updateView chooses between the bitmap, the loading view and the failure view. A new hotspot
 * stays temporary until LinkActivity returns a result; each change to a stored hotspot is written
 * through the DAO and then passed to the activity as a sync call.
 */
package com.dorvoto.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.db.dao.ContentDao;
import com.dorvoto.db.dao.HotSpotDao;
import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.db.utils.OrmLiteListLoader;
import com.dorvoto.sync.calls.SyncEntityCall;
import com.dorvoto.sync.calls.UpdateHotspotDataCall;
import com.dorvoto.toolbox.ImageUrlUtil;
import com.dorvoto.toolbox.Transition;
import com.dorvoto.toolbox.ViewFader;
import com.dorvoto.ui.widgets.HotspotButtonLayer;
import com.dorvoto.ui.widgets.HotspotDragView;
import com.dorvoto.ui.widgets.PinchBitmapView;

import java.util.ArrayList;
import java.util.List;

public class HotspotEditorFragment extends Fragment implements ImageService.ImgListener, PinchBitmapView.OnInnerDragListener {

    /**
     * Implemented by the hosting activity. onCaptureInnerDrags casts getActivity() to this
     * interface and forwards the drag-capture state to it.
     */
    public interface HotSpotEditorListener {
        void onEditorCapturesDrag(boolean dragMode);
    }

    /**
     * Sync call that deletes a hotspot on the server and then removes its soft-deleted local row.
     */
    private static class DeleteHotspotDataCall extends SyncEntityCall {
        private HotSpot hotspot;
        private Project project;

        public DeleteHotspotDataCall(Context context, Project project, HotSpot hotspot) {
            super(context, hotspot, "hotspot", hotspot.uuid);
            this.hotspot = hotspot;
            this.project = project;
        }

        @Override
        public void runSync(DbHelper dbHelper, RestApi restApi) throws Exception {
            HotSpotDao hotSpotDao = dbHelper.getHotSpotDao();
            // If the hotspot never received a server id, or its parent is not synced yet, no
            // request is sent and the soft-deleted local row is kept.
            if (hotspot.getServerId() <= 0 || !hotSpotDao.isParentSynced(hotspot)) {
                return;
            }
            // get() blocks until the request finishes, so the purge runs only after the server
            // call returns. An exception propagates out of runSync and skips the purge.
            restApi.serialDeleteHotspot(project, hotspot).get();
            hotSpotDao.purgeSoftDelete(hotspot.uuid);
            hotSpotDao.notifyChanges();
        }
    }

    /**
     * Feeds loader results into the editor. Each finished load replaces the persisted list, and a
     * reset sets it to null, which updateHotspots treats as empty.
     */
    private static class HotspotLoaderCallback implements LoaderManager.LoaderCallbacks<List<HotSpot>> {
        private HotspotEditorFragment editor;

        public HotspotLoaderCallback(HotspotEditorFragment editor) {
            this.editor = editor;
        }

        public Loader<List<HotSpot>> onCreateLoader(int id, final Bundle args) {
            // setContent puts the current content uuid under this key, so only hotspots of the
            // shown image are queried.
            final String parentId = args.getString("parent-id");

            return new OrmLiteListLoader<HotSpot>(this.editor.getContext(), HotSpotDao.URI) {
                protected List<HotSpot> queryForAll(DbHelper dbHelper) {
                    return dbHelper.getHotSpotDao().queryForAll(false, parentId);
                }
            };
        }

        public void onLoadFinished(Loader<List<HotSpot>> loader, List<HotSpot> hotspots) {
            this.editor.updatePersistedHotspots(hotspots);
        }

        public void onLoaderReset(Loader<List<HotSpot>> loader) {
            this.editor.updatePersistedHotspots(null);
        }
    }

    /**
     * Holds hotspots created in the editor but not yet linked, so they have no database row yet.
     * It is Parcelable so the hotspots survive a fragment recreation through onSaveInstanceState.
     */
    private static class TempHotspotMap implements Parcelable {
        public static final Creator<TempHotspotMap> CREATOR = new Creator<TempHotspotMap>() {
            public TempHotspotMap createFromParcel(Parcel in) {
                return new TempHotspotMap(in);
            }

            public TempHotspotMap[] newArray(int size) {
                return new TempHotspotMap[size];
            }
        };
        private List<HotSpot> unlinked = new ArrayList();

        private TempHotspotMap() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: uuid, x, x2, y, y2,
         * imgOwnerFk. The parent set in createAndInsertNewHotSpot and all other HotSpot fields are
         * not part of the parcel.
         */
        private TempHotspotMap(Parcel in) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                HotSpot h = new HotSpot();
                h.uuid = in.readString();
                h.x = in.readInt();
                h.x2 = in.readInt();
                h.y = in.readInt();
                h.y2 = in.readInt();
                h.imgOwnerFk = in.readLong();
                this.unlinked.add(h);
            }
        }

        private void addHotspot(HotSpot hotSpot) {
            this.unlinked.add(hotSpot);
        }

        /**
         * Linear search by uuid that removes and returns the first match. It returns null when
         * there is no match, and callers use that null to tell an unknown uuid apart.
         */
        private HotSpot delete(String uuid) {
            for (int i = 0; i < this.unlinked.size(); i++) {
                HotSpot spot = (HotSpot) this.unlinked.get(i);
                if (spot.uuid.equals(uuid)) {
                    this.unlinked.remove(spot);
                    return spot;
                }
            }
            return null;
        }

        /**
         * Copies only the four coordinates onto the stored entry with the same uuid. An unknown
         * uuid is ignored without error.
         */
        private void updateHotspotBounds(HotSpot update) {
            for (int i = 0; i < this.unlinked.size(); i++) {
                HotSpot existing = (HotSpot) this.unlinked.get(i);
                if (existing.uuid.equals(update.uuid)) {
                    existing.x = update.x;
                    existing.y = update.y;
                    existing.x2 = update.x2;
                    existing.y2 = update.y2;
                    return;
                }
            }
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<HotSpot> get() {
            return this.unlinked;
        }

        /**
         * Turns size into corner coordinates. For example, left 10, top 20, width 300 and height
         * 200 give x 10, x2 310, y 20 and y2 220. The owner key is the content's server id.
         */
        public HotSpot createAndInsertNewHotSpot(Content content, int left, int top, int width, int height) {
            HotSpot spot = new HotSpot();
            spot.setParent(content);
            spot.imgOwnerFk = content.getServerId();
            spot.x = left;
            spot.x2 = left + width;
            spot.y = top;
            spot.y2 = top + height;
            addHotspot(spot);
            return spot;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.unlinked.size());
            for (HotSpot h : this.unlinked) {
                dest.writeString(h.uuid);
                dest.writeInt(h.x);
                dest.writeInt(h.x2);
                dest.writeInt(h.y);
                dest.writeInt(h.y2);
                dest.writeLong(h.imgOwnerFk);
            }
        }
    }

    private HotspotButtonLayer buttonLayer;
    private Content content;
    private HotspotDragView dragView;
    private TextView failedText;
    private View failedView;
    private View loadingView;
    private ViewFader resetFader;
    private TextView resetZooom;
    private TextView tapHint;
    private ViewFader tapHintFader;
    private HotspotActivity hotspotActivity;
    /**
     * The merged persisted and temporary hotspots currently shown. It stays null until the first
     * merge, which keeps showTapHint false.
     */
    private List<HotSpot> hotspotCursor;
    /**
     * Latest loader result. It is null before the first load and after a loader reset.
     */
    private List<HotSpot> persistedHotspots;

    private HotSpotDao hotspotDao;
    private ContentDao contentDao;
    private ProjectDao projectDao;
    private Project project;

    /**
     * The image request whose result is displayed. updateView replaces it and cancels a different
     * earlier one.
     */
    private ImageService.ImgContainer container;
    private TempHotspotMap temporaryHotspots;

    /**
     * Does nothing when no request exists. Otherwise it also clears the drag view's bitmap.
     */
    private void cancelCurrentBitmapRequest() {
        if (this.container != null) {
            this.container.cancelRequest();
            this.dragView.setBitmap(null, -1, -1, "");
        }
    }

    /**
     * Requests the full image with the thumbnail URL as backup and this fragment as listener. The
     * returned container goes straight to updateView with showError false, so an image that is not
     * ready yet shows the loading view rather than the error.
     */
    private void initImageLoad() {
        String backupUrl = ImageUrlUtil.getThumbUrl(getContext(), this.content);
        updateView(ImageService.loadImage(
                getContext(),
                ImageUrlUtil.getImageUrl(getContext(), this.content),
                backupUrl,
                this), false);
    }

    /**
     * Two null contents count as the same content. Otherwise contents are compared by uuid.
     */
    private boolean isSameContent(Content content) {
        if (this.content == null && content == null) {
            return true;
        }
        if (this.content == null && content != null) {
            return false;
        }
        return TextUtils.equals(this.content.uuid, content.uuid);
    }

    /**
     * The hint is shown only when a bitmap is present, the view is not zoomed in, and the merged
     * list has been loaded and is empty.
     */
    private boolean showTapHint() {
        if (this.dragView.getBitmap() == null || this.dragView.isZoomedIn() || this.hotspotCursor == null) {
            return false;
        }
        if (this.hotspotCursor.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Persisted hotspots come first, then temporary ones. A new list is always built, so
     * setHotspotCursor gets an empty list rather than null.
     */
    private void updateHotspots(List<HotSpot> persisted, List<HotSpot> temporary) {
        List<HotSpot> all = new ArrayList();
        if (persisted != null && !persisted.isEmpty()) {
            all.addAll(persisted);
        }
        if (temporary != null && !temporary.isEmpty()) {
            all.addAll(temporary);
        }
        setHotspotCursor(all);
    }

    private void updatePersistedHotspots(List<HotSpot> hotspots) {
        this.persistedHotspots = hotspots;
        updateHotspots(this.persistedHotspots, this.temporaryHotspots.get());
    }

    private void updateTemporyHotspots() {
        updateHotspots(this.persistedHotspots, this.temporaryHotspots.get());
    }

    /**
     * Content size minus 20, clamped to 10..300 wide and 10..200 high. For example, a 250x1000
     * image gives 230x200 and a 15x15 image gives 10x10. The 1.0f factor leaves the values
     * unchanged.
     */
    public Point getBestNewHotspotSize() {
        return new Point((int) (((float) Math.min(300, Math.max(10, this.content.width - 20))) * 1.0f),
                (int) (((float) Math.min(200, Math.max(10, this.content.height - 20))) * 1.0f));
    }

    public Content getContent() {
        return this.content;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5011 is the request code onLinkHotspot uses, and -1 is Activity.RESULT_OK.
        if (resultCode == -1 && requestCode == 5011) {
            String dataDstUid = data.getStringExtra("linked-data-uid");
            String hotspotUid = data.getStringExtra("hotspot-uid");
            Transition transition = (Transition) data.getSerializableExtra("hotspot-transition");
            Content dataDst = this.contentDao.queryForId(dataDstUid);
            HotSpot hotspot = (HotSpot) this.hotspotDao.queryForId(hotspotUid);
            // With no stored row the hotspot may be temporary. Linking moves it out of the
            // temporary list and creates a linked database hotspot, which is then synced.
            if (hotspot == null) {
                HotSpot tempHotspot = this.temporaryHotspots.delete(hotspotUid);
                if (tempHotspot != null) {
                    HotSpot hotSpot = this.hotspotDao.createLinkedHotSpot(this.content, tempHotspot, transition, dataDst);
                    this.hotspotDao.notifyChanges();
                    this.hotspotActivity.triggerSync(new UpdateHotspotDataCall(getContext(), this.project, this.content, hotSpot));
                    return;
                }
                return;
            }
            // For a stored hotspot, the sync call carries the original found by findOriginal, not
            // the returned linked record.
            HotSpot linkedHotspot = this.hotspotDao.linkHotSpot(this.content, transition, hotspotUid, dataDst);
            HotSpot master = this.hotspotDao.findOriginal(linkedHotspot);
            this.hotspotDao.notifyChanges();
            this.hotspotActivity.triggerSync(new UpdateHotspotDataCall(getContext(), this.project, this.content, master));
        }
    }

    public void onCaptureInnerDrags(boolean captureDrag) {
        // The cast throws ClassCastException if the activity does not implement the listener. The
        // null check covers a fragment with no activity.
        HotSpotEditorListener editorListener = (HotSpotEditorListener) getActivity();
        if (editorListener != null) {
            editorListener.onEditorCapturesDrag(captureDrag);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DbHelper helper = DbHelper.get(getContext());
        this.hotspotDao = helper.getHotSpotDao();
        this.contentDao = helper.getContentDao();
        this.projectDao = helper.getProjectDao();
        // The DAOs obtained above are kept in fields and used for the rest of the fragment's life.
        DbHelper.releaseHelper();

        String projectUid = getArguments().getString("project-uid");
        this.project = (Project) this.projectDao.queryForId(projectUid);

        String contentUid = getArguments().getString("image-data-uid");
        this.content = (Content) this.contentDao.queryForId(contentUid);
        setContent(this.content);

        // Restores unsaved hotspots from the same key that onSaveInstanceState writes.
        if (savedInstanceState == null) {
            this.temporaryHotspots = new TempHotspotMap();
        } else {
            this.temporaryHotspots = savedInstanceState.getParcelable("temp-hotspots");
        }
    }

    /**
     * Centres the default size on the tap, then shifts the box to fit inside the content. For
     * example, content 400x300 gives size 300x200. A tap at (20,280) gives left -130, top 180,
     * right 170, bottom 380. The left shift of 130 gives 0..300, and the bottom shift of 80 gives
     * 100..300.
     */
    public void onCreateHotspotAt(int x, int y) {
        Point size = getBestNewHotspotSize();
        int left = x - (size.x / 2);
        int top = y - (size.y / 2);
        int right = left + size.x;
        int bottom = top + size.y;

        if (left < 0) {
            int offset = 0 - left;
            left += offset;
            right += offset;
        }
        if (top < 0) {
            int offset = 0 - top;
            top += offset;
            bottom += offset;
        }
        if (right > this.content.width) {
            int offset = right - this.content.width;
            left -= offset;
            right -= offset;
        }
        if (bottom > this.content.height) {
            int offset = bottom - this.content.height;
            top -= offset;
            bottom -= offset;
        }
        // The new hotspot goes into the temporary list only. It is stored in the database once
        // onActivityResult links it.
        HotSpot newSpot = this.temporaryHotspots.createAndInsertNewHotSpot(this.content, left, top, right - left, bottom - top);
        updateTemporyHotspots();
        setSelected(newSpot);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, so layout params from the layout root are not
        // applied against the container.
        View view = inflater.inflate(R.layout.fragment_hotspot_editor, null);
        this.hotspotActivity = (HotspotActivity) getActivity();
        this.buttonLayer = (HotspotButtonLayer) view.findViewById(R.id.button_layer);
        this.buttonLayer.setEditor(this);

        this.tapHint = (TextView) view.findViewById(R.id.tap_hint);
        this.tapHintFader = new ViewFader(this.tapHint);

        this.dragView = (HotspotDragView) view.findViewById(R.id.drag_view);
        this.dragView.setEditor(this);
        this.dragView.setButtonLayer(this.buttonLayer);
        this.dragView.setDragWhenZoomOnly(true);
        this.dragView.setCanScaleDown(false);
        this.dragView.setOnInnerDragListener(this);
        // Each layout change re-evaluates the tap hint, because bitmap presence and zoom state
        // both feed showTapHint.
        this.dragView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                HotspotEditorFragment.this.tapHintFader.showWithFade(HotspotEditorFragment.this.showTapHint());
            }
        });

        this.failedView = view.findViewById(R.id.failed_bitmap);
        this.failedText = (TextView) view.findViewById(R.id.failed_text);
        this.loadingView = view.findViewById(R.id.loading_bitmap);

        this.resetZooom = (TextView) view.findViewById(R.id.zoom_reset);
        this.resetFader = new ViewFader(this.resetZooom);
        // Resetting the zoom can make the hint valid again, so the hint is re-evaluated and the
        // reset button is faded out.
        this.resetZooom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HotspotEditorFragment.this.dragView.resetZoom();
                HotspotEditorFragment.this.tapHintFader.showWithFade(HotspotEditorFragment.this.showTapHint());
                HotspotEditorFragment.this.resetFader.showWithFade(false);
            }
        });
        return view;
    }

    public void onDeleteHotspot(HotspotEditorFragment editor, HotSpot hotspot) {
        // No matching stored row means the hotspot is temporary. It is dropped locally and nothing
        // is synced.
        HotSpot original = this.hotspotDao.queryForSameId(hotspot);
        if (original == null) {
            this.temporaryHotspots.delete(hotspot.uuid);
            updateTemporyHotspots();
            return;
        }
        // The original is looked up before deleteHotspot runs, and the sync call is built from
        // that original.
        HotSpot master = this.hotspotDao.findOriginal(original);
        this.hotspotDao.deleteHotspot(this.project.uuid, hotspot);
        this.hotspotDao.notifyChanges();
        this.hotspotActivity.triggerSync(new DeleteHotspotDataCall(getContext(), this.project, master));
    }

    public void onDragEnded(int dragDistance) {
        // A drag that moved shows the reset-zoom button. A drag with no movement only re-evaluates
        // the hint.
        if (dragDistance > 0) {
            this.resetFader.showWithFade(true);
        } else {
            this.tapHintFader.showWithFade(showTapHint());
        }
    }

    public void onDragStart() {
        this.resetFader.showWithFade(false);
        this.tapHintFader.showWithFade(false);
    }

    /**
     * Errors and responses both call updateView with showError true, so a finished request without
     * a bitmap ends in the I/O error text.
     */
    public void onErrorResponse(ImageService.ImgContainer image, Throwable error, boolean isFinal) {
        updateView(image, true);
    }

    /**
     * Opens the link screen with the hotspot's transition and the involved uuids. linked-data-uid
     * is null when no destination content is found. The result arrives in onActivityResult with
     * code 5011.
     */
    public void onLinkHotspot(HotspotEditorFragment editor, HotSpot hotspot) {
        Intent intent = new Intent(getContext(), LinkActivity.class);
        Transition transition = Transition.getFromServerKey(hotspot.transition);
        Content other = this.contentDao.queryForHotspotDest(hotspot);

        intent.putExtra("hotspot-transition", transition);
        intent.putExtra("project-uid", this.project.uuid);
        intent.putExtra("hotspot-uid", hotspot.uuid);
        intent.putExtra("image-data-uid", this.content.uuid);
        intent.putExtra("linked-data-uid", other == null ? null : other.uuid);
        startActivityForResult(intent, 5011);
    }

    public void onResponse(ImageService.ImgContainer image, boolean isFinal, boolean immediate) {
        updateView(image, true);
    }

    public void onResume() {
        super.onResume();
        // The image is requested again on every resume because onStop cancels the request and
        // clears the bitmap.
        initImageLoad();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("temp-hotspots", this.temporaryHotspots);
    }

    public void onStop() {
        super.onStop();
        cancelCurrentBitmapRequest();
    }

    public void onUpdateHotspotBounds(HotspotEditorFragment editor, HotSpot hotspot) {
        // Uses the same split as delete: temporary hotspots are updated in memory only, and stored
        // ones are written, then synced through their original.
        if (this.hotspotDao.queryForSameId(hotspot) == null) {
            this.temporaryHotspots.updateHotspotBounds(hotspot);
            updateTemporyHotspots();
        } else {
            this.hotspotDao.updateHotspotBounds(this.project, hotspot);
            this.hotspotDao.notifyChanges();
            HotSpot toSync = this.hotspotDao.findOriginal(hotspot);
            this.hotspotActivity.triggerSync(new UpdateHotspotDataCall(getContext(), this.project, this.content, toSync));
        }
        // The drag view is updated with the passed hotspot in both branches, through the editor
        // given as argument.
        editor.updateHotspot(hotspot);
    }

    public void setContent(Content content) {
        setContent(content, false);
    }

    /**
     * The image is reloaded only when the content uuid differs or a reload is forced. The loader
     * is always restarted with id 2, so the hotspot list follows the new content.
     */
    public void setContent(Content content, boolean forceReload) {
        boolean isSameContent = isSameContent(content);
        this.content = content;

        if (!isSameContent || forceReload) {
            initImageLoad();
        }
        // Writing the uuid back into the arguments makes a recreated fragment load this content in
        // onCreate.
        getArguments().putString("image-data-uid", this.content.uuid);
        LoaderManager loaderManager = getLoaderManager();
        Bundle args = new Bundle();
        args.putString("parent-id", this.content.uuid);
        loaderManager.restartLoader(2, args, new HotspotLoaderCallback(this));
    }

    public void setHotspotCursor(List<HotSpot> hotspotCursor) {
        this.hotspotCursor = hotspotCursor;
        this.tapHintFader.showWithFade(showTapHint());

        // The drag view receives hotspots only while it holds a bitmap. updateView calls this
        // again after setting the bitmap, so the list reaches it once the image arrives.
        if (this.dragView.getBitmap() != null) {
            this.dragView.updateHotspots(this.hotspotCursor);
        }
        this.buttonLayer.updateHotspot(this.hotspotCursor);
    }

    public void setSelected(HotSpot hotspot) {
        this.dragView.setSelected(hotspot.uuid);
    }

    public void updateHotspot(HotSpot hotspot) {
        this.dragView.updateHotspot(hotspot);
    }

    public void updateView(ImageService.ImgContainer image, boolean showError) {
        // A different earlier request is cancelled before the new container is stored. A repeat of
        // the same container is kept as is.
        if (!(this.container == null || this.container == image)) {
            cancelCurrentBitmapRequest();
        }
        this.container = image;
        Bitmap bitmap = this.container == null ? null : this.container.getBitmap();
        // Falls back to the thumbnail bitmap when the full bitmap is missing.
        if (bitmap == null) {
            bitmap = this.container == null ? null : this.container.getBitmapThumb();
        }
        // 4 is View.INVISIBLE and 0 is View.VISIBLE. Both overlays are hidden first, then at most
        // one is shown below.
        this.failedView.setVisibility(4);
        this.loadingView.setVisibility(4);
        if (ImageUrlUtil.getImageUrl(getContext(), this.content) == null) {
            // With no image URL, status 2 or 7 shows the loading view. Any other status shows the
            // failure text with the status number inserted.
            if (this.content.status == 2 || this.content.status == 7) {
                this.dragView.clearHotspots();
                this.loadingView.setVisibility(0);
                return;
            }
            Resources res = getResources();
            String failText = res.getString(R.string.hotspot_image_failed_text, new Object[]{String.valueOf(this.content.status)});
            this.failedView.setVisibility(0);
            this.failedText.setText(failText);

        } else if (bitmap != null) {
            // The drag view is given the content's stored width and height along with the bitmap,
            // which may be the thumbnail.
            this.dragView.setBitmap(bitmap, this.content.width, this.content.height, this.content.name);
            this.loadingView.setVisibility(4);
            setHotspotCursor(this.hotspotCursor);
        } else if (showError) {
            Resources res2 = getResources();
            this.failedView.setVisibility(0);
            this.failedText.setText(res2.getString(R.string.hotspot_image_io_error));
        } else {
            // No bitmap yet and no error requested: the hotspots are cleared and the loading view
            // is shown until onResponse or onErrorResponse calls back.
            this.dragView.clearHotspots();
            this.loadingView.setVisibility(0);
        }
    }
}
