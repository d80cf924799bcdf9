/*
 * Draws a rectangle or oval element whose outline follows the element's oriented bounds. A model
 * type of "rectangle" selects a rectangle, with optional rounded corners; any other type draws an
 * oval. updateDrawnPath builds the shape in an unrotated w by h frame and maps it onto the bounds'
 * corners, and setBorderRadius writes the model and invalidates the path.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.dorvoto.canvas.elements.CanvasShape;
import com.dorvoto.canvas.plexi.model.Shape;
import com.dorvoto.canvas.util.Bounds;
import com.dorvoto.canvas.util.Pool;
import com.dorvoto.canvas.util.pathbounds.PathBounds;

public class PlexiShape extends PlexiBasePath implements CanvasShape {
	public Shape shape;
	private boolean hasBorderRadius;
	private boolean isRectangle;
	private RectF reusableRect = new RectF();

	public PlexiShape(Context context, Shape shape) {
		super(context, shape, true);
		this.shape = shape;

		// The type is read once, so later changes to shape.type do not change the outline.
		this.isRectangle = shape.type.equals("rectangle");
		this.hasBorderRadius = shape.radius[0] > 0 || shape.radius[1] > 0;
		this.setPathBoundsCalculator(new PathBounds(0, 0, shape.size[0], shape.size[1]));
	}

	@Override public float getBorderRadiusX() {
		return shape.radius[0];
	}

	@Override public float getBorderRadiusY() {
		return shape.radius[1];
	}

	@Override public String getShapeType() {
		return shape.type;
	}

	@Override public void setBorderRadius(float rx, float ry) {
		shape.radius[0] = rx;
		shape.radius[1] = ry;
		this.hasBorderRadius = rx > 0 || ry > 0;

		this.invalidateDrawPath();
		this.repaint();
	}

	@Override protected void updateDrawnPath(boolean forceUpdate, Path p) {
		Bounds ooMin = this.getOoMinimalBounds();
		float w = ooMin.horizontalEdgeSize();
		float h = ooMin.verticalEdgeSize();

		float[] boundsPointsOo = Pool.floatArray8(0, 0, w, 0, w, h, 0, h);
		float[] boundsPointsW = Pool.floatArray8();

		reusableRect.set(0, 0, w, h);

		p.rewind();
		// Border radius only affects rectangles; ovals ignore it.
		if (this.isRectangle && this.hasBorderRadius) {
			// Clamped to half an edge: a radius of 50 on a 60 by 80 box becomes 30 horizontally.
			float rx = Math.min(shape.radius[0], w / 2);
			float ry = Math.min(shape.radius[1], h / 2);
			p.addRoundRect(reusableRect, rx, ry, Path.Direction.CW);
		} else if (this.isRectangle) {
			p.addRect(reusableRect, Path.Direction.CW);
		} else {
			p.rewind();
			p.addOval(reusableRect, Path.Direction.CW);
		}

		Matrix m = Pool.matrix();
		// Mapping the local corners onto the oriented bounds applies position and rotation to
		// whichever outline was built.
		m.setPolyToPoly(boundsPointsOo, 0, ooMin.points(boundsPointsW), 0, 4);
		p.transform(m);

		Pool.recycle(m);
		Pool.recycle(boundsPointsOo, boundsPointsW);
	}

}
