/*
 * Shows a mockup image with tappable ElementView children placed over it in the project's own
 * coordinate space. onLayout fits the image to the project's aspect ratio and scales each
 * element's ElementData rectangle into the image's pixels. Touches go to a scale detector and a
 * gesture detector, whose listeners receive this view. On UP, the pending currentGesture is
 * dispatched now for a double tap and after 200 ms through gestureHandler otherwise.
 * dispatchGesture hit-tests the down point against element screen bounds. It then clears
 * currentGesture.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtato.pop.AttrIds;
import com.obtato.pop.util.Log;
import com.obtato.pop.popapp.data.ElementData;
import com.obtato.pop.popapp.data.MockupGesture;

import in.obtato.pop.R;

public class PlayMockupView extends FrameLayout {
  private ImageView imageView;
  private int projectWidth;
  private int projectHeight;
  private ElementData[] elements;
  private TwoFingerTapListener twoFingerTapListener;
  private ElementGestureListener elementGestureListener;
  private View.OnClickListener noneElementClickListener;
  /**
   * When false, every touch event is refused before any detector sees it.
   */
  private boolean touchable = true;

  public void setTouchable(boolean touchable) {
    this.touchable = touchable;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (!touchable) {
      return false;
    }
    final int action = ev.getAction();
    // Two pointers set multiTouch until the next UP or CANCEL; three or more drop the event
    // without feeding the detectors.
    if (ev.getPointerCount() == 1) {
      Log.d("play-mockup-view", "1 finger");
    } else if (ev.getPointerCount() == 2) {
      Log.d("play-mockup-view", "2 finger");
      multiTouch = true;
    } else if (ev.getPointerCount() > 2) {
      Log.d("play-mockup-view", "too many finger");
      return false;
    }
    // Both detectors see every accepted event before the action switch reads currentGesture.
    scaleGestureDetector.onTouchEvent(ev);
    gestureDetector.onTouchEvent(ev);

    boolean handled = true;
    switch (action & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        Log.d("play-mockup-view", "down");
        activePointerId = ev.getPointerId(0);
        // Raw screen coordinates, so they compare directly with getLocationOnScreen in
        // isPointInView.
        touchDownX = ev.getRawX();
        touchDownY = ev.getRawY();
        break;
      case MotionEvent.ACTION_UP:
        Log.d("play-mockup-view", "up with gesture:" + currentGesture);
        if (currentGesture != null) {
          if (currentGesture == MockupGesture.DOUBLE_TAP) {
            // Removes any single-gesture dispatch still queued, so a double tap replaces it.
            gestureHandler.removeMessages(0);
            dispatchGesture();
          } else {
            // Other gestures wait 200 ms; a double tap arriving in that window cancels this
            // message.
            gestureHandler.sendEmptyMessageDelayed(0, 200);
          }
        } else {
          if (multiTouch) {
            // ACTION_UP carries no pointer index bits, so this is 0 and the callback fires
            // whenever a listener is set.
            int pointerId = (ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            if (pointerId == 0 && twoFingerTapListener != null) {
              twoFingerTapListener.onTwoFingerTap();
            }
          }
        }
        multiTouch = false;
        break;
      case MotionEvent.ACTION_CANCEL:
        multiTouch = false;
        // A gesture already waiting in gestureHandler is still dispatched.
        if (!gestureHandler.hasMessages(0)) {
          currentGesture = null;
        }
        handled = false;
        break;
      default:
        // MOVE and pointer down/up events fall through to the FrameLayout's own handling.
        handled = super.onTouchEvent(ev);
    }
    return handled;
  }

  /**
   * Bounds are exclusive: for a view at screen left 100 and width 50, x from 101 to 149 hits, and
   * 100 or 150 misses.
   */
  final boolean isPointInView(float x, float y, View v) {
    boolean hit = false;
    int[] xy = new int[2];
    v.getLocationOnScreen(xy);
    int left = xy[0];
    int top = xy[1];
    if (x > left && x < left + v.getWidth()) {
      if (y > top && y < top + v.getHeight()) {
        hit = true;
      }
    }
    return hit;
  }

  /**
   * given two points (x1,y1) and (x2,y2),
   * give the angle between line and north
   * @param x1 start x position
   * @param y1 start y position
   * @param x2 end x position
   * @param y2 end y position
   * @return the angle between line and north, 0 - 359
   */
  public static double angleBetween(float x1, float y1, float x2, float y2) {
    // atan2 yields (-180°, 180°]; adding 90° gives (-90°, 270°]. With screen y growing downward,
    // straight up gives 0, right 90, down 180, left 270. Up-left (-10, -10) gives -45, which
    // becomes 315.
    double fac = Math.toDegrees(Math.atan2(y2 - y1, x2 - x1) + Math.PI / 2);
    if (fac < 0) {
      fac = 360 + fac;
    }
    return fac;
  }

  /**
   * Hit-tests with the ACTION_DOWN position, not the release point. The first hit element that
   * handles the gesture ends the search. If none handles it, the last hit element still gets
   * onGesture. A touch that hits no element goes to noneElementClickListener.
   * elementGestureListener must be set before any gesture reaches this method.
   */
  final void dispatchGesture() {
    ElementView hit = null;
    boolean handled = false;
    // Children are checked in index order, so the lowest-drawn element is asked first.
    for (int index = 0; index < getChildCount(); index++) {
      View child = getChildAt(index);
      if (child instanceof  ElementView && isPointInView(touchDownX, touchDownY, child)) {
        hit = (ElementView) child;
        handled = elementGestureListener.canHandle(hit, currentGesture);
        if (handled) {
          elementGestureListener.onGesture(hit, currentGesture);
          break;
        }
      }
    }
    if (!handled && hit != null) {
      elementGestureListener.onGesture(hit, currentGesture);
    }
    if (hit == null && noneElementClickListener != null) {
      noneElementClickListener.onClick(this);
    }
    currentGesture = null;
  }

  boolean multiTouch = false;
  private int activePointerId = -1;

  // used to detect gesture
  private GestureDetector gestureDetector;
  private ScaleGestureDetector scaleGestureDetector;
  int tapTimeout = 100;

  private float touchDownX;
  private float touchDownY;
  MockupGesture currentGesture = null;


  public void setTwoFingerTapListener(TwoFingerTapListener twoFingerTapListener) {
    this.twoFingerTapListener = twoFingerTapListener;
  }

  public void setElementGestureListener(ElementGestureListener elementTapListener) {
    this.elementGestureListener = elementTapListener;
  }

  public void setNoneElementClickListener(View.OnClickListener listener) {
    this.noneElementClickListener = listener;
  }

  public void setProjectDimension(int width, int height) {
    projectWidth = width;
    projectHeight = height;
  }

  /**
   * Builds a new Point on each call, so callers may change it freely.
   */
  public Point getProjectDimentsion() {
    return new Point(projectWidth, projectHeight);
  }

  public void initImageView(int width, int height) {
    // Needs a child with id image already inflated; onLayout dereferences imageView once both
    // project dimensions are positive.
    imageView = (ImageView) findViewById(R.id.image);
    setProjectDimension(width, height);
  }

  public ImageView getImageView() {
    return imageView;
  }

  /**
   * The array must be non-null; null entries get no view, but the array is kept as passed.
   */
  public void setElements(ElementData[] elements) {
    removeElementViews();
    for (ElementData e : elements) {
      if (e != null) {
        addElementView(e);
      }
    }
    this.elements = elements;
  }

  public ElementData[] getElementData() {
    return elements;
  }

  public void playElements() {
    for (int index = 0; index < getChildCount(); index++) {
      View child = getChildAt(index);
      if (child instanceof ElementView) {
        ((ElementView) child).play();
      }
    }
  }

  public void removeElementViews() {
    // Walking backward keeps removals from shifting indices not yet visited.
    for (int index = getChildCount(); index >= 0; index--) {
      View child = getChildAt(index);
      if (child instanceof ElementView) {
        ((ElementView) child).release();
        removeViewAt(index);
      }
    }
  }

  private void addElementView(final ElementData data) {
    // Elements carry no text.
    boolean hasText = false;
    ElementView elementView = new ElementView(getContext(), hasText, elementStyleRes);
    // The tag holds the ElementData that onLayout reads back to place the view.
    elementView.setTag(data);
    addView(elementView);
  }

  private int elementStyleRes;

  public PlayMockupView(Context context) {
    this(context, null);
  }

  public PlayMockupView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PlayMockupView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.PlayMockupView, defStyle, 0);
    // Falls back to android.R.anim.fade_out when the attribute is unset.
    elementStyleRes = typedArray.getResourceId(0, android.R.anim.fade_out);
    typedArray.recycle();
    gestureDetector = new GestureDetector(context, new PlayGestureListener(this));
    scaleGestureDetector = new ScaleGestureDetector(context, new PlayScaleGestureListener(this));
  }

  /**
   * Hit-tests raw screen points against element bounds, stopping at the first hit.
   * PlaybackScrollView uses it to decide whether to leave a touch to this view.
   */
  private PlaybackAction playbackAction = new PlaybackAction() {
    @Override
    public boolean hitTest(float x, float y) {
      boolean handled = false;
      for (int index = 0; index < getChildCount() && !handled; index++) {
        View v = getChildAt(index);
        if (v instanceof ElementView && isPointInView(x, y, v)) {
          handled = true;
        }
      }
      return handled;
    }
  };

  public PlaybackAction getPlaybackAction() {
    return playbackAction;
  }

  /**
   * Dispatches the gesture queued by onTouchEvent once its delay has passed.
   */
  private Handler gestureHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      dispatchGesture();
    }
  };

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    Log.d("play-mockup-view", "onLayout changed:" + changed + ",l:" + l + ",t:" + t + ",r:" + r + ",b:" + b);
    super.onLayout(changed, l, t, r, b);

    // Until both project dimensions are positive, children keep the plain FrameLayout layout.
    if (projectWidth > 0 && projectHeight > 0) {
      int width = r - l;
      int height = b - t;
      float deviceRatio = (float) width / height;
      float projectRatio = (float) projectWidth / projectHeight;

      // Fits the image inside the view. A 1080x1920 view with a 1000x2000 project (0.5 <= 0.5625)
      // gives width 1920 * 1000 / 2000 = 960 and margins of 60, so the image spans x 60 to 1020.
      if (projectRatio <= deviceRatio) {
        int newWidth = height * projectWidth / projectHeight;
        int marginHorizontal = (width - newWidth) / 2;
        imageView.layout(marginHorizontal, 0, width - marginHorizontal, height);
      } else {
        int newHeight = width * projectHeight / projectWidth;
        int marginVertical = (height - newHeight) / 2;
        imageView.layout(0, marginVertical, width, height - marginVertical);
      }

      // Read after imageView.layout so they reflect the new bounds.
      int imageViewLeft = imageView.getLeft();
      int imageViewTop = imageView.getTop();
      int imageViewWidth = imageView.getWidth();
      int imageViewHeight = imageView.getHeight();

      for (int index = 0; index < getChildCount(); index++) {
        View child = getChildAt(index);
        if (child instanceof  ElementView) {
          ElementView elementView = (ElementView) child;
          ElementData data = (ElementData) elementView.getTag();
          int origLeft = data.x;
          int origTop = data.y;
          int origWidth = data.w;
          int origHeight = data.h;

          if (projectWidth != 0 && projectHeight != 0) {
            // Scales project units to image pixels. In the example above, an element at x 500 with
            // w 100 maps to left 500 * 960 / 1000 + 60 = 540 and right 540 + 96 = 636.
            int newLeft = origLeft * imageViewWidth / projectWidth + imageViewLeft;
            int newTop = origTop * imageViewHeight / projectHeight + imageViewTop;
            int newRight = newLeft + origWidth * imageViewWidth / projectWidth;
            int newBottom = newTop + origHeight * imageViewHeight / projectHeight;
            elementView.layout(newLeft, newTop, newRight, newBottom);
          } else {
            elementView.layout(0, 0, 0, 0);
          }
        }
      }
    }
  }
}
