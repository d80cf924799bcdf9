/*
 * Shows one piece of content as a bitmap split into three stacked vertical bands: a fixed header,
 * a scrollable middle and a fixed footer. Each band draws its slice of the same bitmap, with
 * hotspot highlights and embedded-media placeholders on top. showContent(props, scrollY) is the
 * entry point: it sets the background and margins from the stack props, resets the bands with the
 * content's hotspots, then starts an image load whose callbacks switch between loading, content
 * and failed states. Gestures from every band's PlayGestureManager are routed back to this outer
 * view, which forwards hotspot clicks to its listener.
 */
package com.dorvoto.ui.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.toolbox.ColorParser;
import com.dorvoto.toolbox.EmbeddedSource;
import com.dorvoto.toolbox.ImageUrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayContentView extends FrameLayout implements ImageService.ImgListener, PlayGestureManager.OnGestureListener {

	// gesture code -> hint text
	private static Map<Integer, Integer> hintMapping = new HashMap<Integer, Integer>();
	static {
		hintMapping.put(2, R.string.player_gest_hint_double_click);
		hintMapping.put(3, R.string.player_gest_hint_swipe_right);
		hintMapping.put(4, R.string.player_gest_hint_swipe_left);
		hintMapping.put(5, R.string.player_gest_hint_swipe_up);
		hintMapping.put(6, R.string.player_gest_hint_swipe_down);
		hintMapping.put(7, R.string.player_gest_hint_pinch_in);
		hintMapping.put(8, R.string.player_gest_hint_pinch_out);
	}

    /**
     * Colour components given to ColorParser for non-overlay content, and as the fallback when the
     * trigger's overlay colour can't be parsed.
     */
    private int[] defaultBG = new int[] { 0, 0, 0, 255 };

    private View failedView;
    private View failedText;

    private View progressBar;

	private FrameLayout paddedFrame;
	private FrameLayout paddedChild;
	private InnerFrameLayout layout;
	private PlayViewStack.OnHotspotClickListener onHotspotClickListener;
	private ImageService.ImgContainer container;
	private PlayViewStack.StackProps props;
	private Content content;
	private Toast hintToast;

    public PlayContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.widget_play_screen, this);

        setOnClickListener(new OverlayClickListener());

        paddedFrame = (FrameLayout) findViewById(R.id.padded_frame);
        paddedChild = (FrameLayout) findViewById(R.id.padded_child);
		// A clickable child consumes taps that land inside it, so only taps on the surrounding
		// padding reach the OverlayClickListener set above.
		paddedChild.setClickable(true);

        layout = (InnerFrameLayout) findViewById(R.id.inner_frame);
        layout.setOnGestureListener(this);

        progressBar = findViewById(R.id.progress_wrapper);
        failedView = findViewById(R.id.failed_view);
        failedText = findViewById(R.id.failed_text);
    }

    /**
     * Does nothing until the view has a size; onSizeChanged calls it again once one exists. With a
     * 1000x2000 view and overlay bounds (100,200,900,1800), the frame gets margins
     * 100,200,100,200. Child bounds (150,250,850,1750) are shifted into the frame's coordinates as
     * (50,50,750,1550), giving child margins of 50 on every side.
     */
    private void calculatePadding(PlayViewStack.StackProps props) {

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        Rect bounds = new Rect(0, 0, getWidth(), getHeight());
        bounds = props.calculateOverlayParentBounds(bounds);
        setMargins(paddedFrame,
                bounds.left,
                bounds.top,
                getWidth() - bounds.right,
                getHeight() - bounds.bottom);

        Rect r2 = props.calculateChildBounds(bounds);
        r2.offset(-bounds.left, -bounds.top);
        setMargins(paddedChild,
                r2.left,
                r2.top,
                bounds.width() - r2.right,
                bounds.height() - r2.bottom);

        invalidate();
    }

    private void setMargins(View v, int l, int t, int r, int b) {
        // Fresh MATCH_PARENT params replace whatever the inflated layout gave the view, so only
        // these margins position it.
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        llp.setMargins(l, t, r, b);
        v.setLayoutParams(llp);
        v.requestLayout();
    }

    private void showContent() {
        failedView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * hideText makes the failure text GONE rather than INVISIBLE, so it takes no space;
     * showContent passes isOverlay here.
     */
    private void showFailed(boolean hideText) {
        layout.setBitmap(null);
        progressBar.setVisibility(View.INVISIBLE);
        failedView.setVisibility(View.VISIBLE);
        failedText.setVisibility(hideText ? View.GONE : View.VISIBLE);
        layout.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        failedView.setVisibility(View.INVISIBLE);
        layout.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts a load only when props are set and no request is pending, so repeated calls don't
     * stack requests; after releaseResources or clear it can load again. A null URL goes straight
     * to the failed state.
     */
    public void aquireResources() {
		if (props != null && container == null) {
			if (props.getUrl() != null) {
                showLoading();
				String key = ImageUrlUtil.getThumbUrl(getContext(), content);
				String square = ImageUrlUtil.getImageUrl(getContext(), content);
				container = ImageService.loadImage(getContext(), square, key, this);
			} else {
                onErrorResponse(null, null, false);
			}
		}
	}

	/**
	 * Cancels the pending load but, unlike releaseResources, keeps the current bitmap on screen.
	 */
	public void clear() {
		if (container != null) {
			container.cancelRequest();
			container = null;
		}
	}

	public Content getContent() {
		return content;
	}

	public float getContentScrollYPercent() {
		return layout.getContentScrollYPercent();
	}

	public PlayViewStack.StackProps getProps() {
		return props;
	}

	/**
	 * If a thumbnail already arrived, the error is ignored and the thumbnail stays visible.
	 * Internal calls pass a null container, so they always end in the failed state; props must
	 * already be set, because isOverlay is read.
	 */
	@Override public void onErrorResponse(ImageService.ImgContainer container, Throwable error, boolean fromThumb) {
        if (container == null || container.getBitmapThumb() == null) {
            layout.setBitmap(null);
            showFailed(props.isOverlay());
        }
    }

	/**
	 * Every gesture on a hotspot is reported as a click, whatever its gesture code, and any hint
	 * toast still showing is dismissed.
	 */
	@Override public void onGesture(PlayTouchHotspotLayer view, HotSpot hotspot, int gesture) {
		if (onHotspotClickListener != null) {
			onHotspotClickListener.onClick(content, hotspot);
		}

		if (hintToast != null) {
			hintToast.cancel();
		}
	}

	/**
	 * The pressed hotspot is highlighted only when the manager says it is clickable. disallow is
	 * passed on so the bands stop scrolling while a hotspot is held.
	 */
	@Override public void onHotspotStateChange(HotSpot down, boolean clickable, boolean disallow) {
		HotSpot hotspot = null;
		if (clickable) {
			hotspot = down;
		}
		layout.setDownHotspot(hotspot);
		layout.disableScroll(disallow);
	}

	@Override public void onLongPress() {
		// The super call runs this outer view's own long-click handling for a long press anywhere
		// in the bands.
		super.performLongClick();
	}

	/**
	 * Prefers the full bitmap and falls back to the thumbnail. If neither exists, the current
	 * state is left unchanged.
	 */
	@Override public void onResponse(ImageService.ImgContainer container, boolean is90DegreesRotated, boolean fromThumb) {
        Bitmap bitmap = container.getBitmap();
        if (bitmap == null)
            bitmap = container.getBitmapThumb();

        if (bitmap != null) {
            layout.setBitmap(bitmap);
            showContent();
        }
    }

    /**
     * Covers the case where showContent ran before layout and calculatePadding returned early.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (props != null) {
            calculatePadding(props);
        }
    }

	@Override public void onSuggestHint(int value) {
		Integer key = hintMapping.get(value);
		if (key != null) {
			// Kept in a field so a later gesture can cancel it.
			hintToast = Toast.makeText(getContext(), key, Toast.LENGTH_SHORT);
			hintToast.show();
		}
	}

	/**
	 * Leaving the viewport flashes the clickable hotspots, if hints are enabled.
	 */
	@Override public void onViewPortStateChange(boolean inViewport) {
		if (!inViewport) {
			layout.glowButtons();
		}
	}

	/**
	 * Clears the bitmap from all three bands and nulls the container, which lets aquireResources
	 * load again.
	 */
	public void releaseResources() {
		layout.setBitmap(null);
		if (container != null) {
			container.cancelRequest();
			container = null;
		}
	}

	public void setContentScrollY(int scrollY, boolean smoothScroll) {
		// close is always true here, so the header's height is subtracted and the target line
		// lands just below the header band.
		layout.setContentScrollY(scrollY, true, smoothScroll);
	}

	public void setOnHotspotClickListener(PlayViewStack.OnHotspotClickListener onHotspotClickListener) {
		this.onHotspotClickListener = onHotspotClickListener;
	}

	public void setShowHotspotHints(boolean showHotspotHints) {
		layout.setShowHotspotHints(showHotspotHints);
	}

	/**
	 * Compares by identity: passing the same props object again does nothing, while a different
	 * object with equal data reloads everything.
	 */
	void showContent(PlayViewStack.StackProps props, int contentScrollY) {
		if (this.props == props) {
			return;
		}

		this.content = props.getContent();
		this.props = props;
		if (props.isOverlay()) {
			int rgb[] = ColorParser.getRGB(props.getTrigger().overlayBackgroundColour);
            if (rgb == null) rgb = defaultBG;
			paddedFrame.setBackgroundColor(ColorParser.toARGBHex(rgb));
		} else {
			paddedFrame.setBackgroundColor(ColorParser.toARGBHex(defaultBG));
		}

		// Returns early if the view has not been laid out yet; onSizeChanged finishes the job.
		calculatePadding(props);

        showLoading();
		layout.setBitmap(null);
		layout.setContent(content, props.getHotspots(), contentScrollY);

		// The old request is cancelled before container is overwritten with the new one.
		if (container != null) {
			container.cancelRequest();
		}

        if (props.getUrl() != null) {
            String key = ImageUrlUtil.getThumbUrl(getContext(), content);
            String square = ImageUrlUtil.getImageUrl(getContext(), content);
            container = ImageService.loadImage(getContext(), square, key, this);
        } else {
            onErrorResponse(null, null, false);
        }
	}

	/**
	 * Lays its three bands out itself without calling super.onLayout, so nothing is placed until
	 * setContent has supplied content. The scroll band is added last, so it draws above the other
	 * two.
	 */
	public static class InnerFrameLayout extends FrameLayout {

		private Content content;

		private ScrolledView header;
		private ScrolledView scroll;
		private ScrolledView footer;

		public InnerFrameLayout(Context context, AttributeSet attrs) {
			super(context, attrs);

			header = new ScrolledView(context);
			footer = new ScrolledView(context);
			scroll = new ScrolledView(context);
			addView(header);
			addView(footer);
			addView(scroll);
		}

		/**
		 * Sets the disallow-intercept flag on each band, and the flag also passes up to their
		 * parents, so a held hotspot isn't taken over as a scroll.
		 */
		public void disableScroll(boolean disable) {
			header.requestDisallowInterceptTouchEvent(disable);
			footer.requestDisallowInterceptTouchEvent(disable);
			scroll.requestDisallowInterceptTouchEvent(disable);
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

        /**
         * Turns the middle band's pixel offset into content units, then divides by content height.
         * With contentScale 0.5, a scrollY of 300 gives 600 units; over a height of 2400, the
         * result is 0.25. Returns 0 before any content is set.
         */
        public float getContentScrollYPercent() {
            if (content == null) {
                return 0;
            }
            int scrollY = scroll.getScrollY();
            float y = scroll.hotspotLayer.posOnScreenToContentPos(scrollY);
            return y / content.height;
        }

		public void glowButtons() {
			header.glowButtons();
			footer.glowButtons();
			scroll.glowButtons();
		}

		/**
		 * Scale is view width over content width. With a width of 1080, a content width of 720, a
		 * height of 1920, a headerHeight of 100 and a footerHeight of 200, the scale is 1.5: the
		 * header spans 0..150, the footer 1620..1920, and the scroll band fills 150..1620.
		 */
		@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
			if (content != null) {
				int w = r - l;
				int h = b - t;
				float contentScale = (float) w / content.width;
				header.layout(0, 0, w, (int) (headerHeight * contentScale));
				footer.layout(0, h - (int) (contentScale * footerHeight), w, h);
				scroll.layout(0, header.getBottom(), w, footer.getTop());
			}
		}

		private Bitmap bitmap;
		/**
		 * Both heights are in content units, not pixels; 0 means the band has no height.
		 */
		private int headerHeight;
		private int footerHeight;

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			header.setBitmap(bitmap);
			scroll.setBitmap(bitmap);
			footer.setBitmap(bitmap);
		}

		/**
		 * Only type-2 hotspots set the bands, and if several share a location, the last one wins.
		 * With a content height of 3000, a footer hotspot at y 2800 and a header hotspot at y 150,
		 * the bands become 0..150, 150..2800 and 2800..3000. The header and footer get -1, so they
		 * never apply an initial scroll.
		 */
		public void setContent(Content content, List<HotSpot> hotspots, int initialContentScroll) {
			footerHeight = 0;
			headerHeight = 0;
			for (HotSpot hotspot : hotspots) {
				// sticky hotspot: location 4 is the footer, 3 the header
				if (hotspot.type == 2) {
					if (hotspot.location == 4) {
						footerHeight = content.height - hotspot.y;
					}
					if (hotspot.location == 3) {
						headerHeight = hotspot.y;
					}
				}
			}
			this.content = content;
			header.setContent(content, hotspots, 0, headerHeight, -1);
			scroll.setContent(content, hotspots, headerHeight, content.height - footerHeight, initialContentScroll);
			footer.setContent(content, hotspots, content.height - footerHeight, content.height, -1);
			requestLayout();
		}

		public void setContentScrollY(int scrollY, boolean close, boolean smoothScroll) {
			// Turns a content y into pixels. For example, 400 at scale 1.5 gives 600, minus a
			// 150-pixel header gives 450, which is then clamped to the band's scroll range.
			float pos = scroll.hotspotLayer.posOnContentToScreenPos(scrollY);
			if (close) {
				scroll.setClampedScrollY((int) pos - header.getHeight(), smoothScroll);
			} else {
				scroll.setClampedScrollY((int) pos, smoothScroll);
			}
		}

		public void setDownHotspot(HotSpot hotspot) {
			header.setDownHotspot(hotspot);
			scroll.setDownHotspot(hotspot);
			footer.setDownHotspot(hotspot);
		}

		public void setOnGestureListener(PlayGestureManager.OnGestureListener onGestureListener) {
			header.setOnGestureListener(onGestureListener);
			footer.setOnGestureListener(onGestureListener);
			scroll.setOnGestureListener(onGestureListener);
		}

		public void setShowHotspotHints(boolean showHotspotHints) {
			header.setShowHotspotHints(showHotspotHints);
			footer.setShowHotspotHints(showHotspotHints);
			scroll.setShowHotspotHints(showHotspotHints);
		}
	}

	/**
	 * Draws the slice of the bitmap between content rows imageY1 and imageY2, scaled to its width,
	 * then overlays embedded placeholders, the glow animation and the pressed hotspot.
	 * contentScale maps content units to view pixels, and bitmapScale maps bitmap pixels to view
	 * pixels.
	 */
	public static class PlayTouchHotspotLayer extends View {

		private Animation animation;
		private Animation showAnimation;
		private Bitmap bitmap;
		private float bitmapScale;
		private Content content;
		private float contentScale;
		private PlayGestureManager gestureManager;
		private List<HotSpot> hotspots = new ArrayList<HotSpot>();
		private float imageY1;
		private float imageY2;
		private Paint paint = new Paint();
		private float strokeWidth;
		private Transformation trans = new Transformation();

		private boolean showHotspotHints = true;

		private int hotspotBgLinked;
		private int hotspotBorderLinked;

		/**
		 * Parsed sources keyed by hotspot uuid, and decoded icons keyed by drawable resource id,
		 * so neither is redone on every draw.
		 */
		private Map<String, EmbeddedSource> embeddedCache = new HashMap<String, EmbeddedSource>();
		private Map<Integer, Bitmap> iconCache = new HashMap<Integer, Bitmap>();
		private HotSpot touched;

		public PlayTouchHotspotLayer(Context context) {
			super(context);
			Resources resources = context.getResources();
			this.gestureManager = new PlayGestureManager(context, this);
			hotspotBgLinked = ContextCompat.getColor(context, R.color.hotspot_bg_linked_normal);
			hotspotBorderLinked = ContextCompat.getColor(context, R.color.hotspot_border_linked_normal);
			strokeWidth = resources.getDimension(R.dimen.hotspot_editor_stroke_width);
			// Fades from 0 to 0.7 alpha over 300 ms and then plays once in reverse, so one glow
			// lasts about 600 ms.
			showAnimation = new AlphaAnimation(0, 0.7f);
			showAnimation.setDuration(300);
			showAnimation.setRepeatCount(1);
            showAnimation.setRepeatMode(Animation.REVERSE);
		}

		/**
		 * Hotspot coordinates are absolute content positions, so the canvas is first shifted up by
		 * the band's top to line them up with this slice. The final translate moves it back by the
		 * same amount. Alpha is set after each setColor because setColor replaces the alpha too.
		 */
		private void drawClickableHotspot(Canvas canvas, HotSpot hotspot, boolean glow, int alpha) {
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(Paint.Cap.ROUND);
			float hotspotLeft = posOnContentToScreenPos(hotspot.x);
			float hotspotRight = posOnContentToScreenPos(hotspot.x2);
			float hotspotTop = posOnContentToScreenPos(hotspot.y);
			float hotspotBottom = posOnContentToScreenPos(hotspot.y2);
			canvas.translate(0, -posOnContentToScreenPos(imageY1));
			paint.setColor(hotspotBgLinked);
			paint.setAlpha(alpha);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(hotspotLeft, hotspotTop, hotspotRight, hotspotBottom, paint);
			paint.setColor(hotspotBorderLinked);
			paint.setAlpha(alpha);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(hotspotLeft, hotspotTop, hotspotRight, hotspotBottom, paint);
			canvas.translate(0, imageY1 * contentScale);
			paint.setAlpha(255);
		}

		/**
		 * Fills and outlines the hotspot's rectangle, then centres the source icon inside it. The
		 * clip stops an icon larger than the hotspot from spilling over. For a hotspot spanning x
		 * 100..300 and y 50..150, a 48-pixel icon is drawn at (176,76).
		 */
		private void drawEmbeddedPlaceHolder(Canvas canvas, HotSpot hotspot) {

			float hotspotLeft = posOnContentToScreenPos(hotspot.x);
			float hotspotRight = posOnContentToScreenPos(hotspot.x2);
			float hotspotTop = posOnContentToScreenPos(hotspot.y);
			float hotspotBottom = posOnContentToScreenPos(hotspot.y2);
			float centerHotspotX = hotspotLeft + (hotspotRight - hotspotLeft) / 2;
			float centerHotspotY = hotspotTop + (hotspotBottom - hotspotTop) / 2;

			canvas.translate(0, -posOnContentToScreenPos(imageY1));
			paint.setStrokeWidth(strokeWidth);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xffafc0cc);
			canvas.drawRect(hotspotLeft, hotspotTop, hotspotRight, hotspotBottom, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xffc2cfd9);
			canvas.drawRect(hotspotLeft, hotspotTop, hotspotRight, hotspotBottom, paint);

			EmbeddedSource embedType = getEmbeddedType(hotspot);
			Bitmap icon = getEmbeddedIcon(embedType);

			if (icon != null) {
				canvas.save();
				canvas.clipRect(hotspotLeft, hotspotTop, hotspotRight, hotspotBottom);
				canvas.drawBitmap(icon, centerHotspotX - icon.getWidth() / 2, centerHotspotY - icon.getHeight() / 2, paint);
				canvas.restore();
			}

			canvas.translate(0, posOnContentToScreenPos(imageY1));
		}

		/**
		 * A null source falls back to the default icon. Each icon is decoded once and then kept in
		 * iconCache for the life of the layer.
		 */
		private Bitmap getEmbeddedIcon(EmbeddedSource source) {
			int res;
			if (source == null) {
				res = R.drawable.ic_embedded_default;
			} else {
				switch (source) {
					case SOUNDCLOUD:
						res = R.drawable.ic_embedded_soundcloud;
						break;
					case SPOTIFY:
						res = R.drawable.ic_embedded_spotify;
						break;
					case YOUTUBE:
						res = R.drawable.ic_embedded_youtube;
						break;
					case VIMEO:
						res = R.drawable.ic_embedded_vimeo;
						break;
					case UNKNOWN:
						res = R.drawable.ic_embedded_default;
						break;
					default:
						res = R.drawable.ic_embedded_default;
						break;
				}
			}

			Bitmap bitmap = iconCache.get(res);
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(), res);
				iconCache.put(res, bitmap);
			}
			return bitmap;
		}

		/**
		 * Returns null for any hotspot whose type is not 7.
		 */
		private EmbeddedSource getEmbeddedType(HotSpot hotspot) {
			EmbeddedSource src = null;
			// type 7: embedded media hotspot
			if (hotspot.type == 7) {
				src = embeddedCache.get(hotspot.uuid);
				if (src == null) {
					src = EmbeddedSource.parse(hotspot.externalUrl);
					embeddedCache.put(hotspot.uuid, src);
				}
			}
			return src;
		}

		/**
		 * Restarts the shared animation; onDraw keeps invalidating until it ends.
		 */
		private void glowButtons() {
			if (showHotspotHints) {
				animation = showAnimation;
				showAnimation.startNow();
				invalidate();
			}
		}

		private boolean hotspotContains(HotSpot hotspot, float x, float y) {
			// The test uses strict comparisons, so a point exactly on an edge does not count as a
			// hit.
			return x > hotspot.x && x < hotspot.x2 && y > hotspot.y && y < hotspot.y2;
		}

		private boolean hotspotWithin(HotSpot hotspot, float y1, float y2) {
			// Inclusive overlap test: a hotspot that only touches the slice edge still counts as
			// visible.
			return !(hotspot.y2 < y1 || hotspot.y > y2);
		}

		/**
		 * Reads getWidth, so both scales are 0 before the first layout; onLayout calls this again
		 * once the width is known.
		 */
		private void invalidateScale() {
			if (content != null) {
				contentScale = (float) getWidth() / content.width;
			}
			if (bitmap != null) {
				bitmapScale = (float) getWidth() / bitmap.getWidth();
			}
		}

		private boolean isClickable(HotSpot hotspot) {
			// Header and footer hotspots are never highlighted.
			return hotspot != null && !hotspot.isHeaderOrFooter();
		}

		private void setOnGestureListener(PlayGestureManager.OnGestureListener onGestureListener) {
			gestureManager.setOnGestureListener(onGestureListener);
		}

		/**
		 * Both axes are divided by the same contentScale, since content is scaled evenly to the
		 * view width; adding imageY1 turns a slice-relative y into an absolute one. At scale 1.5,
		 * a touch at (300,90) in a slice starting at 150 maps to (200,210). The first hotspot in
		 * list order wins where hotspots overlap.
		 */
		protected HotSpot getForLocation(float x, float y) {
			float xd = posOnScreenToContentPos(x);
			float yd = posOnScreenToContentPos(y);

			yd = yd + imageY1;

			for (HotSpot hotspot : hotspots) {
				if (hotspotContains(hotspot, xd, yd)) {
					return hotspot;
				}
			}
			return null;
		}

		@Override protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (bitmap != null) {
				// Slice bounds go from content units to bitmap pixels. With a content width of
				// 720, a bitmap width of 360 and a view width of 1080, imageY1 150 becomes 225
				// screen pixels and then 75 bitmap pixels.
				float y1 = posOnContentToBitmapPos(imageY1);
				float y2 = posOnContentToBitmapPos(imageY2);
				Rect src = new Rect(0, (int) y1, bitmap.getWidth(), (int) y2);
				RectF dst = new RectF(0, 0, getWidth(), getHeight());
				paint.setFilterBitmap(true);
				canvas.drawBitmap(bitmap, src, dst, paint);
			}

			for (HotSpot hotspot : hotspots) {
				if (hotspot.type == 7) {
					drawEmbeddedPlaceHolder(canvas, hotspot);
				}
			}

			if (animation != null && showHotspotHints) {
				long time = AnimationUtils.currentAnimationTimeMillis();
				animation.getTransformation(time, trans);
				// A zero alpha, as at the start or end of a glow, skips the highlight pass
				// entirely.
				if (trans.getAlpha() != 0.0f) {
					for (HotSpot hotspot : hotspots) {
						if (isClickable(hotspot) && hotspotWithin(hotspot, imageY1, imageY2)) {
							drawClickableHotspot(canvas, hotspot, true, (int) (255 * trans.getAlpha()));
						}
					}
				}
			}

			if (touched != null && showHotspotHints && isClickable(touched)) {
				drawClickableHotspot(canvas, touched, false, 200);
			}

			// Keeps scheduling frames while the glow runs, since nothing else would redraw it.
			if (animation != null && !animation.hasEnded()) {
				invalidate();
			}
		}

		@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			invalidateScale();
		}

		/**
		 * Height is the slice's content span scaled to the given width, so the middle band's child
		 * can be taller than its viewport. For example, 1080/720 × (2800−150) gives 3975.
		 */
		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (content != null) {
				int width = MeasureSpec.getSize(widthMeasureSpec);
				int height = (int) ((float) width / content.width * (imageY2 - imageY1));
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

		@Override public boolean onTouchEvent(MotionEvent event) {
			boolean gestureHandled = gestureManager.onTouch(event);
			if (gestureHandled) {
				// A redraw shows any change to the pressed-hotspot highlight that the gesture
				// caused.
				invalidate();
			}
			return gestureHandled;
		}

		/**
		 * Goes through screen pixels, so it needs both scales set; before that, dividing by a zero
		 * bitmapScale gives infinity.
		 */
		public float posOnContentToBitmapPos(float y) {
			return posOnScreenToBitmapPos(contentScale * y);
		}

		public float posOnContentToScreenPos(float y) {
			return contentScale * y;
		}

		public float posOnScreenToBitmapPos(float y) {
			return y / bitmapScale;
		}

		public float posOnScreenToContentPos(float y) {
			return y / contentScale;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			invalidateScale();
			invalidate();
		}

		public void setContent(Content content, List<HotSpot> hotspots, float imageY1, float imageY2) {
			this.content = content;
			this.hotspots = hotspots;
			this.imageY1 = imageY1;
			this.imageY2 = imageY2;
			invalidateScale();
			invalidate();
			// A relayout is needed because the measured height depends on the new imageY range.
			requestLayout();
		}

		public void setDownHotspot(HotSpot hotspot) {
			touched = hotspot;
			invalidate();
		}

		public void setShowHotspotHints(boolean showHotspotHints) {
			this.showHotspotHints = showHotspotHints;
		}
	}

	private class OverlayClickListener implements OnClickListener {

		@Override public void onClick(View v) {
			if (onHotspotClickListener != null) {
				onHotspotClickListener.onOverlayClick(content);
			}
		}
	}

	/**
	 * Wraps one hotspot layer. initialContentScroll holds a pending scroll in content units, with
	 * -1 meaning none is pending.
	 */
	private static class ScrolledView extends ScrollView {

		private ObjectAnimator smoothScroll;
		private int initialContentScroll = -1;
		private PlayTouchHotspotLayer hotspotLayer;

		public ScrolledView(Context context) {
			super(context);
			this.hotspotLayer = new PlayTouchHotspotLayer(context);
			addView(hotspotLayer);
		}

		/**
		 * Animates the scrollY property over 750 ms, cancelling any running animation first so two
		 * don't fight over the position.
		 */
		public void customSmoothScrollTo(int scrollY) {
			if (smoothScroll != null) {
				smoothScroll.cancel();
			}
			smoothScroll = ObjectAnimator.ofInt(this, "scrollY", scrollY);
			smoothScroll.setDuration(750);
			smoothScroll.start();
		}

		public void glowButtons() {
			hotspotLayer.glowButtons();
		}

		/**
		 * The pending scroll waits for layout because clamping needs the child's measured height
		 * and the layer's scale. It is reset afterwards, so it runs only once.
		 */
		@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			if (initialContentScroll != -1) {
				int y = (int) hotspotLayer.posOnContentToScreenPos(initialContentScroll);
				setClampedScrollY(y, false);
				initialContentScroll = -1;
			}
		}

		public void setBitmap(Bitmap bitmap) {
			hotspotLayer.setBitmap(bitmap);
		}

		/**
		 * The upper bound is the child's height minus this view's height, never below 0. For
		 * example, with a 3975-pixel child in a 1470-pixel band, 3000 clamps to 2505 and -20
		 * clamps to 0.
		 */
		public void setClampedScrollY(int scrollY, boolean smoothScroll) {
			int height = getChildCount() > 0 ? getChildAt(0).getMeasuredHeight() : 0;
			int childHeight = height;
			int maxY = Math.max(0, childHeight - getHeight());
			if (scrollY > maxY) {
				scrollY = maxY;
			} else {
				if (scrollY < 0) {
					scrollY = 0;
				}
			}
			if (smoothScroll) {
				customSmoothScrollTo(scrollY);
			} else {
				scrollTo(getScrollX(), scrollY);
			}
		}

		/**
		 * The requested layout pass is what applies the stored initial scroll, in onLayout.
		 */
		public void setContent(Content content, List<HotSpot> hotspots, float y1, float y2, int initialContentScroll) {
			this.initialContentScroll = initialContentScroll;
			hotspotLayer.setContent(content, hotspots, y1, y2);
			requestLayout();
		}

		public void setDownHotspot(HotSpot hotspot) {
			hotspotLayer.setDownHotspot(hotspot);
		}

		public void setOnGestureListener(PlayGestureManager.OnGestureListener onGestureListener) {
			hotspotLayer.setOnGestureListener(onGestureListener);
		}

		public void setShowHotspotHints(boolean showHotspotHints) {
			hotspotLayer.setShowHotspotHints(showHotspotHints);
		}
	}
}
