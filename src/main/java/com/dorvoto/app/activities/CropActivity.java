/*
 * Lets the user place each image of a CropableFileSet inside a device frame by pinching, dragging
 * and rotating it, then renders the chosen crops to JPEG files with thumbnails. Each image is
 * loaded through ImageService. Its crop is held in CropPoints as eight corner coordinates given as
 * fractions of the bitmap size. These are turned into a draw matrix for PinchBitmapView against
 * the frame shown by CropFrameView, and turned back into coordinates when a drag ends. The crop
 * action gathers the items still activated in the horizontal list and hands them, with the stored
 * points, to RetainedCropFragment. Its background task reloads each image, warps it onto the frame
 * rectangle, writes the files, and reports progress and the CropResult array back through
 * onItemCrop and onCropped.
 */
package com.dorvoto.app.activities;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.api.images.ImageService.ImgContainer;
import com.dorvoto.api.images.ImageService.ImgListener;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.ImageUrlUtil;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.toolbox.StorageUtil;
import com.dorvoto.toolbox.ViewFader;
import com.dorvoto.ui.dialogs.DialogFragmentProgress;
import com.dorvoto.ui.widgets.CropFrameView;
import com.dorvoto.ui.widgets.CropableFileSet;
import com.dorvoto.ui.widgets.CropableImageView;
import com.dorvoto.ui.widgets.PinchBitmapView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * currentItem and currentBitmap stay null until the first image finishes loading, and are then
 * always set together by CroppableLoadListener; the layout, drag and click callbacks rely on that
 * pairing.
 */
