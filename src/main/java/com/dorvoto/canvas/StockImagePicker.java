/*
 * Lets the user pick a stock image from a provider chosen by the "tool" intent extra, shows the
 * results in a staggered grid, and returns the picked image's URLs, extension and size as the
 * activity result. Search confirmation, closing the search, retrying after a failure and scrolling
 * to the grid's footer all go through load. It records the request in the tool's ProviderCache and
 * starts or restarts the single loader with id 0. ImageLoader serves the page from the cache or
 * the provider on a background thread, onLoadFinished stores it, and updateViews picks which view
 * to show. The caches sit in a static map, so results and the last search outlive the activity
 * instance for the same tool.
 */
package com.dorvoto.canvas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.canvas.stock.StockImageData;
import com.dorvoto.canvas.stock.StockImageProvider;
import com.dorvoto.canvas.stock.providers.IconFinderProvider;
import com.dorvoto.canvas.stock.providers.RandomUserProvider;
import com.dorvoto.canvas.stock.providers.UnsplashProvider;
import com.dorvoto.canvas.view.SearchToolbar;
import com.dorvoto.canvas.view.StockPhotoView;
import com.dorvoto.canvas.view.ToolMenu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StockImagePicker extends AppCompatActivity implements
		LoaderManager.LoaderCallbacks<List<StockImageData>>, View.OnClickListener,
		SearchToolbar.OnSearchListener {
	/**
	 * One cache per tool, shared by every instance of this activity in the process, so reopening
	 * the picker for a tool shows its earlier results without fetching again.
	 */
	private static Map<ToolMenu.Tool, ProviderCache> CACHES = new HashMap<>();
	private ProviderCache cache;
	private View failedView;
	private GalleryAdaptor galleryAdapter;
	private View loadingView;
	private StaggeredGridLayoutManager manager;
	private View noResults;
	private StockImageProvider provider;
	private RecyclerView recyclerGallery;
	/**
	 * A null value means no search text; it is used before any search and after the search is
	 * closed, and it keys its own cache entry.
	 */
	private String search;
	private SearchToolbar toolbar;
	
	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a non-null string.
	 */
	static boolean compare(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Sets the field first so that updateViews reads the new search's cache. setLoading clears the
	 * failure flag so the spinner shows instead of the failure view. An existing loader is
	 * restarted only when it is not already loading or holding this same search and page, which
	 * avoids duplicate fetches of the same request.
	 */
	private void load(String search, int page) {
		this.search = search;
		Bundle bundle = new Bundle();
		bundle.putString("search", search);
		bundle.putInt("page", page);
		cache.setLoading(search);
		LoaderManager supportLoaderManager = getSupportLoaderManager();
		ImageLoader loader = (ImageLoader) supportLoaderManager.<List<StockImageData>>getLoader(0);
		if (loader == null) {
			supportLoaderManager.initLoader(0, bundle, this);
		} else if (!loader.isLoadingOrLoaded(search, page)) {
			supportLoaderManager.restartLoader(0, bundle, this);
		}
		updateViews(cache);
	}

	/**
	 * canPage example: if the provider's page size is 20, the last stored page has 20 items, at
	 * least one page is stored and the last load did not fail, the footer is shown; a last page of
	 * 7 items means there are no more pages. All four views are hidden first, then exactly one is
	 * shown. With no images, a stored page means an empty result, no pages plus a failure means
	 * the failure view, and otherwise the spinner.
	 */
	private void updateViews(ProviderCache cache) {
		List<StockImageData> all = cache.getAll(search);
		int lastPageSize = cache.lastPageSize(search);
		boolean lastLoadFailed = cache.lastLoadFailed(search);
		boolean canPage = lastPageSize == this.provider.pageSize()
				&& cache.getPageCount(search) > 0 && !lastLoadFailed;
		this.galleryAdapter.setData(all, canPage,
				this.provider.getIconPadding(getResources()));
		this.loadingView.setVisibility(View.INVISIBLE);
		this.failedView.setVisibility(View.INVISIBLE);
		this.recyclerGallery.setVisibility(View.INVISIBLE);
		this.noResults.setVisibility(View.INVISIBLE);
		if (all.size() == 0) {
			if (cache.getPageCount(search) > 0) {
				this.noResults.setVisibility(View.VISIBLE);
				return;
			}
			if (cache.lastLoadFailed(search)) {
				this.failedView.setVisibility(View.VISIBLE);
				return;
			} else {
				this.loadingView.setVisibility(View.VISIBLE);
				return;
			}
		}
		this.recyclerGallery.setVisibility(View.VISIBLE);
	}

	/**
	 * Tapping the failure view retries the first page of the current search.
	 */
	public void onClick(View v) {
		if (v == this.failedView) {
			load(this.search, 0);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_photo_picker);
		// Any tool other than the three handled below falls back to Unsplash.
		ToolMenu.Tool tool = (ToolMenu.Tool) getIntent().getSerializableExtra("tool");
		switch (tool) {
		case IMG_ICON_FINDER:
			this.provider = new IconFinderProvider();
			break;
		case IMG_UNSPLASH:
			this.provider = new UnsplashProvider();
			break;
		case IMG_RANDOM_USER:
			this.provider = new RandomUserProvider();
			break;
		default:
			this.provider = new UnsplashProvider();
			break;
		}
		this.cache = CACHES.get(tool);
		if (this.cache == null) {
			this.cache = new ProviderCache();
			CACHES.put(tool, this.cache);
		}
		this.toolbar = (SearchToolbar) findViewById(R.id.search_toolbar);
		this.toolbar.addOnSearchListener(this);
		this.toolbar.getBaseToolbar().setTitle(this.provider.getTitle());
		this.toolbar.getBaseToolbar().setNavigationIcon(
				R.drawable.icon_cancel_white_24dp);
		setSupportActionBar(this.toolbar.getBaseToolbar());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		this.recyclerGallery = (RecyclerView) findViewById(R.id.image_grid);
		this.loadingView = findViewById(R.id.loading);
		this.noResults = findViewById(R.id.no_results);
		this.failedView = findViewById(R.id.load_failed);
		this.failedView.setOnClickListener(this);
		// The search is restored from the tool's cache, so the toolbar reopens with the last
		// search that finished loading.
		this.search = this.cache.getLastSearch();
		if (this.search != null) {
			this.toolbar.showSearch(false, this.search);
		}
		this.galleryAdapter = new GalleryAdaptor(this);
		this.galleryAdapter
				.setOnItemClickListener(new GalleryAdaptor.OnItemClickListener() {
					public void onClick(StockImageData data) {
						Intent intent = new Intent();
						intent.putExtra("stock-thumb", data.getThumbUrl());
						intent.putExtra("stock-large", data.getLargeUrl());
						intent.putExtra("stock-ext", data.getExtension());
						intent.putExtra("stock-width", data.getWidth());
						intent.putExtra("stock-height", data.getHeight());
						// Copies the caller's extras into the result, so the caller gets its own
						// extras back alongside the stock image fields.
						intent.putExtras(StockImagePicker.this.getIntent());
						StockImagePicker.this.setResult(Activity.RESULT_OK,
								intent);
						StockImagePicker.this.finish();
					}
				});
		// The column count comes from an integer resource chosen by the provider.
		int integer = getResources().getInteger(
				this.provider.getNumColResId());
		this.manager = new StaggeredGridLayoutManager(integer, StaggeredGridLayoutManager.VERTICAL);
		this.recyclerGallery.setItemAnimator(null);
		this.recyclerGallery.setLayoutManager(this.manager);
		this.recyclerGallery.setAdapter(this.galleryAdapter);
		this.recyclerGallery.addOnScrollListener(new SpinnerVisibleListener());
		// Fetches only when the cache has nothing for this search; otherwise the cached images are
		// shown as they are.
		if (!this.cache.hasResults(this.search)) {
			load(this.search, 0);
		}
		updateViews(this.cache);
	}

	/**
	 * The bundle is the one built by load, so the loader carries the search and page it was asked
	 * for.
	 */
	public Loader<List<StockImageData>> onCreateLoader(int id, Bundle args) {
		String s = args == null ? null : args.getString("search");
		Integer num = args == null ? null : args.getInt("page");
		return new ImageLoader(this, this.provider, s, num, this.cache);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// The search menu item is offered only for providers that support searching.
		if (this.provider.isSearchable()) {
			menuInflater.inflate(R.menu.menu_stock_picker, menu);
		}
		return true;
	}

	/**
	 * Results are stored under the loader's own search and page rather than the activity's current
	 * search, so a late result lands in the right cache entry.
	 */
	public void onLoadFinished(Loader<List<StockImageData>> loader,
			List<StockImageData> data) {
		ImageLoader imageLoader = (ImageLoader) loader;
		this.cache.setLoadResults(imageLoader.page, imageLoader.search, data);
		updateViews(this.cache);
	}

	public void onLoaderReset(Loader<List<StockImageData>> loader) {
		this.galleryAdapter.setData(null, false, 0);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 16908332) {
			finish();
		}
		if (item.getItemId() == R.id.action_search) {
			this.toolbar.showSearch(true);
		}
		return true;
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("search", this.search);
	}

	/**
	 * Closing the search returns to the listing with no search text, starting from the first page.
	 */
	public void onSearchClosed() {
		load(null, 0);
	}

	public void onSearchOpened() {
	}

	public void onSearchTextChange(String search) {
	}

	public void onSearchTextConfirmed(String search) {
		// Trimmed, so "cats " and "cats" share one cache entry.
		load(search.trim(), 0);
	}

	/**
	 * Shows one StockPhotoView per image, plus a spinner footer as the last item when more pages
	 * can be loaded.
	 */
	public static class GalleryAdaptor extends
			RecyclerView.Adapter<GalleryAdaptor.ViewHolder> implements
			View.OnClickListener {
		private boolean canPage;
		private List<StockImageData> data;
		private Context mContext;
		private OnItemClickListener onItemClickListener;
		private int padding;
		private int SPINNER = 0;
		private int ITEM = 1;

		public static interface OnItemClickListener {
			void onClick(StockImageData data);
		}

		public static class ViewHolder extends RecyclerView.ViewHolder {
			public ViewHolder(View v) {
				super(v);
			}
		}

		public GalleryAdaptor(Context context) {
			this.mContext = context;
			// Stable ids come from each image's thumbnail URL hash; the footer uses -1.
			setHasStableIds(true);
		}

		private void setData(List<StockImageData> data, boolean canPage,
				int padding) {
			this.data = data;
			this.padding = padding;
			this.canPage = canPage;
			notifyDataSetChanged();
		}

		/**
		 * The footer needs both a possible next page and at least one image already shown.
		 */
		private boolean showLoadingFooter() {
			return this.canPage && getImageCount() > 0;
		}

		public int getImageCount() {
			return this.data == null ? 0 : this.data.size();
		}

		public int getItemCount() {
			int imageCount = getImageCount();
			return showLoadingFooter() ? imageCount + 1 : imageCount;
		}

		/**
		 * Example: with 5 images and the footer shown, position 5 is the footer and gets -1, while
		 * positions 0 to 4 get their thumbnail URL hashes.
		 */
		public long getItemId(int position) {
			if (showLoadingFooter() && isLast(position)) {
				return -1;
			}
			return this.data == null ? (long) position : (long) ((StockImageData) this.data
					.get(position)).getThumbUrl().hashCode();
		}

		public int getItemViewType(int position) {
			return showLoadingFooter() && isLast(position) ? SPINNER : ITEM;
		}

		public boolean isLast(int position) {
			return position == getItemCount() - 1;
		}

		/**
		 * Items that have no layout params get a match-parent width and a wrap-content height.
		 * Images take one column, while the footer spans all columns so that it sits below the
		 * whole grid.
		 */
		public void onBindViewHolder(ViewHolder holder, int position) {
			View itemView = holder.itemView;
			StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView
					.getLayoutParams();
			if (layoutParams == null) {
				layoutParams = new StaggeredGridLayoutManager.LayoutParams(-1, -2);
				itemView.setLayoutParams(layoutParams);
			}
			if (getItemViewType(position) == ITEM) {
				StockImageData stockImageData = (StockImageData) this.data
						.get(position);
				((StockPhotoView) holder.itemView)
						.setStockImageData(stockImageData);
				layoutParams.setFullSpan(false);
				return;
			}
			layoutParams.setFullSpan(true);
		}

		/**
		 * Registered only on image views in onCreateViewHolder, so the cast always sees a
		 * StockPhotoView.
		 */
		public void onClick(View v) {
			StockPhotoView stockPhotoView = (StockPhotoView) v;
			if (this.onItemClickListener != null) {
				this.onItemClickListener.onClick(stockPhotoView
						.getStockImageData());
			}
		}

		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == ITEM) {
				StockPhotoView stockPhotoView = new StockPhotoView(
						this.mContext, this.padding);
				stockPhotoView.setOnClickListener(this);
				return new ViewHolder(stockPhotoView);
			}
			return new ViewHolder(View.inflate(this.mContext,
					R.layout.widget_stock_photo_spinner, null));
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			this.onItemClickListener = listener;
		}
	}

	/**
	 * Loads one page for one search, serving it from the shared cache when that page is already
	 * stored.
	 */
	public static class ImageLoader extends AsyncTaskLoader<List<StockImageData>> {
		private ProviderCache cached;
		private boolean isLoading;
		private boolean loadSuccess;
		private int page;
		private StockImageProvider provider;
		private String search;

		/**
		 * Marking the content as changed makes the first onStartLoading call forceLoad, which
		 * starts the fetch.
		 */
		public ImageLoader(Context context, StockImageProvider provider,
				String search, int page, ProviderCache cached) {
			super(context);
			this.cached = cached;
			this.search = search;
			this.page = page;
			this.provider = provider;
			onContentChanged();
		}

		/**
		 * True only while this loader is loading or after it succeeded, and only for the same page
		 * and the same search, compared null-safely.
		 */
		public boolean isLoadingOrLoaded(String search, int page) {
			return (this.isLoading || this.loadSuccess)
					&& this.page == page
					&& StockImagePicker.compare(search,
							this.search);
		}

		/**
		 * A stored, non-empty page is returned without a network call; an empty or missing page is
		 * fetched from the provider. On IOException the result stays null, which setLoadResults
		 * records as a failure.
		 */
		public List<StockImageData> loadInBackground() {
			List<StockImageData> result = null;
			this.isLoading = true;
			List<StockImageData> all = this.cached
					.getPage(this.search, this.page);
			if (all != null && all.size() > 0) {
				this.isLoading = false;
				this.loadSuccess = true;
				result = all;
			} else {
				try {
					this.isLoading = false;
					this.loadSuccess = true;
					result = this.provider.load(this.search, this.page);
				} catch (IOException e) {
					this.isLoading = false;
					this.loadSuccess = false;
					e.printStackTrace();
				}
			}
			return result;
		}

		protected void onStartLoading() {
			if (takeContentChanged()) {
				forceLoad();
			}
		}
	}

	/**
	 * Keeps results per search string in a map that also accepts a null key, with the pages in
	 * order and a flattened list of all their images.
	 */
	public static class ProviderCache {
		private String lastSearchLoad;
		private Map<String, SearchCache> cached = new HashMap<>();

		private class SearchCache {
			private List<StockImageData> all;
			private boolean lastLoadFailed;
			private List<List<StockImageData>> pages;

			private SearchCache() {
				this.pages = new ArrayList<>();
				this.all = new ArrayList<>();
			}

			/**
			 * Rebuilds the flattened list from the pages in page order; it runs after every change
			 * to the pages.
			 */
			private void updateAll() {
				this.all = new ArrayList<>();
				Iterator it = this.pages.iterator();
				while (it.hasNext()) {
					Iterator it2 = ((List) it.next()).iterator();
					while (it2.hasNext()) {
						this.all.add((StockImageData) it2.next());
					}
				}
			}
		}

		/**
		 * Creates an empty entry on first access, so even read-only queries such as hasResults add
		 * one for an unseen search.
		 */
		private SearchCache get(String search) {
			SearchCache searchCache = (SearchCache) this.cached.get(search);
			if (searchCache != null) {
				return searchCache;
			}
			searchCache = new SearchCache();
			this.cached.put(search, searchCache);
			return searchCache;
		}

		/**
		 * maxLength must not exceed the list size, or subList throws IndexOutOfBoundsException.
		 */
		public static <T> java.util.List<T> shrinkTo(List<T> list,
				int maxLength) {
			// Copies the kept part into a new list so it does not hold on to the old one.
			return new ArrayList<>(list.subList(0, maxLength));
		}

		public List<StockImageData> getAll(String search) {
			return get(search).all;
		}

		/**
		 * Joins the images of the pages from minPage up to the last stored page.
		 */
		public List<StockImageData> getAll(String search, int minPage) {
			List<StockImageData> all = new ArrayList<>();
			SearchCache cache = get(search);
			for (int i = minPage; i < cache.pages.size(); i++) {
				all.addAll(cache.pages.get(i));
			}
			return all;
		}

		public String getLastSearch() {
			return this.lastSearchLoad;
		}

		/**
		 * Returns null when that page has not been stored yet.
		 */
		public List<StockImageData> getPage(String search, int page) {
			return get(search).pages.size() > page ? (List) get(search).pages
					.get(page) : null;
		}

		public int getPageCount(String search) {
			return get(search).pages.size();
		}

		public boolean hasResults(String search) {
			return get(search).all.size() > 0;
		}

		public boolean lastLoadFailed(String search) {
			return get(search).lastLoadFailed;
		}

		/**
		 * Returns -1 when no page is stored.
		 */
		public int lastPageSize(String search) {
			SearchCache cache = get(search);
			return cache.pages.size() > 0 ? ((List) cache.pages
					.get(cache.pages.size() - 1)).size() : -1;
		}

		/**
		 * Pages are numbered from zero, so with 2 pages stored the next page is 2.
		 */
		public int nextPage(String search) {
			return get(search).pages.size();
		}

		/**
		 * Example: with pages [p0, p1, p2], a result for page 1 trims the list to [p0] and appends
		 * the new page, giving [p0, new], and later pages are dropped. A null result keeps the
		 * pages and sets the failure flag. The last search is recorded on success and on failure.
		 */
		public void setLoadResults(int page, String search,
				List<StockImageData> results) {
			SearchCache cache = get(search);
			this.lastSearchLoad = search;
			if (results != null) {
				cache.pages = shrinkTo(cache.pages, page);
				cache.pages.add(results);
			}
			cache.lastLoadFailed = results == null;
			cache.updateAll();
		}

		public void setLoading(String search) {
			get(search).lastLoadFailed = false;
		}
	}

	// Loads the next page once the loading footer scrolls into view.
	private class SpinnerVisibleListener extends RecyclerView.OnScrollListener {
		private Handler handler;
		private boolean isLastVisible;

		private SpinnerVisibleListener() {
			this.handler = new Handler(Looper.getMainLooper());
		}

		/**
		 * A load starts only when the footer goes from not visible to visible; isLastVisible holds
		 * the state from the previous scroll event, so further scrolling while the footer stays on
		 * screen requests nothing more. The layout manager reports one last visible position per
		 * column. Example: with 3 columns reporting [10, 12, 11] and 13 items, position 12 is the
		 * last item, so a load starts. The load is posted to the main thread so that it, and the
		 * notifyDataSetChanged call inside updateViews, run after this scroll callback returns.
		 */
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			boolean z = true;
			boolean isVisible = recyclerView.getVisibility() == View.VISIBLE;
			boolean hasImages = StockImagePicker.this.galleryAdapter
					.getImageCount() > 0;
			boolean z2 = StockImagePicker.this.galleryAdapter
					.showLoadingFooter();
			if (isVisible && hasImages && z2) {
				int[] iArr = new int[StockImagePicker.this.manager.getSpanCount()];
				StockImagePicker.this.manager.findLastVisibleItemPositions(iArr);
				boolean z3 = this.isLastVisible;
				for (int i : iArr) {
					this.isLastVisible = StockImagePicker.this.galleryAdapter
							.isLast(i);
					if (this.isLastVisible) {
						break;
					}
				}
				if (z3 || !this.isLastVisible) {
					z = false;
				}
				if (z) {
					this.handler.post(new Runnable() {
						public void run() {
							StockImagePicker.this.load(
									StockImagePicker.this.search,
									StockImagePicker.this.cache
											.nextPage(StockImagePicker.this.search));
						}
					});
				}
			}
		}
	}

}
