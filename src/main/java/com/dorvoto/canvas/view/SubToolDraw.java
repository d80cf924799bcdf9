/*
 * A freehand drawing tool: the outer class inflates its layout, registers a confirm view and hands
 * itself to the nested DrawZone, which keeps the strokes as a list of PathSegment objects. init
 * sets the tool's initial value and copies the segments into the zone, and buildRealPath rebuilds
 * a single Path from them. Touch events then extend both that Path and the current segment, and
 * each finished gesture reports the whole segment list through fireToolUpdate. The outer class
 * saves and restores its current and initial lists in a Bundle under the keys "current" and
 * "initial".
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvoto.canvas.R;
import com.dorvoto.canvas.util.PathSegment;

import java.util.ArrayList;
import java.util.List;

public class SubToolDraw extends SubTool<ArrayList<PathSegment>> {

	public SubToolDraw(Context context, AttributeSet attrs) {
		super(context, attrs);

		View.inflate(context, R.layout.widget_path_tool, this);
		registerConfirmTextView((ConfirmTextView) findViewById(R.id.drawConfirm));

		// Stroke width in pixels: 6 scaled by screen density, so a density of 2 gives 12 px.
		defaultStrokeWidth = getResources().getDisplayMetrics().density * 6;
		drawZone = (DrawZone) findViewById(R.id.drawZone);
		// setSubToolDraw copies join, cap and width into the zone's paint, so defaultStrokeWidth
		// must be set before this call.
		drawZone.setSubToolDraw(this);
	}

    private Paint.Join defaultPaintJoin = Paint.Join.ROUND;
    private Paint.Cap defaultPaintCap = Paint.Cap.ROUND;
	private float defaultStrokeWidth; // density * 6

    private DrawZone drawZone;

    public Paint.Cap getDefaultCap() {
        return defaultPaintCap;
    }

    public Paint.Join getDefaultJoin() {
        return defaultPaintJoin;
    }

    public float getDefaultStrokeWidth() {
        return defaultStrokeWidth;
    }

    /**
     * finalAreaSize becomes the zone's paint stroke width, replacing the density-based default.
     */
    public void init(float finalAreaSize, int finalAreaInitialOffset, ArrayList<PathSegment> data) {
		setInitialValue(data);

		// The zone copies the entries into its own list, so strokes drawn later are appended to
		// that list and not to data.
		drawZone.init(finalAreaSize, finalAreaInitialOffset, data);
	}

	@Override
	public void onSave(Bundle bundle, ArrayList<PathSegment> current,
	ArrayList<PathSegment> initial) {
		// putParcelableArrayList only compiles because PathSegment is Parcelable.
		bundle.putParcelableArrayList("current", current);
		bundle.putParcelableArrayList("initial", initial);
	}

	@Override
	public ArrayList<PathSegment> restoreCurrent(Bundle saved) {
		return saved.getParcelableArrayList("current");
	}

	@Override
	public ArrayList<PathSegment> restoreInitial(Bundle saved) {
		return saved.getParcelableArrayList("initial");
	}

	public static class DrawZone extends View {

	    private ArrayList<PathSegment> segments = new ArrayList<PathSegment>();

	    private Path path;
	    private PathSegment current = null;

	    private Paint mPaint = new Paint();

	    private SubToolDraw subToolDraw;

	    /**
	     * Each segment becomes its own subpath: its first contour point is a moveTo and the rest
	     * are lineTo calls. For example, [(0,0),(5,5)] followed by [(9,9)] gives moveTo(0,0),
	     * lineTo(5,5), moveTo(9,9). A null list leaves an empty Path.
	     */
	    public void buildRealPath(ArrayList<PathSegment> segments) {

	        path = new Path();

	        if (segments != null) {
	            for (PathSegment seg : segments) {
	                List<float[]> points = seg.getContourPoints();
	                for (int i = 0; i < points.size(); i++) {
	                    float[] point = points.get(i);
	                    if (i == 0) {
	                        path.moveTo(point[0], point[1]);
	                    } else {
	                        path.lineTo(point[0], point[1]);
	                    }
	                }
	            }
	        }

	    }

	    public void init(float strokeWidthPct, int finalAreaInitialOffset, ArrayList<PathSegment> segments) {

	        // The list is cleared and then refilled, so the zone never shares the caller's list.
	        this.segments.clear();
	        if (segments != null) {
	            this.segments.addAll(segments);
	        }

	        buildRealPath(this.segments);

	        mPaint.setStrokeWidth(strokeWidthPct);
	        mPaint.setColor(Color.BLACK);

	        invalidate();
	    }

	    @Override
	    protected void onDraw(Canvas canvas) {

	        canvas.save();

	        // path stays null until init or a state restore has built it.
	        if (path != null) {
	            canvas.drawPath(path, mPaint);
	        }

	        canvas.restore();

	    }

	    @Override
	    protected void onRestoreInstanceState(Parcelable state) {
	        super.onRestoreInstanceState(state);

	        // Rebuilds from the outer tool's current value, so setSubToolDraw must have run before
	        // the framework restores state.
	        segments = new ArrayList<PathSegment>();
	        if (subToolDraw.getCurrent() != null) {
	            segments.addAll(subToolDraw.getCurrent());
	        }
	        buildRealPath(subToolDraw.getCurrent());
	    }

	    public DrawZone(Context context, AttributeSet attrs) {
	        super(context, attrs);

	        mPaint.setAntiAlias(true);
	        mPaint.setDither(true);
	        mPaint.setStyle(Paint.Style.STROKE);
	    }

	    /**
	     * path must already exist, so init or a restore has to come before the first touch.
	     * Returning true consumes the event, which keeps MOVE and UP events coming for the rest of
	     * the gesture.
	     */
	    public boolean onTouchEvent(MotionEvent event) {
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                // The drawn Path and the stored segment are updated together so the screen and
	                // the saved data stay in step.
	                path.moveTo(event.getX(), event.getY());
	                current = new PathSegment(event.getX(), event.getY());
	                segments.add(current);
	                invalidate();
	                break;
	            case MotionEvent.ACTION_MOVE:
	                path.lineTo(event.getX(), event.getY());
	                current.lineTo(event.getX(), event.getY());
	                invalidate();
	                break;
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL:
	                // Reports the full list, including earlier strokes, not just the stroke that
	                // just ended.
	                subToolDraw.fireToolUpdate(segments, false);
	                invalidate();
	                break;
	        }
	        return true;
	    }

	    public void setSubToolDraw(SubToolDraw subToolDraw) {
	        this.subToolDraw = subToolDraw;
	        mPaint.setStrokeJoin(subToolDraw.getDefaultJoin());
	        mPaint.setStrokeCap(subToolDraw.getDefaultCap());
	        mPaint.setStrokeWidth(subToolDraw.getDefaultStrokeWidth());
	    }
	}
}
