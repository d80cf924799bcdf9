/*
 * Displays a CanvasDocument with its selection controls, and turns touch input into element
 * selection, control drags and canvas pan/zoom. Each touch down builds a TouchPoints snapshot and
 * offers it to three MoveAction strategies in fixed order: controls, child activation, then
 * pan/zoom. The first strategy that accepts receives the following moves until it declines or the
 * finger lifts, and the lift also decides single and double taps. Painting goes through doPaint,
 * which merges element, control and group-outline dirty rectangles into one locked surface region,
 * renders the document into an offscreen buffer bitmap and draws that bitmap through the display's
 * panning matrix. The view matrix is shared by the display, the controls and the view-space
 * document corners, and is saved and restored with the instance state.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dorvoto.canvas.R;
import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.elements.DocumentListener;
import com.dorvoto.canvas.plexi.elements.Util;
import com.dorvoto.canvas.util.Bounds;
import com.dorvoto.canvas.util.CanvasConfig;
import com.dorvoto.canvas.util.DocumentUtil;
import com.dorvoto.canvas.util.Pool;

public class CanvasView extends DrawView
  implements DocumentListener, CanvasControls.CanvasControlsListener
{
  /**
   * Base for gesture strategies. handleActivate is asked on a touch down whether the strategy
   * takes the gesture. handleMove gets the down snapshot and the latest one, and returns false to
   * hand the gesture back for reselection. handleCancel ends the gesture. The tap-block flag lets
   * a strategy that turned the touch into a drag or zoom keep the lift from counting as a tap.
   */
  public abstract class MoveAction
  {
    /**
     * Set once the gesture has become a drag or zoom; onTouchEvent reads it on lift and clears it
     * afterwards, and activateTouchAction clears it when another strategy takes over.
     */
    private boolean blockNextTap;

    public void blockNextTap()
    {
      this.blockNextTap = true;
    }

    public void clearTapBlock()
    {
      this.blockNextTap = false;
    }

    abstract boolean handleActivate(TouchPoints points);

    abstract boolean handleCancel(TouchPoints points);

    abstract boolean handleMove(TouchPoints down, TouchPoints current);

    public boolean isBlockNextTap()
    {
      return this.blockNextTap;
    }
  }

  /**
   * Takes a single-finger touch that lands on an element outside the activated one, and activates
   * that element once the finger has moved past the activation slop.
   */
  public class MoveActionActivateChild extends CanvasView.MoveAction
  {
    public MoveActionActivateChild()
    {
      super();
    }

    public boolean handleActivate(TouchPoints points)
    {
      if (points.isMultiTouch())
        return false;
      // Touches inside the currently activated element are left to the other actions
      boolean insideActivated = (CanvasView.this.activated != null) && (CanvasView.this.activated.getOoMinimalRectStroked().contains(points.canvasX(), points.canvasY()));
      // Example: with element A activated, a touch on element B outside A's stroked bounds is
      // accepted; a touch inside A, or one that hits nothing, falls through to the zoom action.
      return (!insideActivated) && (points.getHit() != null);
    }

    public boolean handleCancel(TouchPoints points)
    {
      // Nothing to undo here; both callers ignore the returned value.
      return false;
    }

    public boolean handleMove(TouchPoints down, TouchPoints current)
    {
      CanvasElement hit = down.getHit();
      boolean keepHandling;
      // Below the slop the action keeps the gesture, so a lift can still count as a tap. Past it,
      // the element is activated, the long press is cancelled and false is returned, so
      // onTouchEvent chooses an action again for the current points.
      if (down.hasExceedTouchSlop(current, CanvasView.this.config.getSlopActivateElement()))
      {
        blockNextTap();
        CanvasView.this.killLongPressRunner();
        CanvasView.this.setActivated(hit);
        keepHandling = false;
      }
      else
      {
        keepHandling = true;
      }
      return keepHandling;
    }
  }

  /**
   * Drives the selection controls: accepts single-finger touches on an anchor or on the translate
   * area, and forwards moves to the controls in view coordinates.
   */
  private class MoveActionCanvasControls extends CanvasView.MoveAction
  {
    private CanvasControls controls;

    MoveActionCanvasControls(CanvasControls controls)
    {
      super();
      this.controls = controls;
    }

    public boolean handleActivate(TouchPoints points)
    {
      boolean hit = false;
      if (!points.isMultiTouch())
      {
        // An anchor hit blocks the tap at once, so lifting on a handle never counts as a tap; a
        // translate hit alone does not block it.
        if (this.controls.isAnchorHit(points.viewX(), points.viewY()))
        {
          blockNextTap();
          hit = true;
        }
        if (this.controls.isTranslateHit(points.viewX(), points.viewY()))
          hit = true;
      }
      // Called with false as well, so the controls also learn when a touch missed them.
      this.controls.setMovePending(hit);
      return hit;
    }

    public boolean handleCancel(TouchPoints points)
    {
      return this.controls.handleCancel(points.viewX(), points.viewY());
    }

    public boolean handleMove(TouchPoints down, TouchPoints current)
    {
      // While the controls are dragging and accept the move, nothing else happens. Otherwise the
      // down position is tried first as an anchor drag, then, once the move slop is exceeded, as a
      // translate drag from the current position. Either start cancels the pending long press.
      // Returning true keeps this action for the whole gesture.
      if ((!this.controls.isDragging()) || (!this.controls.handleMove(current.viewX(), current.viewY())))
      {
        if (this.controls.startAnchorHit(down.viewX(), down.viewY()))
        {
          CanvasView.this.killLongPressRunner();
          blockNextTap();
        }
        else if ((down.hasExceedTouchSlop(current, CanvasView.this.config.getSlopMoveElement())) && (this.controls.startTranslate(current.viewX(), current.viewY())))
        {
          CanvasView.this.killLongPressRunner();
        }
      }
      return true;
    }
  }

  /**
   * Pans and pinch-zooms by accumulating an incremental matrix in start and showing it as the
   * display's panning matrix. The cached buffer is transformed rather than re-rendered until
   * handleCancel commits the matrix when the gesture ends.
   */
  private class MoveActionZoomCanvas extends CanvasView.MoveAction
  {
    /**
     * init marks that the last finger positions were seeded from the down snapshot; started marks
     * that panning or zooming has actually begun.
     */
    private boolean init = false;

    /**
     * Previous finger positions and whether two fingers were down; each move maps these onto the
     * current positions.
     */
    private boolean lastMulti = false;
    private float lastX0 = 0.0F;

    private float lastX1 = 0.0F;
    private float lastY0 = 0.0F;
    private float lastY1 = 0.0F;
    private TouchPoints pts = new TouchPoints();
    private boolean started;
    private Matrix start = new Matrix();

    private MoveActionZoomCanvas()
    {
      super();
    }

    public boolean handleActivate(TouchPoints points)
    {
      // Accepts any multi-touch, and single-finger touches that hit no element.
      return (points.isMultiTouch()) || (points.getHit() == null);
    }

    /**
     * Called on lift and when another action takes over. It hands the accumulated matrix to the
     * display, publishes the display matrix and resets for the next gesture; if the gesture never
     * started, start is still the identity.
     */
    public boolean handleCancel(TouchPoints points)
    {
      this.init = false;
      this.started = false;
      CanvasView.this.display.commitPanningMatrix(this.start);
      CanvasView.this.fireViewMatrixUpdate(CanvasView.this.display.getDisplayMatrix());
      this.start.reset();
      return true;
    }

    public boolean handleMove(TouchPoints down, TouchPoints current)
    {
      // A second finger starts zooming immediately; a single finger pans only when the touch began
      // off every element and has moved past the document slop.
      if ((current.isMultiTouch()) || ((down.getHit() == null) && (down.hasExceedTouchSlop(current, CanvasView.this.config.getSlopMoveDocument()))))
      {
        this.started = true;
        blockNextTap();
        CanvasView.this.killLongPressRunner();
      }
      if (this.started)
      {
        // Seeded from the down snapshot on the first started move, so the first step covers all
        // movement since touch down.
        if (!this.init)
        {
          this.init = true;
          this.start.reset();
          this.lastX0 = down.viewX(0);
          this.lastY0 = down.viewY(0);
          this.lastX1 = down.viewX(1);
          this.lastY1 = down.viewY(1);
          this.lastMulti = down.isMultiTouch();
        }
        // Switching between one and two fingers restarts the gesture from the current points
        if (this.lastMulti != current.isMultiTouch())
        {
          this.lastX0 = current.viewX(0);
          this.lastY0 = current.viewY(0);
          this.lastX1 = current.viewX(1);
          this.lastY1 = current.viewY(1);
          this.lastMulti = current.isMultiTouch();
        }
        // Incremental: each move multiplies in only the change since the previous move, then the
        // last positions advance to the current ones.
        mapMatrix(this.start, this.lastX0, this.lastY0, this.lastX1, this.lastY1, this.lastMulti, current);
        this.lastX0 = current.viewX(0);
        this.lastY0 = current.viewY(0);
        this.lastX1 = current.viewX(1);
        this.lastY1 = current.viewY(1);
        this.lastMulti = current.isMultiTouch();
        // Only the panning matrix and the controls are updated here; viewMatrix and the document
        // corners change when handleCancel publishes the result.
        CanvasView.this.display.setPanningMatrix(this.start);
        CanvasView.this.controls.onViewMatrixUpdate(CanvasView.this.display.getCurrentMatrix());
      }
      return true;
    }

    // Maps the previous finger pair onto the current one (translate to midpoint, scale by distance ratio)
    public void mapMatrix(Matrix matrix, float lastX0, float lastY0, float lastX1, float lastY1, boolean lastMulti, TouchPoints points)
    {
      // With one finger, a virtual second point one pixel right and below is used on both sides,
      // so both distances are sqrt(2), the scale is 1 and the mapping reduces to a translation.
      if (!lastMulti)
        lastX1 = 1.0F + lastX0;
      if (!lastMulti)
        lastY1 = 1.0F + lastY0;
      float x0 = points.viewX(0);
      float y0 = points.viewY(0);
      float x1;
      if (points.isMultiTouch())
        x1 = points.viewX(1);
      else
        x1 = 1.0F + x0;
      float y1;
      if (points.isMultiTouch())
        y1 = points.viewY(1);
      else
        y1 = 1.0F + y0;
      // Example: last fingers at (0,0) and (100,0), current at (10,0) and (210,0). The centers are
      // 50 and 110 and the distances 100 and 200, so the matrix moves (50,0) to the origin, scales
      // by 2 and moves it to (110,0).
      float lastCenterX = lastX0 + (lastX1 - lastX0) / 2.0F;
      float lastCenterY = lastY0 + (lastY1 - lastY0) / 2.0F;
      float centerX = x0 + (x1 - x0) / 2.0F;
      float centerY = y0 + (y1 - y0) / 2.0F;
      float lastDistance = (float)Math.hypot(lastX1 - lastX0, lastY1 - lastY0);
      float distance = (float)Math.hypot(x1 - x0, y1 - y0);
      matrix.postTranslate(-lastCenterX, -lastCenterY);
      matrix.postScale(distance / lastDistance, distance / lastDistance);
      matrix.postTranslate(centerX, centerY);
    }
  }

  /**
   * init must supply the listener before touches arrive, since activation and double taps call it
   * directly.
   */
  public static abstract interface CanvasListener
  {
    public abstract void onElementActivated(CanvasElement element);

    public abstract void onElementDoubleTap(CanvasElement element);
  }

  /**
   * Posted on each touch down and removed when a drag starts or the finger lifts. If it runs, it
   * activates the element that DocumentUtil.findClickedElement finds at the stored canvas point
   * within the activated container.
   */
  private class LongPressRunner
    implements Runnable
  {
    float x;
    float y;

    LongPressRunner(float x, float y)
    {
      this.x = x;
      this.y = y;
    }

    public void run()
    {
      if ((CanvasView.this.activated != null) && (CanvasView.this.activated.isContainer()))
      {
        CanvasElement element = DocumentUtil.findClickedElement(CanvasView.this.document, CanvasView.this.activated, this.x, this.y);
        if (element != null)
        {
          CanvasView.this.setActivated(element);
          // Feedback constant 0 is the platform's long-press haptic.
          CanvasView.this.performHapticFeedback(0);
        }
      }
    }
  }

  /**
   * Currently selected element; the controls are initialised from it, and touches inside its
   * stroked bounds are not taken by child activation.
   */
  private CanvasElement activated;
  /**
   * Offscreen bitmap sized to the view in onSizeChanged. The document is rendered here and then
   * drawn through the panning matrix, so panning reuses it without rendering again.
   */
  private Bitmap bufferBitmap;
  private Canvas bufferCanvas;
  private CanvasListener canvasListener;
  private CanvasConfig config;
  private CanvasControls controls;
  private int colorBackground;
  private CanvasDocument document;
  private CanvasDisplay display;
  /**
   * Read from the artboardPadding attributes, -1 when absent; only the first document fit uses
   * them.
   */
  private float documentPaddingBottom;
  private float documentPaddingLeft;
  private float documentPaddingRight;
  private float documentPaddingTop;
  /**
   * Document corners as left, top, right, bottom in document space, and the same corners mapped to
   * view space.
   */
  private float[] docBounds;
  private float[] docBoundsTransformed;
  private Handler handler;
  /**
   * Set after the first fit so later size changes keep the current zoom; saved with the instance
   * state.
   */
  private boolean hasCenteredDocument;
  private boolean showControls = true;
  private boolean showOffDocumentElements = true;
  private LongPressRunner longPressRunner;
  /**
   * Strategies in priority order; activateTouchAction takes the first that accepts.
   */
  private MoveAction[] moveActions;
  private Paint bitmapPaint;
  private Matrix viewMatrix;
  /**
   * Snapshot of the latest down, and a copy of the down that produced the last single tap, which
   * the next lift checks for a double tap.
   */
  private TouchPoints lastDown;
  private TouchPoints lastTap;
  /**
   * Reused for every event; copied into lastDown or lastTap when it must be kept.
   */
  private TouchPoints scratchPoints;
  private Path scratchPath;
  private MoveAction currentMoveAction;
  /**
   * Group outline rectangle in view space from the previous paint, or null, so the area of the old
   * outline is repainted as well.
   */
  private RectF lastGroupBounds;

  /**
   * Creates the display with the identity view matrix, the controls with this view as their
   * listener, and the three gesture actions, then reads the paddings. The buffer is created only
   * in onSizeChanged, and no document is shown before init.
   */
  public CanvasView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
    this.handler = new Handler(Looper.getMainLooper());
    this.docBounds = new float[4];
    this.docBoundsTransformed = new float[4];
    this.bitmapPaint = new Paint();
    this.lastDown = null;
    this.scratchPoints = new TouchPoints();
    this.scratchPath = new Path();
    this.viewMatrix = new Matrix();
    this.currentMoveAction = null;
    this.lastGroupBounds = null;
    this.config = new CanvasConfig(context);
    this.display = new CanvasDisplay();
    this.display.init(this.viewMatrix);
    this.bitmapPaint.setDither(false);
    this.colorBackground = ContextCompat.getColor(context, R.color.document_bg_color);
    this.controls = new CanvasControls(getContext(), this.config);
    this.controls.setCanvasControlsListener(this);
    this.moveActions = new MoveAction[3];
    this.moveActions[0] = new MoveActionCanvasControls(this.controls);
    this.moveActions[1] = new MoveActionActivateChild();
    this.moveActions[2] = new MoveActionZoomCanvas();
    TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.CanvasView, 0, 0);
    this.documentPaddingTop = attributes.getDimension(R.styleable.CanvasView_artboardPaddingTop, -1.0F);
    this.documentPaddingBottom = attributes.getDimension(R.styleable.CanvasView_artboardPaddingBottom, -1.0F);
    this.documentPaddingLeft = attributes.getDimension(R.styleable.CanvasView_artboardPaddingLeft, -1.0F);
    this.documentPaddingRight = attributes.getDimension(R.styleable.CanvasView_artboardPaddingRight, -1.0F);
    attributes.recycle();
  }

  // Picks the first action that accepts the touch and cancels the previous one if it changed
  private MoveAction activateTouchAction(TouchPoints points)
  {
    MoveAction[] actions = this.moveActions;
    MoveAction action = null;
    for (int i = 0; i < actions.length; i++)
    {
      if (actions[i].handleActivate(points))
      {
        action = actions[i];
        break;
      }
    }
    // The old action is cancelled only when a different one wins, including when none accepts.
    // Example: a second finger landing during a one-finger control drag is refused by the controls
    // and child activation, so the zoom action takes over and the controls' drag is cancelled.
    if ((action != this.currentMoveAction) && (this.currentMoveAction != null))
    {
      this.currentMoveAction.handleCancel(points);
      this.currentMoveAction.clearTapBlock();
    }
    return action;
  }

  /**
   * Starts from the controls' own dirty rectangle. It adds the view-space outline of the activated
   * element's first non-ghost parent and the previous outline, so both the new and the old outline
   * areas are redrawn. When there is no such group, the remembered rectangle is cleared.
   */
  private final RectF calculateControlDirtyRect(RectF rect)
  {
    rect.set(this.controls.getDirtyRect());
    CanvasElement group;
    if (this.activated == null)
      group = null;
    else
      group = DocumentUtil.firstNonGhostParent(this.activated);
    if ((group != null) && (group != this.document))
    {
      Bounds bounds = group.getOoMinimalRectStroked();
      RectF groupRect = new RectF();
      groupRect.set(bounds.left(), bounds.top(), bounds.right(), bounds.bottom());
      this.display.getCurrentMatrix().mapRect(groupRect);
      // A negative inset grows the mapped box by 2 pixels on each side to cover the outline
      // stroke.
      groupRect.inset(-2.0F, -2.0F);
      rect.union(groupRect);
      if (this.lastGroupBounds != null)
      {
        rect.union(this.lastGroupBounds);
      }
      // The rectangle kept here is already in view space, where the outline was drawn this time,
      // and the next call uses it as it is.
      this.lastGroupBounds = groupRect;
    }
    else
    {
      this.lastGroupBounds = null;
    }
    return rect;
  }

  /**
   * Walks the element tree depth-first and joins every non-empty element dirty rectangle into
   * rect, in document coordinates; doPaint maps the result to view space. Example: dirty
   * rectangles (10,10,20,20) and (15,5,30,18) give (10,5,30,20). A zero-sized rect is replaced
   * rather than joined.
   */
  private final RectF calculateElementDirtyRect(CanvasElement element, RectF rect)
  {
    RectF dirtyRect = element.getDirtyRect();
    if ((dirtyRect.width() > 0.0F) && (dirtyRect.height() > 0.0F))
    {
      if ((rect.width() != 0.0F) && (rect.height() != 0.0F))
        rect.union(dirtyRect);
      else
        rect.set(dirtyRect);
    }
    int childCount = element.getChildCount();
    for (int i = 0; i < childCount; i++)
      calculateElementDirtyRect(element.getChild(i), rect);
    return rect;
  }

  /**
   * Connects the four corner points written by Bounds.points into a closed path in document space,
   * then maps the path with matrix into view space. The points array is borrowed from Pool and
   * returned after drawing.
   */
  private void drawBounds(Canvas canvas, Bounds bounds, Paint paint, Matrix matrix)
  {
    float[] points = Pool.floatArray8();
    bounds.points(points);
    this.scratchPath.rewind();
    this.scratchPath.moveTo(points[0], points[1]);
    this.scratchPath.lineTo(points[2], points[3]);
    this.scratchPath.lineTo(points[4], points[5]);
    this.scratchPath.lineTo(points[6], points[7]);
    this.scratchPath.close();
    this.scratchPath.transform(matrix);
    canvas.drawPath(this.scratchPath, paint);
    Pool.recycle(points);
  }

  private void fireDoubleTap(CanvasElement element)
  {
    this.canvasListener.onElementDoubleTap(element);
    repaint();
  }

  /**
   * Does nothing when element is already activated, so a repeated tap neither reinitialises the
   * controls nor notifies again. A null element sets activated to null and is still passed to
   * controls.init and the listener.
   */
  private void fireElementActivated(CanvasElement element)
  {
    if (element != this.activated)
    {
      this.activated = element;
      this.controls.init(this.activated);
      this.canvasListener.onElementActivated(element);
      repaint();
    }
  }

  private void fireSingleTap(CanvasElement element)
  {
    fireElementActivated(element);
  }

  /**
   * Keeps the given matrix object itself as viewMatrix, then recomputes the view-space document
   * corners and updates the controls.
   */
  private void fireViewMatrixUpdate(Matrix matrix)
  {
    this.viewMatrix = matrix;
    this.viewMatrix.mapPoints(this.docBoundsTransformed, this.docBounds);
    this.controls.onViewMatrixUpdate(matrix);
    repaint();
  }

  // Fits the document inside the padded view once, the first time a size is known
  private void initalizeDocumentBounds(int width, int height)
  {
    // Runs only with a document and a positive size, and only once; init and onSizeChanged both
    // call it, so whichever comes last performs the fit.
    if ((this.document != null) && (width > 0) && (height > 0) && (!this.hasCenteredDocument))
    {
      this.hasCenteredDocument = true;
      // Absent paddings are -1 each, so their sums add 2 pixels to the available size.
      float availableWidth = width - (this.documentPaddingLeft + this.documentPaddingRight);
      float availableHeight = height - (this.documentPaddingTop + this.documentPaddingBottom);
      RectF fitted = Util.fitInside(this.documentPaddingLeft, this.documentPaddingTop, availableWidth, availableHeight, this.document.width(), this.document.height());
      // Example: a fitted width of 900 for a document 1800 wide gives scale 0.5; the matrix then
      // scales by 0.5 and moves the document to the fitted rectangle's top-left.
      float scale = fitted.width() / this.document.width();
      this.viewMatrix.setScale(scale, scale);
      this.viewMatrix.postTranslate(fitted.left, fitted.top);
      this.display.init(this.viewMatrix);
      this.controls.onViewMatrixUpdate(this.viewMatrix);
      repaint();
    }
  }

  private void killLongPressRunner()
  {
    // Removing a callback that already ran or was never posted has no effect, so this is called
    // freely on every lift.
    if (this.longPressRunner != null)
      this.handler.removeCallbacks(this.longPressRunner);
  }

  /**
   * Fills the surface with the background colour, then fills and outlines the document rectangle
   * under the current display matrix. This runs before the buffer is drawn, so the buffer's
   * transparent areas show the document fill.
   */
  private void renderArtboard(Canvas canvas)
  {
    canvas.drawColor(this.colorBackground);
    this.display.getCurrentMatrix().mapPoints(this.docBoundsTransformed, this.docBounds);
    canvas.drawRect(this.docBoundsTransformed[0], this.docBoundsTransformed[1], this.docBoundsTransformed[2], this.docBoundsTransformed[3], this.config.getDocumentPaint());
    canvas.drawRect(this.docBoundsTransformed[0], this.docBoundsTransformed[1], this.docBoundsTransformed[2], this.docBoundsTransformed[3], this.config.getDocumentBorderPaint());
  }

  private void renderControls(Canvas canvas, CanvasControls controls)
  {
    controls.draw(canvas);
    controls.setClean();
  }

  /**
   * Renders the document into canvas inside clip. clip is in view space, is clamped to the canvas
   * size in place and is applied before concat, while elements draw in document space. A
   * zero-width or zero-height clip renders nothing. With clear, the clipped area is first wiped to
   * transparent so earlier pixels do not remain.
   */
  private static void renderDocument(Canvas canvas, CanvasDocument document, Matrix matrix, RectF clip, boolean showOffDocument, boolean clear)
  {
    if ((clip.width() != 0.0F) && (clip.height() != 0.0F))
    {
      canvas.save();
      clip.top = Math.max(0.0F, clip.top);
      clip.left = Math.max(0.0F, clip.left);
      clip.right = Math.min(canvas.getWidth(), clip.right);
      clip.bottom = Math.min(canvas.getHeight(), clip.bottom);
      canvas.clipRect(clip);
      canvas.concat(matrix);
      canvas.save();
      if (clear)
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
      renderElement(canvas, document, document, showOffDocument);
      canvas.restore();
      canvas.restore();
    }
  }

  /**
   * Renders children first and the element after them, so a parent's onDraw paints over its
   * children. An element whose bounds meet the document rectangle is clipped to it, and one fully
   * outside is drawn only with showOffDocument; the document itself always counts as inside. A
   * quick-rejected element is skipped with its whole subtree and setClean is not called.
   */
  private static void renderElement(Canvas canvas, CanvasDocument document, CanvasElement element, boolean showOffDocument)
  {
    Bounds bounds = element.getOoMinimalRectStroked();
    float width = document.width();
    float height = document.height();
    canvas.save();
    boolean insideDocument = element == document;
    if ((element != document) && (bounds.intersects(0.0F, 0.0F, width, height)))
    {
      canvas.clipRect(0.0F, 0.0F, width, height);
      insideDocument = true;
    }
    if (((insideDocument) || (showOffDocument)) && (!canvas.quickReject(bounds.left(), bounds.top(), bounds.right(), bounds.bottom(), Canvas.EdgeType.AA)))
    {
      int childCount = element.getChildCount();
      for (int i = 0; i < childCount; i++)
        renderElement(canvas, document, element.getChild(i), showOffDocument);
      element.onDraw(canvas);
      element.setClean();
    }
    canvas.restore();
  }

  /**
   * Outlines the group holding the activated element, using the same first non-ghost parent as
   * calculateControlDirtyRect, so the outline falls inside the repainted area; nothing is drawn
   * when that parent is the document.
   */
  private void renderOpenGroup(Canvas canvas, CanvasElement element)
  {
    if (element != null)
    {
      CanvasElement group = DocumentUtil.firstNonGhostParent(element);
      if ((group != null) && (group != this.document))
        drawBounds(canvas, group.getOoMinimalRectStroked(), this.config.getGroupOutlinePaint(), this.display.getCurrentMatrix());
    }
  }

  /**
   * Grows target by rect, or takes rect as it is when target has zero width or height; a
   * zero-sized rect is ignored. This overload serves the integer surface frame.
   */
  private void setOrUnion(RectF target, Rect rect)
  {
    if ((rect.width() != 0) && (rect.height() != 0))
    {
      if ((target.width() != 0.0F) && (target.height() != 0.0F))
        target.union(rect.left, rect.top, rect.right, rect.bottom);
      else
        target.set(rect);
    }
  }

  private void setOrUnion(RectF target, RectF rect)
  {
    if ((rect.width() != 0.0F) && (rect.height() != 0.0F))
    {
      if ((target.width() != 0.0F) && (target.height() != 0.0F))
        target.union(rect);
      else
        target.set(rect);
    }
  }

  private void startLongPressRunner(float x, float y)
  {
    // Only one long press is pending at a time: a new down replaces the previous one, which then
    // fires after 1000 ms on the main looper.
    killLongPressRunner();
    this.longPressRunner = new LongPressRunner(x, y);
    this.handler.postDelayed(this.longPressRunner, 1000L);
  }

  public Bitmap createDocumentBitmap()
  {
    // Renders the whole document at 1:1 onto a white bitmap of the document size truncated to
    // whole pixels, independent of the view matrix and the buffer. Off-document elements are left
    // out, and renderDocument clamps the very large clip to the bitmap.
    Bitmap bitmap = Bitmap.createBitmap((int)this.document.width(), (int)this.document.height(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(-1);
    RectF clip = new RectF(-2.1474836E09F, -2.1474836E09F, 2.1474836E09F, 2.1474836E09F);
    renderDocument(canvas, this.document, new Matrix(), clip, false, false);
    return bitmap;
  }

  public void doPaint()
    throws Exception
  {
    // Without a document the whole surface only gets the background colour.
    if (this.document == null)
    {
      Canvas canvas = this.holder.lockCanvas();
      canvas.drawColor(this.colorBackground);
      this.holder.unlockCanvasAndPost(canvas);
    }
    else
    {
      // The element dirty area is collected in document space and mapped to view space, then
      // joined with the controls' area; the surface is locked only on that union, rounded outward
      // to whole pixels.
      RectF elementRect = Pool.rectF(0.0F, 0.0F, 0.0F, 0.0F);
      RectF controlRect = Pool.rectF(0.0F, 0.0F, 0.0F, 0.0F);
      calculateElementDirtyRect(this.document, elementRect);
      calculateControlDirtyRect(controlRect);
      this.display.getCurrentMatrix().mapRect(elementRect);
      RectF dirtyRect = Pool.rectF();
      setOrUnion(dirtyRect, elementRect);
      setOrUnion(dirtyRect, controlRect);
      // A dirty display, as after onResume or a display setting change, locks the full surface and
      // widens the element clip to cover everything, so the buffer is rendered again entirely.
      if (this.display.isDirty())
      {
        setOrUnion(dirtyRect, this.holder.getSurfaceFrame());
        elementRect.set(-2.1474836E09F, -2.1474836E09F, 2.1474836E09F, 2.1474836E09F);
      }
      // While panning, the buffer is drawn through the panning matrix, which moves every pixel, so
      // the whole surface is locked.
      if (this.display.isPanning())
        setOrUnion(dirtyRect, this.holder.getSurfaceFrame());
      Rect lockRect = Pool.rect();
      lockRect.left = ((int)Math.floor(dirtyRect.left));
      lockRect.top = ((int)Math.floor(dirtyRect.top));
      lockRect.right = ((int)Math.ceil(dirtyRect.right));
      lockRect.bottom = ((int)Math.ceil(dirtyRect.bottom));
      Canvas canvas = this.holder.lockCanvas(lockRect);
      onRender(canvas, elementRect);
      this.holder.unlockCanvasAndPost(canvas);
      // The four pooled objects are returned only after the canvas is posted; elementRect was
      // clamped in place by renderDocument.
      Pool.recycle(elementRect);
      Pool.recycle(controlRect);
      Pool.recycle(dirtyRect);
      Pool.recycle(lockRect);
    }
  }

  public CanvasElement getActivated()
  {
    return this.activated;
  }

  public CanvasDocument getDocument()
  {
    return this.document;
  }

  public Matrix getViewMatrix()
  {
    return this.viewMatrix;
  }

  /**
   * Must run before touches or painting. It registers this view as document listener, copies the
   * document's fill colour into the shared document paint, records the document corners and fits
   * the document if the size is already known.
   */
  public void init(CanvasDocument document, CanvasListener canvasListener)
  {
    this.canvasListener = canvasListener;
    this.document = document;
    this.document.setDocumentListener(this);
    this.config.getDocumentPaint().setColor(this.document.getArgbFillColor());
    this.docBounds = new float[] { 0.0F, 0.0F, document.width(), document.height() };
    this.viewMatrix.mapPoints(this.docBoundsTransformed, this.docBounds);
    initalizeDocumentBounds(getWidth(), getHeight());
    repaint();
  }

  public void onBoundsUpdated(CanvasElement element)
  {
    // Re-initialises the controls when the activated element's bounds change, but not while the
    // controls are dragging, so an active drag is not reset.
    if ((this.activated == element) && (!this.controls.isDragging()))
      this.controls.init(element);
  }

  protected void onRender(Canvas canvas, RectF clip)
  {
    // Order matters: background and page first, then the element buffer, then the group outline
    // and controls on top. While panning, the buffer is not rendered again and its existing
    // content is shown through the panning matrix. The display's dirty flag is cleared at the end.
    renderArtboard(canvas);
    if (!this.display.isPanning())
      renderDocument(this.bufferCanvas, this.document, this.display.getCurrentMatrix(), clip, this.showOffDocumentElements, true);
    canvas.drawBitmap(this.bufferBitmap, this.display.getPanningMatrix(), this.bitmapPaint);
    if (this.showControls)
    {
      renderOpenGroup(canvas, this.activated);
      renderControls(canvas, this.controls);
    }
    this.display.setDirty(false);
  }

  public void onRepaintRequested(CanvasElement element)
  {
    repaint();
  }

  protected void onRestoreInstanceState(Parcelable state)
  {
    // Expects the Bundle written by onSaveInstanceState. The saved matrix replaces the view matrix
    // and reinitialises the display. The selection is rebuilt from its tree position, which needs
    // init to have set the document already.
    Bundle bundle = (Bundle)state;
    if (bundle.containsKey("view-matrix"))
    {
      this.viewMatrix.setValues(bundle.getFloatArray("view-matrix"));
      this.display.init(this.viewMatrix);
      fireViewMatrixUpdate(this.viewMatrix);
    }
    this.hasCenteredDocument = bundle.getBoolean("cented-doc", this.hasCenteredDocument);
    if (bundle.containsKey("active-index"))
    {
      int[] position = bundle.getIntArray("active-index");
      fireElementActivated(Util.getElementByPosition(this.document, position));
    }
    super.onRestoreInstanceState(bundle.getParcelable("super"));
  }

  public void onResume()
  {
    // A dirty display makes the next doPaint render the whole buffer and surface again.
    this.display.setDirty(true);
    repaint();
  }

  protected Parcelable onSaveInstanceState()
  {
    float[] values = new float[9];
    this.viewMatrix.getValues(values);
    Bundle bundle = new Bundle();
    bundle.putParcelable("super", super.onSaveInstanceState());
    bundle.putFloatArray("view-matrix", values);
    bundle.putBoolean("cented-doc", this.hasCenteredDocument);
    // The selection is saved as its position in the element tree, which onRestoreInstanceState
    // resolves against the document.
    if (this.activated != null)
      bundle.putIntArray("active-index", Util.getPositionInTree(this.activated));
    return bundle;
  }

  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
  {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    // The new view-sized buffer gets the old buffer's pixels at its top-left, so existing content
    // stays visible until the next full render; then the first document fit is tried.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    if (this.bufferBitmap != null)
      canvas.drawBitmap(this.bufferBitmap, 0.0F, 0.0F, this.bitmapPaint);
    this.bufferBitmap = bitmap;
    this.bufferCanvas = canvas;
    initalizeDocumentBounds(width, height);
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    boolean handled;
    // Returns false without a document so the touch passes on. Each event rebuilds scratchPoints
    // from at most two pointers, with -1 for a missing second one, and every handled event
    // requests a repaint.
    if (this.document == null)
    {
      handled = false;
    }
    else
    {
      int action = event.getActionMasked();
      float x = event.getX();
      float y = event.getY();
      float secondX = event.getPointerCount() > 1 ? event.getX(1) : -1.0F;
      float secondY = event.getPointerCount() > 1 ? event.getY(1) : -1.0F;
      this.scratchPoints.set(this.document, this.activated, this.display.getCurrentMatrix(), x, y, secondX, secondY, System.currentTimeMillis(), event.getPointerCount());
      // ACTION_DOWN / ACTION_POINTER_DOWN
      if ((action == 0) || (action == 5))
      {
        // A second finger going down also replaces lastDown, so later moves are measured from the
        // two-finger start and a new action is chosen.
        this.lastDown = new TouchPoints();
        this.lastDown.set(this.scratchPoints);
        startLongPressRunner(this.scratchPoints.canvasX(), this.scratchPoints.canvasY());
        this.currentMoveAction = activateTouchAction(this.scratchPoints);
      }
      // ACTION_UP / ACTION_CANCEL
      if ((action == 1) || (action == 3))
      {
        killLongPressRunner();
        // Only a lift, not a cancel, can produce a tap, and only if the finished action did not
        // block it.
        boolean tapAllowed = true;
        if (this.currentMoveAction != null)
        {
          this.currentMoveAction.handleCancel(this.scratchPoints);
          tapAllowed = !this.currentMoveAction.isBlockNextTap();
          this.currentMoveAction.clearTapBlock();
          this.currentMoveAction = null;
        }
        if ((tapAllowed) && (action == 1))
        {
          // A lift that isSingleTap accepts against the previous tap's down is a double tap.
          // Otherwise a lift close to its own down is a single tap and is remembered for the next
          // lift; any other lift forgets the previous tap.
          if ((this.lastTap != null) && (this.lastTap.isSingleTap(this.scratchPoints, this.config.getTapSlop())))
          {
            fireDoubleTap(this.scratchPoints.getHit());
          }
          else if ((this.lastDown != null) && (this.lastDown.isSingleTap(this.scratchPoints, this.config.getTapSlop())))
          {
            this.lastTap = new TouchPoints();
            this.lastTap.set(this.lastDown);
            // A tap on empty canvas has no hit, so activated becomes null.
            fireSingleTap(this.scratchPoints.getHit());
          }
          else
          {
            this.lastTap = null;
          }
        }
      }
      // ACTION_MOVE: hand over to another action when the current one gives up
      if ((action == 2) && (this.currentMoveAction != null) && (!this.currentMoveAction.handleMove(this.lastDown, this.scratchPoints)))
        this.currentMoveAction = activateTouchAction(this.scratchPoints);
      repaint();
      handled = true;
    }
    return handled;
  }

  public void onTransfromStart(CanvasElement element)
  {
  }

  public void onTransformEnd(CanvasElement element)
  {
    // Once a transform ends, the element gets onIdle; a null element is ignored.
    if (element != null)
      element.onIdle();
  }

  public void repaint()
  {
    super.requestPaint();
  }

  public void setActivated(CanvasElement element)
  {
    fireElementActivated(element);
  }

  public void setRotationEnabled(boolean enabled)
  {
    this.controls.setRotationEnabled(enabled);
  }

  public void setShowControls(boolean showControls)
  {
    // Only drawing is affected; touches still reach the controls action.
    this.showControls = showControls;
    repaint();
  }

  public void setShowOffDocumentElements(boolean showOffDocumentElements)
  {
    this.showOffDocumentElements = showOffDocumentElements;
    // Marks the display dirty because this setting changes which elements render, which needs a
    // full render rather than a dirty-rectangle update.
    this.display.setDirty(true);
    repaint();
  }
}