public class CropActivity extends BaseActivity implements
        View.OnClickListener,
        View.OnLayoutChangeListener,
        PinchBitmapView.OnInnerDragListener {

    /**
     * Both the preview load and the background reload pass these bounds; because crop points are
     * stored as fractions of the bitmap size, they apply to either bitmap whatever size it is
     * decoded at.
     */
    public static final int MAX_IMPORT_IMG_W = 1800;
    public static final int MAX_IMPORT_IMG_H = 1800;

    /**
     * Prefix for the output file names; it falls back to "image" when the intent has no
     * "name-prefix" extra.
     */
    private String namePrefix;
    private CropableFileSet cropSet;
    private PinchBitmapView pinchView;
    private CropFrameView frameView;
    private RecyclerView recyclerView;
    private CropableItemsAdapter adapter;
    /**
     * Per-image crop corners edited by the user; saved across recreation under "crop-points" and
     * handed to the crop task.
     */
    private CropPoints cropPoints;
    private Bitmap currentBitmap;
    private CropableFileSet.Item currentItem;
    private View loadingView;
    private View failedView;

    /**
     * Faded in through revertFader when the current placement differs from the default; tapping it
     * animates the image back.
     */
    private View revertPill;
    private ViewFader revertFader;

    /**
     * Load pending for the shown item; cancelled when another item is picked and in onDestroy.
     */
    private ImgContainer imgContainer;
    private ValueAnimator buttonAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        namePrefix = intent.getStringExtra("name-prefix");

        if (namePrefix == null)
            namePrefix = "image";

        cropSet = intent.getParcelableExtra("croppable-items");

        // With no items there is nothing to crop, so the activity ends before any view is set up.
        if (cropSet.size() == 0) {
            finish();
            return;
        }

        // On recreation the edited points come back from onSaveInstanceState; otherwise every item
        // starts from its default points.
        cropPoints = savedInstanceState == null ?
                new CropPoints() :
                (CropPoints) savedInstanceState.get("crop-points");

        loadingView = findViewById(R.id.loading_bitmap);
        failedView = findViewById(R.id.failed_bitmap);
        frameView = (CropFrameView) findViewById(R.id.frame_view);
        // calculateMatrix maps the frame corners into pinchView coordinates, so the matrix must be
        // recomputed whenever the frame's layout changes.
        frameView.addOnLayoutChangeListener(this);
        revertPill = findViewById(R.id.revert_pill);
        revertPill.setOnClickListener(this);
        revertFader = new ViewFader(revertPill);
        pinchView = (PinchBitmapView) findViewById(R.id.pinch_view);
        pinchView.setRotationEnabled(true);
        pinchView.setOnInnerDragListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.croppable_items);
        adapter = new CropableItemsAdapter(this, cropSet);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        // The first item is shown first; the adapter also starts with that item selected.
        setCroppableItem(cropSet.get(0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_crop, menu);
        return true;
    }

    /**
     * The frame switches at once, while the image stays hidden behind the loading view until
     * CroppableLoadListener receives the bitmap. Cancelling the earlier request first keeps a
     * single load pending through imgContainer.
     */
    private void setCroppableItem(CropableFileSet.Item item) {
        if (imgContainer != null)
            imgContainer.cancelRequest();

        frameView.setFrame(item.getDeviceFrame(), item.getOrientation());

        pinchView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        failedView.setVisibility(View.INVISIBLE);
        CroppableLoadListener listener = new CroppableLoadListener(item);
        imgContainer = ImageService.loadImage(this, item.getUri(), listener, false, MAX_IMPORT_IMG_W, MAX_IMPORT_IMG_H);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_crop) {
            // Only items not deactivated by a long press in the list are cropped, kept in set
            // order.
            List<CropableFileSet.Item> activeItems = new ArrayList<CropableFileSet.Item>();
            for (int i = 0; i < cropSet.size(); i++) {
                if (adapter.isActivated(cropSet.get(i)))
                    activeItems.add(cropSet.get(i));
            }

            DialogFragmentProgress dialog = new DialogFragmentProgress();
            // A single item gives an indeterminate dialog; with more items, onItemCrop advances
            // the bar one step per item.
            dialog.setIndeterminate(activeItems.size() <= 1);
            dialog.setSpinner(false);
            dialog.setTitle(R.string.crop_crop_dialog_title);
            dialog.setMessage(R.string.crop_crop_dialog_message);
            dialog.setMax(activeItems.size());
            dialog.show(getSupportFragmentManager(), "crop-progress");

            RetainedCropFragment cropFrag = new RetainedCropFragment();
            // The fragment runs the crop in the background and calls back onItemCrop after each
            // item and onCropped at the end.
            cropFrag.performCrop(this,
                    getSupportFragmentManager(),
                    namePrefix,
                    activeItems,
                    cropPoints);
        }

        // Up navigation abandons the crop and reports RESULT_CANCELED to the caller.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }

        return true;
    }

    /**
     * Only the revert pill is registered with this listener, so any click animates the image back
     * to the current item's default crop matrix.
     */
    @Override
    public void onClick(View v) {
        Matrix m = calculateMatrix(currentBitmap, currentItem.getDefaultCropPoints());
        pinchView.animateReset(m);
    }

    /**
     * Works on currentItem and currentBitmap; when the item has no default points yet,
     * createCropPointsForBounds is called first, and the getDefaultCropPoints call after it relies
     * on that.
     */
    private Matrix calculateDefaultMatrix(CropableFileSet.Item item) {
        if (currentItem.getDefaultCropPoints() == null) {
            currentItem.createCropPointsForBounds(currentBitmap.getWidth(), currentBitmap.getHeight());
        }
        return calculateMatrix(currentBitmap, currentItem.getDefaultCropPoints());
    }

    /**
     * Scales the normalized corners to bitmap pixels and builds the perspective matrix that
     * carries those four points onto the frame's four corners in pinchView coordinates; cropCoords
     * must hold eight values, since setPolyToPoly reads four point pairs. Example: on a 1200x800
     * bitmap the corner (0.25, 0.5) becomes source point (300, 400).
     */
    private Matrix calculateMatrix(Bitmap bitmap, float[] cropCoords) {
        float[] srcPoints = new float[cropCoords.length];
        for (int i = 0; i < srcPoints.length; i += 2) {
            srcPoints[i + 0] = (cropCoords[i + 0] * bitmap.getWidth());
            srcPoints[i + 1] = (cropCoords[i + 1] * bitmap.getHeight());
        }

        float[] dstPoints = frameView.mapCropPointsToView(pinchView);

        Matrix m = new Matrix();
        m.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);

        return m;
    }

    /**
     * Maps the bitmap's top-left (0,0) and bottom-right (w,h) corners with both the given matrix
     * and the default one; if all four coordinates agree within half a pixel, false is passed to
     * the fader, otherwise true.
     */
    private void showResetPill(Matrix m) {
        int w = currentBitmap.getWidth();
        int h = currentBitmap.getHeight();
        float[] currentPoints = {0, 0, w, h};
        float[] defaultPoints = {0, 0, w, h};
        m.mapPoints(currentPoints);
        calculateDefaultMatrix(currentItem).mapPoints(defaultPoints);

        boolean equals = Math.abs(currentPoints[0] - defaultPoints[0]) < 0.5 &&
                Math.abs(currentPoints[1] - defaultPoints[1]) < 0.5 &&
                Math.abs(currentPoints[2] - defaultPoints[2]) < 0.5 &&
                Math.abs(currentPoints[3] - defaultPoints[3]) < 0.5;
        if (equals)
            revertFader.showWithFade(false);
        else
            revertFader.showWithFade(true);
    }

    @Override
    public void onLayoutChange(View v,
                               int left,
                               int top,
                               int right,
                               int bottom,
                               int oldLeft,
                               int oldTop,
                               int oldRight,
                               int oldBottom) {
        // Layout changes can arrive before any bitmap is loaded; updateView does nothing until
        // then.
        updateView(currentItem, currentBitmap);
    }

    /**
     * Uses the stored points, then the item's defaults through CropPoints.get, and as a last
     * resort points created from the bitmap size, which are stored so later layouts reuse them.
     * The reset pill is refreshed against the same matrix.
     */
    private void updateView(CropableFileSet.Item item, Bitmap bitmap) {
        if (item != null && bitmap != null) {
            float[] cropPoints = this.cropPoints.get(item);
            if (cropPoints == null) {
                cropPoints = item.createCropPointsForBounds(bitmap.getWidth(), bitmap.getHeight());
                this.cropPoints.put(item, cropPoints);
            }
            Matrix matrix = calculateMatrix(bitmap, cropPoints);

            pinchView.setVisibility(View.VISIBLE);
            pinchView.setBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), item.getUri().getPath());
            pinchView.setDrawMatrix(matrix);
            showResetPill(matrix);
        }
    }

    @Override
    public void onDragStart() {

    }

    /**
     * Converts the placement back into normalized crop points: the frame corners in pinchView
     * coordinates go through the inverse draw matrix into bitmap pixels and are divided by the
     * bitmap size. Example: a corner landing at bitmap pixel (600, 200) on a 1200x800 bitmap is
     * stored as (0.5, 0.25).
     */
    @Override
    public void onDragEnded(int routingId) {
        Matrix drawMatrix = pinchView.getDrawMatrix();
        // Must run before the matrix is inverted in place below, because it needs the forward
        // matrix.
        showResetPill(drawMatrix);

        float[] cropPoints = frameView.mapCropPointsToView(pinchView);
        drawMatrix.invert(drawMatrix);
        drawMatrix.mapPoints(cropPoints);
        for (int i = 0; i < cropPoints.length; i += 2) {
            cropPoints[i + 0] = cropPoints[i + 0] / currentBitmap.getWidth();
            cropPoints[i + 1] = cropPoints[i + 1] / currentBitmap.getHeight();
        }
        this.cropPoints.put(currentItem, cropPoints);
    }

    @Override
    public void onCaptureInnerDrags(boolean lastPointConsumed) {

    }

    /**
     * Entries are keyed by the item's URI path; each stored array holds four x,y pairs as
     * fractions of the bitmap size.
     */
    private static class CropPoints implements Parcelable {
        private Map<String, float[]> points;

        public CropPoints() {
            points = new HashMap<>();
        }

        public void clear(CropableFileSet.Item item) {
            points.remove(item.getUri().getPath());
        }

        /**
         * Falls back to the item's default points, which can still be null when none were created;
         * the fallback is not stored.
         */
        public float[] get(CropableFileSet.Item item) {
            float[] storedValue = points.get(item.getUri().getPath());
            if (storedValue == null)
                storedValue = item.getDefaultCropPoints();
            return storedValue;
        }

        /**
         * The length check keeps the parcel format consistent, since createFromParcel allocates
         * exactly eight floats per entry.
         */
        public void put(CropableFileSet.Item item, float[] points) {
            if (points.length != 8)
                throw new IllegalArgumentException("length must be 8");
            this.points.put(item.getUri().getPath(), points);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Format: the entry count, then for each entry the path string followed by its float
            // array; createFromParcel reads in this same order.
            parcel.writeInt(points.size());
            for (String key : points.keySet()) {
                parcel.writeString(key);
                parcel.writeFloatArray(points.get(key));
            }
        }

        public static final Parcelable.Creator<CropPoints> CREATOR
                = new Parcelable.Creator<CropPoints>() {

            public CropPoints createFromParcel(Parcel in) {
                int size = in.readInt();
                CropPoints cropPoints = new CropPoints();
                for (int i = 0; i < size; i++) {
                    // readFloatArray fills a preallocated array whose length must match the
                    // written one, which put guarantees to be eight.
                    float[] points = new float[8];
                    String uri = in.readString();
                    in.readFloatArray(points);
                    cropPoints.points.put(uri, points);
                }
                return cropPoints;
            }

            public CropPoints[] newArray(int size) {
                return new CropPoints[size];
            }
        };
    }

    /**
     * Captures the item whose load it waits for, so currentItem only changes together with
     * currentBitmap when that load answers.
     */
    private class CroppableLoadListener implements ImgListener {

        private CropableFileSet.Item item;

        public CroppableLoadListener(CropableFileSet.Item item) {
            this.item = item;
        }

        @Override
        public void onResponse(ImgContainer response, boolean isInstant, boolean isImmediate) {
            Bitmap bitmap = response.getBitmap();
            // A response without a bitmap leaves the loading view showing and the current item
            // unchanged.
            if (bitmap != null) {
                loadingView.setVisibility(View.INVISIBLE);
                frameView.setVisibility(View.VISIBLE);
                pinchView.setVisibility(View.VISIBLE);
                currentBitmap = bitmap;
                currentItem = item;
                updateView(currentItem, currentBitmap);
            }
        }

        @Override
        public void onErrorResponse(ImgContainer error, Throwable exception, boolean isCached) {
            loadingView.setVisibility(View.INVISIBLE);
            pinchView.setVisibility(View.INVISIBLE);
            failedView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a load still pending for the shown item.
        if (imgContainer != null)
            imgContainer.cancelRequest();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate so crop edits survive recreation.
        savedInstanceState.putParcelable("crop-points", cropPoints);
    }

    /**
     * Called from the task's onPostExecute; the array holds only items that cropped successfully,
     * so it can be shorter than the request or empty.
     */
    public void onCropped(CropResult[] result) {
        dismissDialog(getSupportFragmentManager(), "crop-progress");
        Intent i = new Intent();
        i.putExtra("cropped-items", result);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * currentItem here is the zero-based index published by the task, so after the first item the
     * dialog shows 1; nothing happens if the dialog cannot be found.
     */
    public void onItemCrop(int currentItem, int max) {
        DialogFragmentProgress prog = (DialogFragmentProgress) getSupportFragmentManager()
                .findFragmentByTag("crop-progress");
        if (prog != null) {
            prog.setProgress(currentItem + 1);
        }
    }

    /**
     * Describes one written crop: the full-size JPEG, its thumbnail, the crop's pixel size and the
     * generated file name.
     */
    public static class CropResult implements Parcelable {
        File image;
        File thumb;
        int width;
        int height;
        String name;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The field order here must match createFromParcel.
            out.writeSerializable(image);
            out.writeSerializable(thumb);
            out.writeInt(width);
            out.writeInt(height);
            out.writeString(name);
        }

        public static final Parcelable.Creator<CropResult> CREATOR
                = new Parcelable.Creator<CropResult>() {

            public CropResult createFromParcel(Parcel in) {
                CropResult item = new CropResult();
                item.image = (File) in.readSerializable();
                item.thumb = (File) in.readSerializable();
                item.width = in.readInt();
                item.height = in.readInt();
                item.name = in.readString();
                return item;
            }

            public CropResult[] newArray(int size) {
                return new CropResult[size];
            }
        };
    }

    /**
     * Crops the chosen items in an AsyncTask and reports to the activity passed to performCrop.
     */
    public static class RetainedCropFragment extends Fragment {

        private AsyncTask<Void, Integer, CropResult[]> cropTask;

        public RetainedCropFragment() {
            setRetainInstance(true);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
        }

        /**
         * Cancels on the main thread because the caller runs in the background task; null is
         * ignored, so it can be called from finally even when loading failed.
         */
        private void releaseImgContainer(final ImgContainer container) {
            if (container != null)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        container.cancelRequest();
                    }
                });
        }

        /**
         * Starts the load on the main thread and returns a future the caller blocks on; it must
         * not be called from the main thread, since get() would then wait for a post that can
         * never run.
         */
        private LoadImageFuture loadImage(final Context context, final Uri uri) {
            final LoadImageFuture future = new LoadImageFuture();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ImageService.loadImage(context.getApplicationContext(), uri, future, false, MAX_IMPORT_IMG_W, MAX_IMPORT_IMG_H);
                }
            });
            return future;
        }

        /**
         * Reloads the image, warps the cropped quadrilateral onto a rectangle fitted to the device
         * frame, and writes it and a thumbnail as JPEG files. Any failure, including a missing
         * bitmap, is logged and yields null; the loaded container is released in every case.
         */
        private CropResult cropItem(Context context,
                                    String namePrefix,
                                    CropableFileSet.Item item,
                                    float[] cropPoints) {

            ImgContainer container = null;

            try {
                container = loadImage(context, item.getUri()).get();
                Bitmap bitmap = container.getBitmap();

                if (bitmap == null)
                    throw new IllegalStateException("failed to load bitmap");

                if (cropPoints == null)
                    cropPoints = item.createCropPointsForBounds(bitmap.getWidth(), bitmap.getHeight());

                DeviceFrame deviceFrame = item.getDeviceFrame();
                Orientation orientation = item.getOrientation();

                Rect frame = new Rect();
                // The frame is fitted into a square of the image's larger side, capped at 1600: a
                // 1800x1200 bitmap gives a 1600x1600 box, an 800x600 one an 800x800 box.
                int maxSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
                maxSize = Math.min(1600, maxSize);
                deviceFrame.fitInside(0, 0, maxSize, maxSize, frame, orientation);

                float[] srcPoints = new float[cropPoints.length];
                for (int i = 0; i < srcPoints.length; i += 2) {
                    srcPoints[i + 0] = (cropPoints[i + 0] * bitmap.getWidth());
                    srcPoints[i + 1] = (cropPoints[i + 1] * bitmap.getHeight());
                }

                // Output corners in the order top-left, top-right, bottom-right, bottom-left,
                // paired index by index with the stored crop points.
                float[] dstPoints = new float[]{
                        0, 0,
                        frame.width(), 0,
                        frame.width(), frame.height(),
                        0, frame.height()
                };

                Matrix matrix = new Matrix();
                matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);

                // RGB_565 has no alpha channel; the JPEG output stores none either.
                Bitmap result = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.RGB_565);
                final Canvas canvas = new Canvas(result);
                canvas.setMatrix(matrix);
                canvas.drawBitmap(bitmap, 0, 0, new Paint());

                // The name is the prefix, an underscore, eight random characters and .jpg; the
                // thumbnail reuses it with a th_ prefix.
                String filename = namePrefix + "_" + StorageUtil.randomString(8) + ".jpg";
                File goodQual = StorageUtil.writeLocalBitmap(context, result, filename, Bitmap.CompressFormat.JPEG);
                Point thumbSize = ImageUrlUtil.getMaxThumbSize(context);
                int maxWidth = thumbSize.x;
                int maxHeight = thumbSize.y;
                int w = result.getWidth();
                int h = result.getHeight();
                // Fits the thumbnail into the maximum size while keeping the aspect ratio: with a
                // 400x400 limit a 1600x900 crop gives 400x225, and a 900x1600 crop gives 225x400.
                if (w > h) {
                    maxHeight = (int) ((float) (maxWidth * h) / (float) (w));
                } else {
                    maxWidth = (int) ((float) (maxHeight * w) / (float) (h));
                }
                Bitmap thumb = Bitmap.createScaledBitmap(result, maxWidth, maxHeight, true);
                File junkQual = StorageUtil.writeLocalBitmap(context, thumb, "th_" + filename, Bitmap.CompressFormat.JPEG);
                if (goodQual == null || junkQual == null)
                    return null;
                CropResult cropResult = new CropResult();
                cropResult.width = frame.width();
                cropResult.height = frame.height();
                cropResult.image = goodQual;
                cropResult.thumb = junkQual;
                cropResult.name = filename;
                return cropResult;
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                releaseImgContainer(container);
            }

            return null;

        }

        /**
         * Starts the background crop of items with their stored points; the task reads the files
         * through the activity passed in and delivers progress and results to the activity the
         * fragment is attached to at that time.
         */
        public void performCrop(final CropActivity activity,
                                FragmentManager fragmentManager,
                                final String namePrefix,
                                final List<CropableFileSet.Item> items,
                                final CropPoints cropPoints) {
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.add(this, "crop-frag");
            trans.commit();
            cropTask = new AsyncTask<Void, Integer, CropResult[]>() {
                @Override
                protected CropResult[] doInBackground(Void... params) {

                    List<CropResult> crops = new ArrayList<CropResult>();

                    if (items.size() > 0) {
                        // Each item takes at least 800 / n ms so the progress stays visible: with
                        // 4 items every step lasts at least 200 ms, and with more than 800 items
                        // the minimum drops to 0.
                        long targetMins = 800 / items.size();
                        for (int i = 0; i < items.size(); i++) {
                            long start = System.currentTimeMillis();
                            CropableFileSet.Item item = items.get(i);
                            // Items the user never adjusted fall back to their default points.
                            float[] itemCropPoints = cropPoints.get(item);
                            try {
                                CropResult result = cropItem(activity.getApplicationContext(),
                                        namePrefix,
                                        item,
                                        itemCropPoints);
                                // Failed items are skipped, but progress is still published so the
                                // count reaches the end.
                                if (result != null)
                                    crops.add(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            long duration = System.currentTimeMillis() - start;
                            if (duration < targetMins)
                                SystemClock.sleep(targetMins - duration);
                            publishProgress(i, items.size());
                        }
                    }

                    SystemClock.sleep(200);

                    return crops.toArray(new CropResult[crops.size()]);
                }

                @Override
                protected void onPostExecute(CropResult[] crops) {
                    super.onPostExecute(crops);
                    CropActivity activity = (CropActivity) getActivity();
                    if (activity != null) {
                        activity.onCropped(crops);
                    }
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    CropActivity activity = (CropActivity) getActivity();
                    if (activity != null) {
                        activity.onItemCrop(values[0], values[1]);
                    }
                }
            };

            cropTask.execute();
        }
    }

    /**
     * Turns ImageService's callback into a blocking Future: the success and error callbacks both
     * store the container and release the latch, so get() returns a container either way and
     * callers check getBitmap() for failure.
     */
    private static class LoadImageFuture implements ImgListener, Future<ImgContainer> {

        private volatile ImgContainer result = null;
        private volatile boolean cancelled = false;
        private final CountDownLatch countDownLatch;

        public LoadImageFuture() {
            countDownLatch = new CountDownLatch(1);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            boolean attempted = false;
            if (!isDone()) {
                // Counting down releases any thread blocked in get(), which then receives whatever
                // result is set, null if no callback came.
                countDownLatch.countDown();
                cancelled = true;
                attempted = !isDone();
            }
            return attempted;
        }

        @Override
        public ImgContainer get() throws InterruptedException, ExecutionException {
            countDownLatch.await();
            return result;
        }

        @Override
        public ImgContainer get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            countDownLatch.await(timeout, unit);
            return result;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isDone() {
            return countDownLatch.getCount() == 0;
        }

        @Override
        public void onResponse(ImgContainer response, boolean isInstant, boolean isImmediate) {
            this.result = response;
            countDownLatch.countDown();
        }

        @Override
        public void onErrorResponse(ImgContainer error, Throwable exception, boolean isCached) {
            this.result = error;
            countDownLatch.countDown();
        }

    }

    /**
     * An item's id is the hash of its URI; selected holds the id of the highlighted item and
     * deactivated the ids excluded from cropping.
     */
    private class CropableItemsAdapter extends RecyclerView.Adapter<DefaultHolder> implements View.OnClickListener, View.OnLongClickListener {

        private Context context;
        private CropableFileSet set;
        private long selected;
        private Set<Long> deactivated = new HashSet<>();

        public CropableItemsAdapter(Context context, CropableFileSet set) {
            this.context = context;
            this.set = set;
            if (getItemCount() > 0)
                this.selected = getItemId(0);
        }

        @Override
        public DefaultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CropableImageView view = (CropableImageView) LayoutInflater.from(context)
                    .inflate(R.layout.listitem_cropable_image, parent, false);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            return new DefaultHolder(view);
        }

        @Override
        public void onBindViewHolder(final DefaultHolder holder, int position) {
            // Selection and activation are recomputed on every bind from these fields, so
            // notifyDataSetChanged refreshes every row's state.
            boolean activated = !deactivated.contains(getItemId(position));
            boolean selected = getItemId(position) == this.selected;
            holder.setItem(set.get(position), activated, selected);
        }

        private long getItemId(CropableFileSet.Item item) {
            return item.getUri().hashCode();
        }

        @Override
        public long getItemId(int position) {
            return getItemId(set.get(position));
        }

        @Override
        public int getItemCount() {
            return set.size();
        }

        private boolean isActivated(CropableFileSet.Item item) {
            if (deactivated.contains(getItemId(item))) {
                return false;
            }
            return true;
        }

        @Override
        public void onClick(View v) {
            notifyDataSetChanged();
            // The tag is set in DefaultHolder.setItem.
            CropableFileSet.Item item = (CropableFileSet.Item) v.getTag();
            selected = getItemId(item);
            setCroppableItem(item);
        }

        /**
         * A long press toggles whether the item is cropped; it does not change which item is
         * shown.
         */
        @Override
        public boolean onLongClick(View v) {
            CropableFileSet.Item item = (CropableFileSet.Item) v.getTag();
            long id = getItemId(item);
            if (!deactivated.contains(id)) {
                deactivated.add(id);
            } else {
                deactivated.remove(id);
            }
            notifyDataSetChanged();
            return true;
        }
    }

    private static class DefaultHolder extends RecyclerView.ViewHolder {

        CropableImageView cropableImageView;
        CropableFileSet.Item item;

        DefaultHolder(CropableImageView v) {
            super(v);
            cropableImageView = (CropableImageView) v;
        }

        /**
         * Tagging the view with the item lets the adapter's click handlers find it from the view
         * alone.
         */
        public void setItem(CropableFileSet.Item item, boolean activated, boolean selected) {
            this.item = item;
            cropableImageView.setCroppable(item);
            cropableImageView.setSelected(selected);
            cropableImageView.setActivated(activated);
            cropableImageView.setTag(item);
        }

    }
}
