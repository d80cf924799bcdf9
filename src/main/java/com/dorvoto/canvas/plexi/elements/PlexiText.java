/*
 * Renders a text node through a StaticLayout that is fitted to the element's oriented bounds. On
 * the first updateBounds while attached, fixAutoSizes resolves any "auto" width or height by
 * measuring the text, converts it back through the draw matrix, and writes it into the model as
 * absolute. updateBounds then maps the resulting size through the draw matrix and has relayout
 * rebuild the layout at the on-screen width. onDraw maps the canvas onto the bounds, clips,
 * offsets for alignment and draws, using an alpha layer when opacity is below 255, and each setter
 * writes the model and paint and then forces a relayout.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dorvoto.canvas.elements.CanvasText;
import com.dorvoto.canvas.font.TtfFont;
import com.dorvoto.canvas.plexi.model.Text;
import com.dorvoto.canvas.plexi.model.TextBlock;
import com.dorvoto.canvas.util.Bounds;
import com.dorvoto.canvas.util.Pool;

/**
 * Wraps {@link Text}.
 */
public class PlexiText extends PlexiCanvasElement.PlexiLeaf implements CanvasText {
	private Text textNode;
	private StaticLayout layout;
	private TextPaint textPaint = new TextPaint();
	/**
	 * Float.MIN_VALUE is the smallest positive float; the real sizes are set in fixAutoSizes.
	 */
	private float width = Float.MIN_VALUE, height = Float.MIN_VALUE;
	private boolean hasFixedSizes = false;
	private String string;
	private Paint layerPaint = new Paint();

	public PlexiText(Context context, Text textNode) {
		super(context, textNode);

		this.textNode = textNode;

		StringBuilder stringBuilder = new StringBuilder();
		for (TextBlock block : this.textNode.blocks) {
			stringBuilder.append(block.text);
			// Every block is followed by a newline, so blocks "a" and "b" give "a\nb\n".
			stringBuilder.append("\n");
		}
		this.string = stringBuilder.toString();

		Util.convertTextPaint(this.textNode.style, this.getTtfFont(), this.textPaint);
	}

	private StaticLayout createStaticLayout(int width) {
		// The added spacing makes each line take lineHeight pixels: a lineHeight of 30 with a font
		// spacing of 24 adds 6.
		return new StaticLayout(this.getText(), textPaint,
				width,
				Layout.Alignment.ALIGN_NORMAL,
				1,
				this.getLineHeight() - (int)textPaint.getFontSpacing(),
				true);
	}

	private void fixAutoSizes() {
		if (!hasFixedSizes && this.isAttachedToDocument()) {
			hasFixedSizes = true;

			if ("auto".equals(textNode.sizing[0])) {
				// An unbounded width prevents wrapping, so each line reports its natural width.
				StaticLayout layout = createStaticLayout(Integer.MAX_VALUE);

				float width = 0;
				for (int i = 0; i < layout.getLineCount(); i++) {
					width = Math.max(width, layout.getLineWidth(i));
				}
				// The widest line is measured in drawn pixels; mapping it through the inverse draw
				// matrix gives the width in the element's own units, e.g. 120 px under a scale of
				// 2 becomes 60.
				Matrix fixSizingMatrix = new Matrix(this.getDrawMatrix());
				fixSizingMatrix.invert(fixSizingMatrix);
				float[] points = new float[]{0, 0, width, 0};
				fixSizingMatrix.mapPoints(points);
				this.width = (float) Math.hypot(points[2] - points[0], points[3] - points[1]);
				textNode.size[0] = this.width;
				// Writing the value back as absolute stops it being measured again and keeps it in
				// the model.
				textNode.sizing[0] = "absolute";
			} else {
				this.width = textNode.size[0];
			}

			if ("auto".equals(textNode.sizing[1])) {
				float[] widthPoints = new float[]{0, 0, this.width, 0};
				this.getDrawMatrix().mapPoints(widthPoints);
				// Wrapping is done at the width in drawn pixels, and the resulting height is then
				// mapped back to element units.
				layout = createStaticLayout(Math.round((float) Math.hypot(widthPoints[2] - widthPoints[0], widthPoints[3] - widthPoints[1])));
				Matrix heightMatrix = new Matrix(this.getDrawMatrix());
				heightMatrix.invert(heightMatrix);
				float[] heightPoints = new float[]{0, 0, 0, layout.getHeight()};
				heightMatrix.mapPoints(heightPoints);
				this.height = (float) Math.hypot(heightPoints[2] - heightPoints[0], heightPoints[3] - heightPoints[1]);
				textNode.size[1] = this.height;
				textNode.sizing[1] = "absolute";
			} else {
				this.height = textNode.size[1];
			}
		}
	}

