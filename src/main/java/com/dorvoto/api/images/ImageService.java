/*
 * Static helpers that start Glide image loads and report their results through small listener
 * classes. The loadImage and loadRes variants decode into an off-screen NoOpTarget. A
 * RequestListener stores each decoded bitmap in an ImgContainer and then calls the caller's
 * ImgListener. The container also keeps the Glide target, so cancelRequest can clear the load.
 * cacheImage only warms the cache and reports through CacheListener, while loadAppIcon, loadAvatar
 * and loadThumb load straight into an ImageView, with thumbnail placeholder and error drawables
 * built lazily and shared.
 */
package com.dorvoto.api.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.dorvoto.R;

import java.io.File;

public class ImageService {

    // public
    public static void cacheImage(Context ctx, String url, CacheListener listener, boolean isPurePic) {
        // Pure pictures are decoded to a Bitmap before the listener fires, so a corrupt image
        // counts as not cached. Otherwise downloadOnly fetches the source into the disk cache
        // without decoding, and a File is delivered instead.
        if (isPurePic) {
            CacheOnlyListener<Bitmap> cacheTarget = new CacheOnlyListener<>(listener);
            DrawableTypeRequest<String> request = Glide.with(ctx).load(url);
            // SOURCE keeps the original downloaded bytes on disk rather than a resized or
            // transformed result, so later loads of the same URL at any size can reuse them.
            request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            request.asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(cacheTarget);
        } else {
            CacheOnlyListener<File> cacheTarget = new CacheOnlyListener<>(listener);
            DrawableTypeRequest<String> request = Glide.with(ctx).load(url);
            request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            // downloadOnly gives cacheTarget the cached File once the source is on disk; the
            // CacheOnlyListener then turns that into onCached.
            request.downloadOnly(cacheTarget);
        }
    }

    /**
     * Glide's disk cache clear deletes files and blocks until it is done, so callers must run this
     * off the main thread.
     */
    public static void clearDiskCacheBlocking(Context ctx) {
        Glide.get(ctx).clearDiskCache();
    }

    /**
     * Glide expects the memory clear on the main thread; it drops the memory cache and bitmap
     * pool, so later loads are decoded again.
     */
    public static void clearMemCache(Context ctx) {
        Glide.get(ctx).clearMemory();
    }

    /**
     * SIZE_ORIGINAL together with dontTransform decodes the icon at its source pixel size with no
     * crop or fit, leaving any scaling to the ImageView.
     */
    public static void loadAppIcon(Context ctx, ImageView target, String icon) {
        DrawableTypeRequest<String> request = Glide.with(ctx).load(icon);
        request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        request.asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .dontTransform()
                .into(target);
    }

    /**
     * The default avatar shows while loading and again on failure, so a missing or broken URL
     * still leaves a valid image in the view.
     */
    public static void loadAvatar(Context ctx, ImageView target, String url) {
        DrawableTypeRequest<String> request = Glide.with(ctx).load(url);
        request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        request.asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .dontTransform()
                .into(target);
    }
    
    /**
     * Loads a Uri off-screen. A maxWidth and maxHeight of -1 both mean original size, and
     * LimitFitCenter only shrinks bitmaps larger than the requested size. UriCallbackListener
     * reports every result with isThumb false.
     */
    public static ImgContainer
    loadImage(final Context ctx, final Uri uri,
              final ImgListener listener, final boolean cacheToDisk,
              final int maxWidth, final int maxHeight) {
        // The container is returned before the load finishes; its bitmap fields stay null until
        // the listener fills them.
        final ImgContainer container = new ImgContainer();
        
        final UriCallbackListener callback = new UriCallbackListener(container, listener);
        final DrawableTypeRequest<Uri> request = Glide.with(ctx).load(uri);
        // With cacheToDisk false nothing is written to disk, so a repeat call must fetch the
        // source again unless the memory cache still holds the result.
        request.diskCacheStrategy(cacheToDisk ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE);
        // into starts the request and returns the target passed in, which is the handle
        // Glide.clear needs later.
        final Target<Bitmap> baseTarget = request
                .asBitmap()
                .transform(new LimitFitCenter(ctx))
                .diskCacheStrategy(cacheToDisk ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE)
                .listener(callback)
                .into(maxWidth == -1 && maxHeight == -1 ? new NoOpTarget()
                                                        : new NoOpTarget(maxWidth, maxHeight));
        // Without this, cancelRequest on the returned container would do nothing because its
        // target would still be null.
        container.setTarget(baseTarget);
        
        return container;
    }

