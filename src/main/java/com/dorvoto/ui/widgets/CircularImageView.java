/*
 * Draws the current bitmap drawable as a filled circle. onDraw scales the bitmap into a
 * BitmapShader once and paints a circle with it. Each setImage method clears the shader so the
 * next draw rebuilds it from the new image.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Displays an image View with a circular mask.
 */
public class CircularImageView extends ImageView {
	private Bitmap image;
	private BitmapShader shader;
	private Paint paint;

	public CircularImageView(Context context) {
		super(context);

		setup();
	}

	public CircularImageView(Context context, AttributeSet attributes) {
		super(context, attributes);

		setup();
	}

	public CircularImageView(Context context, AttributeSet attributes,
		int defStyle) {

		super(context, attributes, defStyle);

		setup();
	}

	/**
	 * Grabs the bitmap from the Android drawable.
	 */
	private void loadBitmap() {
		BitmapDrawable drawable = (BitmapDrawable)getDrawable();

		image = drawable != null ? drawable.getBitmap() : null;
	}

	private void setup() {
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	/**
	 * super.onDraw is not called, so the circle is the only thing drawn.
	 */
	public void onDraw(Canvas canvas) {
		loadBitmap();

		if (image != null) {
			// The shader is cached, so scaling happens only on the first draw after an image
			// change.
			if (shader == null) {
				Bitmap bitmap = Bitmap.createScaledBitmap(image, canvas.getWidth(),
					canvas.getHeight(), false);

				shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				paint.setShader(shader);
			}
		}

		if (shader != null) {
			// Example: a width of 100 with 10 px of padding on each side gives an inset of 20 and
			// a circle of radius 40 centred at (50, 50). The centre uses the width for both axes.
			int inset = getPaddingLeft() + getPaddingRight();
			int radius = getWidth() / 2;

			canvas.drawCircle(radius, radius, (getWidth() - inset) / 2, paint);
		}
	}

	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);

		shader = null;
	}

	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);

		shader = null;
	}

	public void setImageResource(int resource) {
		super.setImageResource(resource);

		shader = null;
	}
}