	private void relayout(boolean layoutNotNeeded) {
		if (this.isAttachedToDocument()) {
			Bounds ooMin = this.getOoMinimalBounds();
			// Adding 0.5 before the cast rounds to the nearest pixel.
			int w = (int) (ooMin.horizontalEdgeSize() + 0.5f);
			// updateBounds passes true, so the layout is kept unless the width changed; setters
			// pass false to rebuild it after style changes.
			if (layout == null || !layoutNotNeeded || Math.abs(layout.getWidth()-w) > 0.5) {
				layout = createStaticLayout(w);
			}
		}
		this.repaint();
	}

	@Override public int getArgbTextColor() {
		return Util.getArgbTextColor(textNode.style);
	}

	@Override public float getFontSize() {
		return textNode.style.fontSize;
	}

	@Override public float getLineHeight() {
		return textNode.style.lineHeight;
	}

	@Override public String getText() {
		return this.string;
	}

	@Override public Paint.Align getTextAlign() {
		return Util.getTextAlign(textNode.style);
	}

	@Override public TtfFont getTtfFont() {
		return TtfFont.getFont(
				textNode.style.fontFamily,
				textNode.style.italic ? "italic" : "normal",
				(int) textNode.style.fontWeight);
	}

	@Override
	public void onDraw(Canvas c) {
		c.save();
		Bounds ooMin = this.getOoMinimalBounds();

		float w = ooMin.horizontalEdgeSize();
		float h = ooMin.verticalEdgeSize();

		float[] boundsPointsOo = Pool.floatArray8(0, 0, w, 0, w, h, 0, h);
		float[] boundsPointsW = Pool.floatArray8();

		Matrix m = Pool.matrix();
		m.setPolyToPoly(boundsPointsOo, 0, ooMin.points(boundsPointsW), 0, 4);

		// The layer is opened before the canvas is transformed, over the stroked rect in canvas
		// coordinates, so the whole text is composited once at the element's opacity.
		if (this.getOpacity() < 0xff) {
			layerPaint.setAlpha(this.getOpacity());
			c.saveLayer(this.ooMinRectStroked.left(), this.ooMinRectStroked.top(), this.ooMinRectStroked.right(), this.ooMinRectStroked.bottom(),
					layerPaint,
					Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
		}

		c.concat(m);
		c.clipRect(0, 0, w, h);

		// The paint's alignment anchors each line at the drawing x, so the canvas is shifted to
		// put that anchor at the right edge or the middle.
		if (getTextAlign() == Paint.Align.RIGHT) {
			c.translate(w, 0);
		} else if (getTextAlign() == Paint.Align.CENTER) {
			c.translate(w / 2, 0);
		}

		// The layout is only built while attached, so the element must have been laid out before
		// it is drawn.
		layout.draw(c);

		c.restore();

		// This second restore pairs with the first save when a layer was also opened.
		if (this.getOpacity() < 0xff) {
			c.restore();
		}

		Pool.recycle(boundsPointsOo, boundsPointsW);
		Pool.recycle(m);
	}

	@Override public void setArgbTextColor(int colorArgb) {
		Util.setArgbTextColor(textNode.style, colorArgb);
		textPaint.setColor(colorArgb);
		this.repaint();
	}

	@Override public void setFontSize(float fontSize) {
		textNode.style.fontSize = fontSize;
		textNode.style.fontSizeUnit = "px";
		textPaint.setTextSize(fontSize);
		this.relayout(false);
	}

	@Override public void setLineHeight(float lineHeight) {
		textNode.style.lineHeight = lineHeight;
		this.relayout(false);
	}

	@Override public void setOpacity(int opacity) {
		super.setOpacity(opacity);
		this.relayout(false);
	}

	@Override public void setText(String text) {
		// String.split drops trailing empty strings, so "a\n" becomes a single block while the
		// string keeps its newline.
		String[] lines = text.split("\n");

		textNode.blocks = new TextBlock[lines.length];
		for (int i = 0; i < textNode.blocks.length; i++) {
			textNode.blocks[i] = new TextBlock();
			textNode.blocks[i].text = lines[i];
		}

		this.string = text;
		this.relayout(false);
	}

	@Override public void setTextAlign(Paint.Align textAlign) {
		textNode.style.align = Util.getTextAlign(textAlign);
		textPaint.setTextAlign(textAlign);
		this.relayout(false);
	}

	@Override public void setTtfFont(TtfFont font) {
		textNode.style.fontFamily = font.getFamily();
		textNode.style.fontWeight = font.getWeight();
		textNode.style.italic = "italic".equals(font.getStyle());
		textPaint.setTypeface(font.getTypeface());
		this.relayout(false);
	}

	@Override protected final void updateBounds() {
		// Sizes have to be resolved before they are used for the bounds.
		this.fixAutoSizes();
		this.ooMinBounds.set(0, 0, width, height);
		this.ooMinBounds.mapPoints(this.getDrawMatrix());
		// The default rect is the axis-aligned box around the mapped bounds; the stroked rect is
		// the same because text has no stroke.
		this.ooMinRectDefault.set(this.ooMinBounds);
		this.ooMinRectDefault.toMinimumBoundingRect();
		this.ooMinRectStroked.set(this.ooMinRectDefault);
		this.relayout(true);
	}

}