    public static ImgContainer loadImage(final Context ctx, final String url,
                                         final ImageService.ImgListener listener,
                                         final boolean cacheToDisk) {
        // -1 on both axes makes NoOpTarget ask for the original size.
        return loadImage(ctx, url, listener, cacheToDisk, -1, -1);
    }

    /**
     * Same flow as the Uri variant, but with CallbackManagerListener and no thumbnail URL. Every
     * success is therefore reported as the full image, and any failure sets largeFailed, which
     * silences later responses for this request.
     */
    public static ImgContainer loadImage(final Context ctx, final String url,
                                         final ImageService.ImgListener listener,
                                         final boolean cacheToDisk, final int maxWidth,
                                         final int maxHeight) {
        final ImgContainer container = new ImgContainer();
        final CallbackManagerListener callback = new CallbackManagerListener(container, listener, url, null);
        final DrawableTypeRequest<String> request = Glide.with(ctx).load(url);
        request.diskCacheStrategy(cacheToDisk ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE);
        final Target<Bitmap> baseTarget = request
                .asBitmap()
                .transform(new LimitFitCenter(ctx))
                .diskCacheStrategy(cacheToDisk ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE)
                .listener(callback)
                .into(maxWidth == -1 && maxHeight == -1 ? new NoOpTarget()
                                                         : new NoOpTarget(maxWidth, maxHeight));
        container.setTarget(baseTarget);

        return container;
    }

    
    /**
     * Starts the full image with a thumbnail request attached, and both share one
     * CallbackManagerListener that tells them apart by comparing the model string with imgThumb.
     * If imgThumb equals url, the constructor drops it and every result counts as full.
     */
    public static ImgContainer loadImage(final Context ctx, final String url,
                                         final String imgThumb,
                                         final ImageService.ImgListener listener) {
        final ImgContainer container = new ImgContainer();
        final CallbackManagerListener callback = new CallbackManagerListener(container, listener, url, imgThumb);
        
        // One RequestManager serves both requests, so they are bound to the same Context
        // lifecycle.
        final RequestManager manager = Glide.with(ctx);
        final DrawableTypeRequest<String> thumbDrawableRequest = manager.load(imgThumb);
        thumbDrawableRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        final BitmapTypeRequest<String> thumbRequest = thumbDrawableRequest.asBitmap();
        thumbRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        // Attaching the shared listener here is what lets thumbnail successes reach the
        // ImgListener with isThumb true.
        thumbRequest.listener(callback);
        
        final DrawableTypeRequest<String> request = manager.load(url);
        request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        // Unlike the sized variants, no transform is applied and the size is always original.
        final Target<Bitmap> baseTarget = request
            .asBitmap()
            .thumbnail(thumbRequest)
            .listener(callback)
            .into(new NoOpTarget());
        
        container.setTarget(baseTarget);

        return container;
    }
    
    /**
     * Decodes a drawable resource at original size. IMMEDIATE priority lets it run ahead of queued
     * lower-priority loads, such as network images.
     */
    public static ImgContainer loadRes(final Context ctx, final int id,
            final ImageService.ImgListener listener) {
        final ImgContainer container = new ImgContainer();
        
        final ResourceCallbackListener callback =
                new ResourceCallbackListener(container, listener);
        final DrawableTypeRequest<Integer> request = Glide.with(ctx).load(id);
        request.priority(Priority.IMMEDIATE);
        final Target<Bitmap> baseTarget = request
        		.asBitmap()
        		.listener(callback)
        		.into(new NoOpTarget());
        container.setTarget(baseTarget);
        
        return container;
    }

    public static void loadThumb(Context ctx, ImageView target, String img) {
        // A null img shows the shared placeholder directly, without starting a Glide request.
        if (img == null) {
            target.setImageDrawable(getThumbPlaceHolderDrawable(ctx));
        } else {
            DrawableTypeRequest<String> request = Glide.with(ctx).load(img);
            request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            // The 0.15 threshold means the bitmap is left uncropped when its width-to-height ratio
            // is within 0.15 of the view's ratio.
            request.asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(getThumbPlaceHolderDrawable(ctx))
                    .error(getThumbErrorDrawable(ctx))
                    .transform(new CropToImageView(ctx, .15f))
                    .into(target);
        }
    }
    
