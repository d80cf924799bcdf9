/*
 * Shows a stock thumbnail loaded by Glide, and forces the view's height from its measured width
 * and the image's aspect ratio. Setting an image stores its ratio, starts the load into the inner
 * ImageView with placeholder and error drawables, and requests a new layout so onMeasure applies
 * the ratio. Until an image is set, the ratio is 3:4.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.dorvoto.canvas.R;
import com.dorvoto.canvas.stock.StockImageData;

/**
 * A view which shows a stock photo and takes its height from the aspect ratio
 * of the image
 */
public class StockPhotoView extends RelativeLayout {
	private ImageView imageView;
	private StockImageData stockImageData;
	private float viewRatio = 3f / 4f;
	private ColorDrawable placeHolder = new ColorDrawable(0xFFEEEEEE);
	private ColorDrawable errorHolder = new ColorDrawable(0xFFAAAAAA);

	public StockPhotoView(Context context, int padding) {
		super(context);
		inflate(context, R.layout.widget_stock_photo_item, this);
		imageView = (ImageView) findViewById(R.id.imageView);
		imageView.setPadding(padding, padding, padding, padding);
	}

	public StockImageData getStockImageData() {
		return stockImageData;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: a width of 300 with the default ratio of 0.75 gives an EXACTLY 400 height.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) / viewRatio),
				MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setStockImageData(StockImageData image) {
		this.stockImageData = image;
		// Width over height, for example 1600x1200 gives 1.333, so a 300-wide view becomes 225
		// tall.
		this.viewRatio = (float) image.getWidth() / image.getHeight();
		DrawableTypeRequest<String> drawableTypeRequest = Glide.with(getContext()).load(image.getThumbUrl());
		// Before the first layout the width is 0, so no override is set and Glide picks the target
		// size itself.
		if (getWidth() > 0) {
			drawableTypeRequest.override(getWidth(), (int) (getWidth() / viewRatio));
		}
		drawableTypeRequest.placeholder(placeHolder);
		drawableTypeRequest.error(errorHolder);
		drawableTypeRequest.into(imageView);
		// Needed because the ratio may have changed, and onMeasure reads it on the next pass.
		requestLayout();
	}
}
