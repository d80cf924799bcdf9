/*
 * Shows a pinch-and-pan image with editable hotspot boxes drawn on top. The user can move a box,
 * resize it from its corners or edge midpoints, or tap empty image space to ask for a new box.
 * Each HotSpot is wrapped in a HotspotDrawData that keeps its rectangle in image coordinates and
 * its corners, midpoints and outline path in screen coordinates. onTouchEvent turns a touch-down
 * into a DragEvent through getHotspotDragEventAt, passes moves to HotspotDrawData.onDrag, and on
 * release writes the bounds back to the HotSpot and notifies the editor. The selected box shows
 * anchor dots, and the settled box also gets the button layer, which hides during drags and pans.
 * setButtonLayer and setEditor must be called before the user touches a hotspot, since setSettled
 * and the fire methods call them directly.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dorvoto.R;
import com.dorvoto.app.activities.HotspotEditorFragment;
import com.dorvoto.db.entities.HotSpot;

import java.util.ArrayList;
import java.util.List;

public class HotspotDragView extends PinchBitmapView {

    /**
     * Hit radius for grab points, in screen pixels; isTouchPoint compares screen-space distances
     * against it, so the grab area keeps the same on-screen size at any zoom.
     */
    private final float touchRadius;
    /**
     * Finger travel, in screen pixels, beyond which a touch on empty space no longer counts as a
     * tap.
     */
    private final float touchSlop;
    private final float strokeWidth;
    private final float anchorRadius;
    /**
     * Time of a touch-down on empty space, or -1 once the gesture can no longer be a tap; -1 makes
     * the elapsed time in the ACTION_UP check far larger than 400 ms.
     */
    private long tapDown;
    private float downX;
    private float downY;
    /**
     * The drag in progress, from touch-down on a box until release, cancel or a second finger, and
     * null otherwise; updateOrCreateDrawData checks it so a refresh does not overwrite the box
     * under the finger.
     */
    private DragEvent dragEvent;
    /**
     * Box whose anchor dots are drawn in onDraw.
     */
    private HotspotDrawData selected;
    /**
     * Box the button layer is currently positioned over; it is kept apart from selected so the
     * buttons can hide during a drag while the anchors stay visible.
     */
    private HotspotDrawData settled;
    /**
     * Boxes in drawing order: later entries are drawn over earlier ones and are hit-tested first.
     */
    private List<HotspotDrawData> drawDatas = new ArrayList<>();
    /**
     * Shared by all drawing in onDraw; its color and style are set again for each box before use.
     */
    private Paint paint = new Paint();
    private ColorMap colorMap;
    private HotspotButtonLayer buttonLayer;
    private HotspotEditorFragment parent;

    public HotspotDragView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setRotationEnabled(false);

        Resources r = getResources();
        colorMap = new ColorMap(context);
        touchRadius = r.getDimension(R.dimen.hotspot_editor_anchor_touchradius);
        touchSlop = r.getDimension(R.dimen.hotspot_editor_anchor_touchslop);
        strokeWidth = r.getDimension(R.dimen.hotspot_editor_stroke_width);
        anchorRadius = r.getDimension(R.dimen.hotspot_editor_anchor_radius);
    }

    /**
     * Locate an existing (and do NOT create one) HotspotDrawData object that
     * tracks the status of given HotSpot object.
     *
     * @return HotspotDrawData instance, or null if we are not currently
     * tracking such one
     */
    private HotspotDrawData findDrawData(HotSpot hotspot) {
        // Matches by uuid rather than by identity, so a fresh HotSpot instance for the same record
        // finds the existing box.
        for (HotspotDrawData data : drawDatas) {
            if (data.hotspot.uuid.equals(hotspot.uuid)) {
                return data;
            }
        }

        return null;
    }

    /**
     * Trigger this when a hotspot's bounds has been updated.
     */
    private void fireHotspotBoundsChange(HotspotDrawData drawData) {
        // rect is in image coordinates; the float edges are truncated to whole pixels, so 10.9
        // becomes 10.
        HotSpot hotspot = drawData.hotspot;
        RectF rect = drawData.rect;
        hotspot.x = (int) rect.left;
        hotspot.y = (int) rect.top;
        hotspot.x2 = (int) rect.right;
        hotspot.y2 = (int) rect.bottom;

        parent.onUpdateHotspotBounds(parent, hotspot);
    }

    /**
     * Tap event occurred in the image.
     */
    private void fireTapEvent(int x, int y) {
        parent.onCreateHotspotAt(x, y);
    }

    /**
     * Find a drag event for a given touch point.
     */
    private DragEvent getHotspotDragEventAt(float x, float y) {
        // Walks from the last box to the first, so where boxes overlap the one drawn on top wins.
        for (int i = drawDatas.size() - 1; i >= 0; i--) {
            DragEvent event = drawDatas.get(i).getDragEvent(x, y);
            if (event != null) {
                return event;
            }
        }

        return null;
    }

    /**
     * Set current selected hotspot.
     */
    private void setSelected(HotspotDrawData drawData) {
        if (drawData != selected) {
            selected = drawData;
        }
    }

    /**
     * Set current settled hotspot.
     */
    private void setSettled(HotspotDrawData drawData) {
        // Hide anchor buttons
        if (drawData != settled) {
            // Any change of settled box hides the buttons first, so moving from one box to another
            // never leaves buttons at the old position.
            buttonLayer.onHideHotSpotButtons();

            settled = drawData;

            // Change the buttons' position
            if (settled != null) {
                // Max is seeded with the most negative float because corners are screen
                // coordinates and may be negative when the box is scrolled partly off-screen.
                float x1 = Float.MAX_VALUE;
                float x2 = -Float.MAX_VALUE;
                float y1 = Float.MAX_VALUE;
                float y2 = -Float.MAX_VALUE;
                // corners holds four screen-space x,y pairs, and their bounding box becomes the
                // area the buttons are placed around.
                for (int i = 0; i < settled.corners.length; i += 2) {
                    x1 = Math.min(settled.corners[i + 0], x1);
                    x2 = Math.max(settled.corners[i + 0], x2);
                    y1 = Math.min(settled.corners[i + 1], y1);
                    y2 = Math.max(settled.corners[i + 1], y2);
                }
                Rect bounds = new Rect((int) x1, (int) y1, (int) x2, (int) y2);
                // A box that does not support editing is still settled but gets no buttons.
                if (drawData.hotspot.isEditingSupported()) {
                    buttonLayer.onShowHotSpotButtons(drawData.hotspot, bounds);
                }
            }
        }
    }

    /**
     * Update the drawable representation of a given positional element or create
     * one for it.
     */
    private HotspotDrawData updateOrCreateDrawData(HotSpot hotspot) {
        // Reusing the existing object keeps the selected, settled and dragEvent references valid
        // across a refresh.
        HotspotDrawData drawData = findDrawData(hotspot);
        if (drawData == null) {
            drawData = new HotspotDrawData();
        }

        // Do NOT reset draw data that is currently being dragged.
        if (dragEvent == null || dragEvent.drawData != drawData) {
            // init copies the hotspot's stored bounds into rect, and update re-projects it.
            // Skipping both for the dragged box keeps an incoming refresh from snapping that box
            // back to its old position mid-drag.
            drawData.init(hotspot);
            drawData.update();
        }

        return drawData;
    }

    /**
     * Remove all hotspots that are currently bound to this view.
     */
    public void clearHotspots() {
        // Drops the selection and the settled box together with the list, so neither refers to a
        // removed box.
        selected = null;
        settled = null;
        drawDatas.clear();

        invalidate();
    }

    @Override
    public Matrix getImageMatrix() {
        return super.getImageMatrix();
    }

    /**
     * Obtain the currently selected hotspot entry.
     */
    public HotSpot getSelectedHotSpot() {
        // Null when nothing is selected.
        return selected != null ? selected.hotspot : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Update the bounds of all hotspot boxes first
        for (HotspotDrawData drawData : drawDatas) {
            // Re-projects every box on each frame, because the image matrix changes while zooming
            // or panning and the screen-space corners would otherwise be stale.
            drawData.update();
        }

        // Draw all solid lines and fillings
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (HotspotDrawData drawData : drawDatas) {
            // Each box is filled and then stroked along the same path; ColorMap picks both colors
            // from the hotspot's editability and link state.
            paint.setColor(colorMap.getBackgroundColor(drawData.hotspot));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(drawData.path, paint);

            paint.setColor(colorMap.getBorderColor(drawData.hotspot));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(drawData.path, paint);

            // Draw anchor points
            paint.setStyle(Paint.Style.FILL);
            // Anchor dots use the border color set just above; anti-aliasing stays on for later
            // drawing because the paint is shared.
            paint.setAntiAlias(true);
            // Only the selected box gets its eight anchor dots, four corners and four edge
            // midpoints, matching the grab points that getDragEvent tests.
            if (drawData == selected) {
                for (int i = 0; i < drawData.corners.length; i += 2) {
                    canvas.drawCircle(drawData.corners[i + 0], drawData.corners[i + 1], anchorRadius, paint);
                }
                for (int i = 0; i < drawData.midPoints.length; i += 2) {
                    canvas.drawCircle(drawData.midPoints[i + 0], drawData.midPoints[i + 1], anchorRadius, paint);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState, with the parent view's state nested
        // under "super".
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));

        // Restore selected
        if (bundle.containsKey("selected-id")) {
            // Goes through setSelected(String), which finds the box only if drawDatas is already
            // filled; otherwise it clears both the selection and the settled box.
            setSelected(bundle.getString("selected-id"));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());

        // Save selected
        if (selected != null) {
            // Only the uuid is saved; the boxes themselves are not part of the saved state.
            bundle.putString("selected-id", selected.hotspot.uuid);
        }
        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        // getActionMasked strips the pointer index, so a second finger arrives as
        // ACTION_POINTER_DOWN.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            // A touch-down on a box starts a box drag and is not passed to the parent view; a
            // touch-down anywhere else starts a possible tap and is handed to the parent for
            // panning and zooming.
            dragEvent = getHotspotDragEventAt(event.getX(), event.getY());

            if (dragEvent != null) {
                // Hide the anchor buttons while we are operating on this hotspot
                setSettled(null);
                invalidate();

                // A touch that starts on a box can never become a create tap.
                tapDown = -1;
                setSelected(dragEvent.drawData);
                // Enabled for the whole box drag; on release or cancel it is set to isZoomedIn()
                // && isDragWhenZoomOnly().
                setInnerDraggingEnabled(true);
            } else {
                setSelected((HotspotDrawData) null);
                // Starts the tap clock; ACTION_UP counts a tap if it comes within 400 ms and the
                // finger has stayed within touchSlop.
                tapDown = System.currentTimeMillis();
                handled = super.onTouchEvent(event);
            }
        } else {
            // A second finger drops the current selection
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // The selection is cleared before the drag switch below, so a drag ended by this
                // finger calls setSettled(selected) with null and the buttons stay hidden.
                setSettled(null);
                setSelected((HotspotDrawData) null);
            }

            if (dragEvent != null) {
                switch (action) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setInnerDraggingEnabled(isZoomedIn() && isDragWhenZoomOnly());
                        // fall through
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Reached on release, cancel or a second finger: commits the box's current
                        // bounds and ends the drag, so later events of the same gesture go to the
                        // parent view.
                        fireHotspotBoundsChange(dragEvent.drawData);
                        // After a one-finger release this shows the buttons again over the dragged
                        // box, which is now settled.
                        setSettled(selected);
                        dragEvent = null;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates go in; onDrag maps them to image space itself.
                        dragEvent.drawData.onDrag(dragEvent, event.getX(), event.getY());
                        // Hide button overlay
                        setSettled(null);
                        break;
                    default:
                        break;
                }
                // Redraws after every event of a drag so the box follows the finger.
                invalidate();
            } else {
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        // Check if this was a quick tap
                        if (System.currentTimeMillis() - tapDown < 400) {
                            // Example: touch-down at 1000 ms and release at 1300 ms gives 300,
                            // which is a tap; a move past touchSlop has already set tapDown to -1,
                            // which makes the difference about the current time, so it is never a
                            // tap.
                            float[] pts = new float[]{event.getX(), event.getY()};
                            mapScreenPointsToImage(pts);

                            // Taps that map outside the image are ignored; the accepted range is
                            // [0, full width) by [0, full height) in image pixels.
                            if (pts[0] >= 0 && pts[1] >= 0 && pts[0] < getFullWidth() && pts[1] < getFullHeight()) {
                                fireTapEvent((int) pts[0], (int) pts[1]);
                            }
                            // A tap returns without calling setSettled, so the button layer stays
                            // as it was.
                            break;
                        }
                        // selected was cleared at touch-down, so this settles nothing and hides
                        // any buttons still shown.
                        dragEvent = null;
                        setSettled(selected);
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        // Hide button overlay
                        setSettled(null);

                        // We've moved too much while touching the area...this
                        // shuts down the creation of new hotspot box
                        float dx = downX - event.getX();
                        float dy = downY - event.getY();
                        // Example: with a touchSlop of 16, a move of (12, 12) is about 17 pixels,
                        // so tapDown becomes -1.
                        if ((float) Math.sqrt(dx * dx + dy * dy) > touchSlop) {
                            tapDown = -1;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                        dragEvent = null;
                        setSettled(selected);
                        break;
                    default:
                        // Other actions, such as a second finger lifting, settle the current
                        // selection.
                        setSettled(selected);
                        break;
                }
                // Every event of a gesture without a box drag goes to the parent view after the
                // tap check.
                handled = super.onTouchEvent(event);
            }
        }

        return handled;
    }

    public void resetZoom() {
        // The buttons are hidden because their screen position stops matching the box once the
        // zoom resets.
        setSettled(null);
        super.animateReset();
    }

    public void setButtonLayer(HotspotButtonLayer buttonLayer) {
        this.buttonLayer = buttonLayer;
    }

    public void setEditor(HotspotEditorFragment editor) {
        parent = editor;
    }

    /**
     * Set the currently selected/settling hotspot by its ID.
     */
    public void setSelected(String hotspotId) {
        // An unknown or null id matches no box and falls through to clear both the selection and
        // the settled box.
        for (HotspotDrawData data : drawDatas) {
            if (data.hotspot.uuid.equals(hotspotId)) {
                // A found box becomes both selected and settled, so its anchors and its buttons
                // appear together.
                setSelected(data);
                setSettled(data);
                return;
            }
        }
        setSelected((HotspotDrawData) null);
        setSettled(null);
    }

    /**
     * Update a single hotspot drawable bound to this hotspot view.
     */
    public void updateHotspot(HotSpot hotspot) {
        // Only rewrites rect from the hotspot; corners and path are refreshed in the next onDraw,
        // and a hotspot that is not yet tracked is ignored.
        HotspotDrawData drawData = findDrawData(hotspot);
        if (drawData != null) {
            drawData.init(hotspot);
            invalidate();
        }
    }

    /**
     * Update all hotspots that are currently located within this hotspot view.
     */
    public void updateHotspots(List<HotSpot> hotspots) {
        // The list is rebuilt in the order given, which sets the drawing and hit-test order; boxes
        // whose hotspots are missing from the input are dropped.
        List<HotspotDrawData> newDrawList = new ArrayList<>();

        if (hotspots != null && hotspots.size() > 0) {
            for (HotSpot hotspot : hotspots) {
                // Skip special hotspots
                if (!hotspot.isHeaderOrFooter()) {
                    HotspotDrawData drawData = updateOrCreateDrawData(hotspot);
                    newDrawList.add(drawData);
                }
            }
        }

        drawDatas.clear();
        drawDatas.addAll(newDrawList);

        // Clear settled hotspot if it is no longer available
        if (settled != null && findDrawData(settled.hotspot) == null) {
            // findDrawData now searches the new list, so this clears a settled box whose hotspot
            // was removed.
            setSettled(null);
        }

        // Clear selected hotspot if it is no longer available
        if (selected != null && findDrawData(selected.hotspot) == null) {
            // A null id matches no box, so this clears both the selection and the settled box.
            setSelected((String) null);
        }

        invalidate();
    }

    /**
     * Picks fill and border colors for each hotspot. An uneditable hotspot takes precedence over
     * everything; editable ones are colored by whether they are linked and, when linked, whether
     * they are a clone.
     */
    private class ColorMap {

        private int hotspotBgLinkedNormal;
        private int hotspotBgLinkedDuplicate;
        private int hotspotBgUneditable;
        private int hotspotBgUnlinked;
        private int hotspotBorderLinkedNormal;
        private int hotspotBorderLinkedDuplicate;
        private int hotspotBorderUneditable;
        private int hotspotBorderUnlinked;

        public ColorMap(Context context) {
            hotspotBgLinkedNormal = ContextCompat.getColor(context, R.color.hotspot_bg_editable);
            hotspotBgLinkedDuplicate = ContextCompat.getColor(context, R.color.hotspot_bg_linked_duplicated);
            hotspotBgUnlinked = ContextCompat.getColor(context, R.color.hotspot_bg_unlinked);
            hotspotBgUneditable = ContextCompat.getColor(context, R.color.hotspot_bg_uneditable);
            hotspotBorderLinkedNormal = ContextCompat.getColor(context, R.color.hotspot_border_editable);
            hotspotBorderLinkedDuplicate = ContextCompat.getColor(context, R.color.hotspot_border_linked_duplicated);
            hotspotBorderUnlinked = ContextCompat.getColor(context, R.color.hotspot_border_unlinked);
            hotspotBorderUneditable = ContextCompat.getColor(context, R.color.hotspot_border_uneditable);
        }

        public int getBackgroundColor(HotSpot hotspot) {
            boolean hotspotLinked = hotspot.isHotspotLinked();
            return !hotspot.isEditingSupported() ? hotspotBgUneditable :
                    hotspotLinked ? hotspot.isClone() ? hotspotBgLinkedDuplicate : hotspotBgLinkedNormal : hotspotBgUnlinked;
        }

        public int getBorderColor(HotSpot hotspot) {
            boolean hotspotLinked = hotspot.isHotspotLinked();
            return !hotspot.isEditingSupported() ? hotspotBorderUneditable :
                    hotspotLinked ? hotspot.isClone() ? hotspotBorderLinkedDuplicate : hotspotBorderLinkedNormal : hotspotBorderUnlinked;
        }
    }

    /**
     * Describes one drag from touch-down to release: either moving the whole box by a fixed grab
     * offset, or resizing it around fixed anchor points.
     */
    public static class DragEvent {
        private static int TRANSLATE_BOX_DRAG = 1;
        private static int EXPAND_BOX_DRAG = 2;
        /**
         * Grab point relative to the box's top-left corner, in image coordinates, kept so the box
         * does not jump to put its corner under the finger.
         */
        private float translateOffsetX;
        private float translateOffsetY;
        /**
         * Points that stay fixed during a resize, as flat x,y pairs in image coordinates: one
         * opposite corner for a corner grab, or the two ends of the opposite edge for a midpoint
         * grab.
         */
        private float[] expandAnchors;
        /**
         * The box this drag acts on; getDragEvent sets it right after creating the event.
         */
        private HotspotDrawData drawData;
        private int type;

        public static DragEvent newExpandDrag(float... anchors) {
            DragEvent event = new DragEvent();
            event.type = EXPAND_BOX_DRAG;
            event.expandAnchors = anchors;

            return event;
        }

        public static DragEvent newTranslateDrag(float offsetX, float offsetY) {
            DragEvent event = new DragEvent();
            event.translateOffsetX = offsetX;
            event.translateOffsetY = offsetY;
            event.type = TRANSLATE_BOX_DRAG;

            return event;
        }

        public int getType() {
            return type;
        }

        public void setDrawData(HotspotDrawData drawData) {
            this.drawData = drawData;
        }
    }

    /**
     * Represents the drawable created from a HotSpot object.
     */
    private class HotspotDrawData {
        /**
         * corners and midPoints are screen-space x,y pairs filled by update. corners run top-left,
         * top-right, bottom-right, bottom-left; midPoints run top, right, bottom, left.
         */
        private float[] corners = new float[8];
        private float[] midPoints = new float[8];
        private Path path = new Path();
        /**
         * Box bounds in image coordinates, the same space the HotSpot stores.
         */
        private RectF rect = new RectF();

        private HotSpot hotspot;

        /**
         * Clamp val into the range [min, max].
         */
        private int clamp(int val, int min, int max) {
            // If max is below min, max wins; for example, clamp(5, 0, -20) returns -20.
            val = Math.max(val, min);
            val = Math.min(val, max);

            return val;
        }

        /**
         * Only sets rect; update must run before corners and path match it.
         */
        private void init(HotSpot hotspot) {
            this.hotspot = hotspot;
            rect.set(hotspot.x, hotspot.y, hotspot.x2, hotspot.y2);
        }

        public DragEvent getDragEvent(float x, float y) {
            float[] pt = new float[]{x, y};
            // Maps the touch into image space to compare it with rect; isTouchPoint maps both
            // points back to screen space for the distance test.
            mapScreenPointsToImage(pt);
            x = pt[0];
            y = pt[1];

            DragEvent event = null;
            // Corners are tested before midpoints, and both before the interior, so on a small box
            // where grab circles overlap, a corner wins.
            if (isTouchPoint(rect.left, rect.top, x, y)) {
                // Top left
                event = DragEvent.newExpandDrag(rect.right, rect.bottom);
            } else if (isTouchPoint(rect.right, rect.top, x, y)) {
                // Top right
                event = DragEvent.newExpandDrag(rect.left, rect.bottom);
            } else if (isTouchPoint(rect.left, rect.bottom, x, y)) {
                // Bottom left
                event = DragEvent.newExpandDrag(rect.right, rect.top);
            } else if (isTouchPoint(rect.right, rect.bottom, x, y)) {
                // Bottom right
                event = DragEvent.newExpandDrag(rect.left, rect.top);
            } else if (isTouchPoint(rect.centerX(), rect.top, x, y)) {
                // Top middle
                event = DragEvent.newExpandDrag(rect.left, rect.bottom, rect.right, rect.bottom);
            } else if (isTouchPoint(rect.centerX(), rect.bottom, x, y)) {
                // Bottom middle
                event = DragEvent.newExpandDrag(rect.left, rect.top, rect.right, rect.top);
            } else if (isTouchPoint(rect.left, rect.centerY(), x, y)) {
                // Left middle
                event = DragEvent.newExpandDrag(rect.right, rect.top, rect.right, rect.bottom);
            } else if (isTouchPoint(rect.right, rect.centerY(), x, y)) {
                // Right middle
                event = DragEvent.newExpandDrag(rect.left, rect.top, rect.left, rect.bottom);
            } else if (rect.contains(x, y)) {
                // Move whole box
                event = DragEvent.newTranslateDrag(x - rect.left, y - rect.top);
            }

            if (event != null) {
                event.setDrawData(this);
            }
            // Null when the touch misses every grab point and the interior.
            return event;
        }

        /**
         * Both points are projected to the screen, so touchRadius is compared with a screen-space
         * distance.
         */
        public boolean isTouchPoint(float px, float py, float ex, float ey) {
            float[] pts = new float[]{px, py, ex, ey};
            mapImagePointsToScreen(pts);
            float dx = pts[0] - pts[2];
            float dy = pts[1] - pts[3];
            float distance = (float) Math.sqrt(dx * dx + dy * dy);

            return distance < touchRadius;
        }

        public void onDrag(DragEvent event, float x, float y) {
            float[] pt = new float[]{x, y};
            mapScreenPointsToImage(pt);
            x = pt[0];
            y = pt[1];

            if (event.type == DragEvent.TRANSLATE_BOX_DRAG) {
                // Example: with an image width of 1000, a box width of 200 and a grab offset of
                // 30, a finger at x 950 gives 920, which is clamped to 800 so the box stays inside
                // the image.
                int leftX = clamp((int) (x - event.translateOffsetX), 0, (int) (getFullWidth() - rect.width()));
                int leftY = clamp((int) (y - event.translateOffsetY), 0, (int) (getFullHeight() - rect.height()));

                // offsetTo keeps the size and moves only the top-left corner.
                rect.offsetTo(leftX, leftY);
            } else if (event.type == DragEvent.EXPAND_BOX_DRAG) {
                // The new box is the bounding box of the finger and the anchors. Example: grabbing
                // the top-left of (10, 20, 110, 220) gives the anchor (110, 220). A finger at (50,
                // 60) yields (50, 60, 110, 220), and a finger at (150, 60) yields (110, 60, 150,
                // 220), so crossing the anchor flips the box instead of giving it a negative
                // width.
                float minX = x;
                float maxX = x;
                float minY = y;
                float maxY = y;

                float[] anchors = event.expandAnchors;
                for (int i = 0; i < anchors.length; i += 2) {
                    minX = Math.min(minX, anchors[i + 0]);
                    minY = Math.min(minY, anchors[i + 1]);
                    maxX = Math.max(maxX, anchors[i + 0]);
                    maxY = Math.max(maxY, anchors[i + 1]);
                }
                // Each edge is clamped to the image, so at an image border the box can shrink to
                // zero width but cannot leave the image.
                rect.set(clamp((int) minX, 0, getFullWidth()), clamp((int) minY, 0, getFullHeight()), clamp((int) maxX, 0, getFullWidth()), clamp((int) maxY, 0, getFullHeight()));
            }

            // Re-projects at once so the drawn path follows the finger before the next onDraw.
            update();
        }

        /**
         * Update the drawable data according to the specified transformation
         * matrix
         */
        public void update() {
            // Writes the points in image space, then projects both arrays in place to screen
            // space.
            corners[0] = rect.left;
            corners[1] = rect.top;
            corners[2] = rect.right;
            corners[3] = rect.top;
            corners[4] = rect.right;
            corners[5] = rect.bottom;
            corners[6] = rect.left;
            corners[7] = rect.bottom;
            midPoints[0] = rect.centerX();
            midPoints[1] = rect.top;
            midPoints[2] = rect.right;
            midPoints[3] = rect.centerY();
            midPoints[4] = rect.centerX();
            midPoints[5] = rect.bottom;
            midPoints[6] = rect.left;
            midPoints[7] = rect.centerY();

            // Project to view coordinate
            mapImagePointsToScreen(corners);
            mapImagePointsToScreen(midPoints);

            // The path is rebuilt in corner order, giving a closed outline that follows the
            // current zoom and pan.
            path.reset();
            path.moveTo(corners[0], corners[1]);
            path.lineTo(corners[2], corners[3]);
            path.lineTo(corners[4], corners[5]);
            path.lineTo(corners[6], corners[7]);
            path.close();
        }
    }
}