    // statics
    private static Drawable THUMB_PLACEHOLDER;
    /**
     * Built once and reused for every thumbnail; being synchronized, concurrent first calls create
     * only one. The Context passed on the first call is the one used to load the resource.
     */
    private synchronized static Drawable getThumbPlaceHolderDrawable(Context ctx) {
        if (THUMB_PLACEHOLDER == null) {
        	THUMB_PLACEHOLDER =  new CenteredDrawable(ctx, R.drawable.img_loading_place_holder);
        }
        return THUMB_PLACEHOLDER;
    }
    
    private static Drawable THUMB_ERROR;
    /**
     * Uses the same lazy, synchronized pattern as the placeholder, for the drawable shown when a
     * thumbnail fails.
     */
    private synchronized static Drawable getThumbErrorDrawable(Context ctx) {
        if (THUMB_ERROR == null) {
        	THUMB_ERROR = new CenteredDrawable(ctx, R.drawable.img_failed_place_holder);
        }
        return THUMB_ERROR;
    }
    
    // container for image
    public static class ImgContainer {
        /**
         * thumb and full are written only through setBitmap by the request listeners, and each
         * stays null until its own load succeeds.
         */
        public Bitmap thumb;
        public Bitmap full;
        /**
         * Set by the loaders right after into(); the container holds no target until then.
         */
        private Target<?> target;
        
        /**
         * Clearing the target cancels a running load or releases a finished one; the bitmaps
         * already stored in thumb and full stay referenced here.
         */
        public void cancelRequest() {
            if (target != null) {
                Glide.clear(target);
            }
        }
        
        public Bitmap getBitmap() {
            return full;
        }
        
        public Bitmap getBitmapThumb() {
            return thumb;
        }

        /**
         * isThumb decides the slot, so a thumbnail never overwrites the full bitmap and the
         * reverse.
         */
        public void setBitmap(Bitmap map, boolean isThumb) {
            if (isThumb) {
                thumb = map;
            } else {
                full = map;
            }
        }
        
        public void setTarget(Target<?> target) {
            this.target = target;
        }
    }
    
    /**
     * Interface for classes that want to listen for image loading responses
     */
    public interface ImgListener {
        /**
         * Called after a successful image retrieval
         */
        public void onResponse(ImgContainer holder,
                               boolean fromMemCache,
                               boolean isThumb);

        /**
         * Called if something went wrong during image retrieval
         */
        public void onErrorResponse(ImgContainer holder,
                                    Throwable err,
                                    boolean isThumb);
    }
    
    /**
     * Interface for classes that want to listen for caching works specifically
     */
    public interface CacheListener {

        /**
         * Called as soon as the file is really cached and ready to read
         */
        public void onCached();

        /**
         * Called if something went wrong
         */
        public void onNotCached();
    }
    
    ////////////////////////////////////////
    // Target, listener and transformers //
    ////////////////////////////////////////

    private static class CacheOnlyListener<T> extends SimpleTarget<T> {
        /**
         * The CacheListener receives exactly the outcome events that this target observes.
         */
        private CacheListener listener;
        /**
         * Records that onResourceReady ran, so the clear it triggers is not also reported as a
         * failure.
         */
        private boolean   cached;
        
        public CacheOnlyListener(CacheListener listener) {
            this.listener = listener;
        }

        /**
         * Glide calls this when the target is cleared; only a clear that happens before success
         * counts as not cached.
         */
        public void onLoadCleared(Drawable placeholder) {
            // check if we've reached onResourceReady
            if (!cached) {
                listener.onNotCached();
            }
        }
        
        /**
         * Covers both a failed download and, for the bitmap path, a failed decode.
         */
        public void onLoadFailed(Exception e, Drawable failDrawable) {
            listener.onNotCached();
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void onResourceReady(T res, GlideAnimation<? super T> ani) {
            // Must be set before Glide.clear, because clearing the target calls onLoadCleared,
            // which would otherwise report onNotCached.
            cached = true;
            // Releases the in-memory resource at once, since only the cached copy matters to the
            // caller.
            Glide.clear(this);
            
            listener.onCached();
        }
    }
    
    /**
     * Discards the bitmap it receives; when clearOnLoad is true it clears itself on arrival so the
     * resource can be released.
     */
    private static class BasicTarget extends SimpleTarget<Bitmap> {
        private boolean clearOnLoad;
        
        public BasicTarget(boolean clearOnLoad) {
            this.clearOnLoad = clearOnLoad;
        }
        @Override
        public void onResourceReady(Bitmap res,
                                    GlideAnimation<? super Bitmap> ani) {
            if (clearOnLoad) {
                Glide.clear(this);
            }
        }
    }
    
    /**
     * A manager to handle the following cases:<ul>
     *   <li>Success loading of at least thumb</li>
     *   <li>Fail on master bitmap but success loading thumb</li>
     * </ul>
     */
    private static class CallbackManagerListener
            implements RequestListener<String, Bitmap> {
        /**
         * Becomes true on the first failure of any model that is not the thumbnail and is never
         * reset, which blocks every later onResponse.
         */
        private boolean      largeFailed;
        private ImgListener  listener;
        private ImgContainer container;
        private String       url;
        private String       thumbUrl;
        
        /**
         * When url and thumbUrl are the same, thumbUrl is treated as absent, so a shared model is
         * routed to the full slot.
         */
        private CallbackManagerListener(ImgContainer container,
                                        ImgListener listener,
                                        String url, String thumbUrl) {
            this.container = container;

            // no thumb if it is the same as the base URL
            if (url != null && url.equals(thumbUrl)) {
                thumbUrl = null;
            }

            this.listener = listener;
            this.url     = url;
            this.thumbUrl = thumbUrl;
        }
        
        /**
         * This constructor leaves url and thumbUrl null, so every model is treated as the full
         * image.
         */
        private CallbackManagerListener(ImgContainer container,
                ImgListener listener) {
			this.container = container;
			this.listener = listener;
		}

		@Override
        public boolean onException(Exception e, String model,
                                   Target<Bitmap> target, boolean isFirstResource) {
            // A null model counts as the full image; when thumbUrl is null, every failure counts
            // as full.
            boolean isThumb = model != null && model.equals(thumbUrl);
            
            // always keep track of the large URL failing
            largeFailed |= !isThumb;
            // Thumbnail failures are never reported, since the full image may still arrive.
            if (!isThumb && listener != null) {
                // we can signal to the large listener already
                listener.onErrorResponse(container, e, isThumb);
            }
            
            // Returning false lets Glide go on to the target's own failure handling.
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, String model,
                                       Target<Bitmap> target, boolean isFromMemoryCache,
                                       boolean isFirstResource) {
            // Comparing with thumbUrl picks the container slot and the isThumb flag passed on.
            boolean isThumb = model.equals(thumbUrl);
            
            // The bitmap is stored even when the listener stays silent, so a thumbnail that
            // arrives after the full image failed is still readable from the container.
            container.setBitmap(resource, isThumb);

            // Example: the thumbnail arrives (onResponse, isThumb true), then the full image fails
            // (onErrorResponse), and nothing more is sent. If the full image fails first, a later
            // thumbnail is stored but not announced.
            boolean callWithResult = !largeFailed;
            
            // signal unless the large image has already failed
            if (callWithResult && listener != null) {
                listener.onResponse(container, isFromMemoryCache, isThumb);
            }
            // false lets Glide also hand the bitmap to the NoOpTarget, which ignores it.
            return false;
        }
        
    }
    
    /**
     * Reports every result as the full image. The listener is called without a null check, so
     * loadRes must be given one.
     */
    private static class ResourceCallbackListener
    	implements RequestListener<Integer, Bitmap> {
    	private ImgContainer container;
    	private ImgListener listener;
    	
    	public ResourceCallbackListener(ImgContainer container,
    			ImgListener listener) {
    		this.container = container;
    		this.listener  = listener;
    	}
    	
		@Override
		public boolean onException(Exception e, Integer model,
				Target<Bitmap> target, boolean isFirstResource) {
			listener.onErrorResponse(container, e, false);
			return false;
		}

		@Override
		public boolean onResourceReady(Bitmap resource, Integer model,
				Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
			container.setBitmap(resource, false);
			listener.onResponse(container, isFromMemoryCache, false);
			return false;
		}
    	
    }
    
    /**
     * Callback for images loaded from a uri
     */
    private static class UriCallbackListener implements RequestListener<Uri, Bitmap> {
        /**
         * Like ResourceCallbackListener, it calls the listener without a null check and always
         * passes isThumb false.
         */
        private ImgListener  listener;
        private ImgContainer container;
        
        public UriCallbackListener(ImgContainer con, ImgListener list) {
            container = con;
            listener  = list;
        }

        @Override
        public boolean onException(Exception e, Uri model,
                                   Target<Bitmap> target,
                                   boolean isFirstResource) {
            listener.onErrorResponse(container, e, false);
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Uri model,
                                       Target<Bitmap> target, boolean isFromMemoryCache,
                                       boolean isFirstResource) {
            container.setBitmap(resource , false);

            listener.onResponse(container, isFromMemoryCache, false);
            return false;
        }
        
    }

    /**
     * An empty target to be passed to glide
     */
    private static class NoOpTarget extends SimpleTarget<Bitmap> {
        /**
         * SIZE_ORIGINAL asks Glide to decode at source dimensions instead of waiting for a view to
         * report its size.
         */
        public NoOpTarget() {
            super(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }

        /**
         * -1 on either axis maps to SIZE_ORIGINAL, so (800, -1) requests a width of 800 and the
         * original height.
         */
        public NoOpTarget(int w, int h) {
            super(w == -1 ? Target.SIZE_ORIGINAL : w,
                  h == -1 ? Target.SIZE_ORIGINAL : h);
        }

        /**
         * The RequestListener is called before this and has already taken the bitmap, so this
         * target keeps nothing.
         */
        @Override
        public void onResourceReady(Bitmap resource,
                                    GlideAnimation<? super Bitmap> animation) {
            // noop
        }
    }

    /**
     * FitCenter unless the image is already smaller than the View you want
     * to display it in.
     */
    public static class LimitFitCenter extends FitCenter {

        public LimitFitCenter(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform,
                                   int outWidth, int outHeight) {

            // Example: a 400x300 bitmap for an 800x600 output is returned as it is, while a
            // 1600x1200 bitmap goes to FitCenter and comes back as 800x600.
            if (toTransform.getHeight() > outHeight
                    || toTransform.getWidth() > outWidth) {
                // only FitCenter when the image is too big
                return super.transform(pool, toTransform, outWidth, outHeight);
            } else {
                return toTransform;
            }

        }

    }
    
    // CODE FOR THUMBNAILS ONLY
    private static class CropToImageView extends BitmapTransformation {
    	public String url;
    	/**
    	 * The largest gap between the image and view width-to-height ratios that is still left
    	 * uncropped.
    	 */
    	private float ratioDiffThreshold;
    	
    	public CropToImageView(Context ctx, float ratioDiffSensibility) {
    		super(ctx);
    		this.ratioDiffThreshold = ratioDiffSensibility;
    	}

        @Override
        public String getId() {
            // The fixed id ignores ratioDiffThreshold, so Glide's caches treat results from every
            // instance alike.
            return "crop-size-for-imageview";
        }

		@Override
		protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth,
				int outHeight) {
			
			// we process image only if the ratio between output and bitmap is notable
			double ratioImg = (float) toTransform.getWidth() / (float) toTransform.getHeight();
			// Both ratios are width divided by height, so a larger value means a wider shape.
			double ratioOut = (float) outWidth / (float) outHeight;
			
			
			// Example: with a 0.15 threshold, an image ratio of 1.50 and a view ratio of 1.60
			// differ by 0.10, so the bitmap is returned untouched.
			if (Math.abs(ratioOut - ratioImg) < ratioDiffThreshold) {
				return toTransform;
			}

			// Example: a 1000x1000 image for a 2.0 view gives targetHeight 1000 / 2.0 = 500.
			if (ratioOut >= ratioImg) {
				// keep full width, crop on height
				int targetHeight = (int) (toTransform.getWidth() / ratioOut);
				
				// Cropping starts at y 0, so the top part of the image is kept, not its centre.
				return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), targetHeight);
			} else {
				// keep full height, crop on width
				int targetWidth = (int) (ratioOut * toTransform.getHeight());
				
				// Example: a 1000x1000 image for a 0.5 view gives targetWidth 500 and starts at x
				// 500 - 250 = 250, keeping the middle 500 columns.
				return Bitmap.createBitmap(toTransform, toTransform.getWidth() / 2 - targetWidth / 2, 0, targetWidth, toTransform.getHeight());
			}
		}
    	
    }

}
