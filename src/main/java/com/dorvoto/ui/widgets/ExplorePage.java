/*
 * Shows one explore list as a pull-to-refresh, single-column grid of projects, with a trailing
 * footer row that shows a spinner or a retry view while more pages remain. The page never fetches
 * data itself: pulling to refresh, reaching the last row or tapping the footer calls the
 * OnLoadListener, and the owner reports back through setLoading and updateData. The loading and
 * more-pages flags are kept both here and in LocalAdapter, and setLoading keeps the two copies in
 * step. When there are no projects, the container shows a loading or failed placeholder instead of
 * the list.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorvoto.R;
import com.dorvoto.app.activities.ExploreActivity;
import com.dorvoto.db.utils.CachedProps;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.toolbox.ExploreList;
import com.dorvoto.toolbox.ImageUrlUtil;

import java.util.List;

public class ExplorePage  extends FrameLayout implements SwipeRefreshLayout.OnRefreshListener{
  private boolean loading;
  private ExploreList listType;
  private OnLoadListener listener;
  private LocalAdapter adapter;
  private EmptyRecyclerViewLayout layout;
  private boolean hasMorePagesToLoad;
  private EmptySwipeToRefreshLayout swipeView;
  private RecyclerView recyclerView;
  private GridLayoutManager manager;

  public ExplorePage(
      Context context,
      ExploreList list,
      OnLoadListener listener) {
    super(context);
    View.inflate(context, R.layout.widget_explore_tab, this);
    listType = list;
    this.listener = listener;
    adapter = new LocalAdapter();
    manager = new GridLayoutManager(getContext(), 1);
    layout = (EmptyRecyclerViewLayout) findViewById(R.id.recycler_view_container);
    swipeView = (EmptySwipeToRefreshLayout) findViewById(R.id.swipe_refresh);
    swipeView.setOnRefreshListener(this);
    recyclerView = (RecyclerView) findViewById(R.id.explore_list);
    recyclerView.setLayoutManager(manager);
    recyclerView.setAdapter(adapter);
    recyclerView.addOnScrollListener(new SpinnerVisibleListener());
  }

  /**
   * Disabling the swipe layout while it refreshes stops a second pull from starting another
   * refresh; only setLoading with isLoading false turns it back on.
   */
  private void setRefreshing(SwipeRefreshLayout refreshLayout, boolean refresh) {
    refreshLayout.setRefreshing(refresh);
    refreshLayout.setEnabled(!refresh);
  }

  /**
   * If a load is already running, the indicator is still shown but no request is sent; that load's
   * later setLoading(false, ...) clears it.
   */
  @Override public void onRefresh() {
    setRefreshing(swipeView, true);
    if (!loading) listener.onRefresh(listType);
  }

  /**
   * Expected when every load starts and ends. When a load ends while a refresh is showing, the
   * list scrolls back to the top so the reloaded first page is what the user sees.
   */
  public void setLoading(boolean isLoading, boolean hasMorePagesToLoad) {
    loading = isLoading;
    this.hasMorePagesToLoad = hasMorePagesToLoad;
    adapter.setLoadState(isLoading, hasMorePagesToLoad);

    if (!isLoading) {
      if (swipeView.isRefreshing()) recyclerView.scrollToPosition(0);
      setRefreshing(swipeView, false);
    }

    // Traced for no projects: setLoading(true, ...) shows the loading view, but if the failed view
    // is already up it stays, so a retry does not flash between the two; setLoading(false, ...)
    // shows the failed view. With any projects, the list itself is shown.
    if (adapter.getProjectsCount() == 0) {
      if (isLoading && layout.getShownViewId() != R.id.empty_failed) {
        layout.showView(R.id.empty_loading);
      } else {
        layout.showView(R.id.empty_failed);
      }
    } else {
      layout.showView(R.id.explore_list);
    }
  }

  public void updateData(List<ExploreData> items) {
    adapter.setData(items);
  }

  /**
   * Requests the next page only on the scroll where the last row goes from hidden to visible, so
   * further scrolling while it stays visible does not repeat the call.
   */
  private class SpinnerVisibleListener extends RecyclerView.OnScrollListener {
    private boolean isLastVisible;

    @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);
      int lastVisible = manager.findLastVisibleItemPosition();
      boolean wasLast = isLastVisible;
      isLastVisible = adapter.isLast(lastVisible);
      // Load the next page once the last item scrolls into view
      if (!wasLast && isLastVisible && !loading && hasMorePagesToLoad) {
        listener.onLoadNextPage(listType);
      }
    }
  }

  public static class SpinnerHolder extends RecyclerView.ViewHolder {
    private View spinner;
    private View failed;

    public SpinnerHolder(View itemView) {
      super(itemView);
      spinner = itemView.findViewById(R.id.progress_bar);
      failed = itemView.findViewById(R.id.failed_view);
    }

    /**
     * INVISIBLE rather than GONE keeps the footer row the same height when it swaps between the
     * spinner and the failed view.
     */
    public void setToLoading(boolean shouldShowSpinner) {
      spinner.setVisibility(shouldShowSpinner ? View.VISIBLE : View.INVISIBLE);
      failed.setVisibility(shouldShowSpinner ? View.INVISIBLE : View.VISIBLE);
    }
  }

  public static class ItemHolder extends RecyclerView.ViewHolder {
    public ItemHolder(View itemView) {
      super(itemView);
    }
  }

  /**
   * Positions 0 to getProjectsCount() - 1 are projects; when showLoadingFooter() holds, one extra
   * last position is the footer, which is why getItemCount, getItemViewType and getItemId all test
   * isLast. Stable ids let RecyclerView match rows across notifyDataSetChanged.
   */
  public class LocalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnClickListener {
    private List<ExploreData> items;
    private boolean hasMorePagesToLoad;
    private boolean isLoading;
    private int SPINNER = 0;
    private int ITEM = 1;

    public void setLoadState(boolean isLoading, boolean hasMorePagesToLoad) {
      this.isLoading = isLoading;
      this.hasMorePagesToLoad = hasMorePagesToLoad;
      notifyDataSetChanged();
    }

    public LocalAdapter() {
      setHasStableIds(true);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder holder;
      if (viewType == ITEM) {
        View view = LayoutInflater.from(getContext())
            .inflate(R.layout.listitem_projectlist, parent, false);
        view.setOnClickListener(this);
        holder = new ItemHolder(view);
      } else {
        View view = LayoutInflater.from(getContext())
            .inflate(R.layout.listitem_infinity_spinner, parent, false);
        // Tapping the footer, for example on its failed view, asks for the next page again; unlike
        // the scroll listener, this path does not check whether a load is already running.
        view.setOnClickListener(new OnClickListener() {
          @Override public void onClick(View v) {
            listener.onLoadNextPage(listType);
          }
        });
        holder = new SpinnerHolder(view);
      }
      return holder;
    }

    /**
     * Requires at least one project, so an empty list gets no lone footer and the empty-state
     * views in setLoading cover that case instead.
     */
    private boolean showLoadingFooter() {
      return hasMorePagesToLoad && getProjectsCount() > 0;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      if (holder.getItemViewType() == ITEM) {
        ExploreData item = items.get(position);
        ProjectListItem view = (ProjectListItem) holder.itemView;
        CachedProps props = item.getProps();
        String imageUrl = ImageUrlUtil.getProjectImage(getContext(), item);

        view.setText(getContext().getResources()
            .getQuantityString(R.plurals.numLikes, item.likeCount, item.likeCount));

        // The tag carries the bound item to onClick, which reads it back to build the intent.
        view.setTag(item);
        view.setImageData(
            item.name,
            imageUrl,
            props.getDeviceFrame(),
            props.getOrientation(),
            props.getFrameColor(),
            null);

        // Both branches set the avatar and title because a recycled view still holds the previous
        // item's values.
        if (item.user != null) {
          String avatarUrl = ImageUrlUtil.getAvatarImage(item.user.gravatarData);
          view.showAvatar(avatarUrl, true);
          view.setTitle(item.user.username);
        } else {
          view.hideAvatar();
          view.setTitle(null);
        }
      } else if (holder.getItemViewType() == SPINNER) {
        SpinnerHolder spinner = (SpinnerHolder) holder;
        spinner.setToLoading(isLoading);
      }
    }

    @Override public long getItemId(int position) {
      // The footer has no item of its own, so it takes the fixed id -1.
      if (isLast(position) && showLoadingFooter()) return -1;
      return uuidToLongId(items.get(position).uuid);
    }

    protected long uuidToLongId(String uuid) {
      String[] split = uuid.split("-");

      // Only the last two sections of the uuid make up the id
      long secondarySection = Long.parseLong(split[split.length - 2], 16);
      long thirdSection = Long.parseLong(split[split.length - 1], 16);
      // Worked example: for a uuid ending "-8a3f-0000000000ff" the parts are 0x8a3f and 0xff,
      // giving 0x8a3f0000000000ff. In a standard uuid the last part is 12 hex digits (48 bits) and
      // the one before it is 4 (16 bits), so both fit in one long without overlapping. Text with
      // no dash leaves split with one element, and index length - 2 throws, as parseLong does on
      // non-hex text.
      secondarySection = secondarySection << 48;

      return secondarySection | thirdSection;
    }

    @Override public int getItemViewType(int position) {
      return showLoadingFooter() && isLast(position) ? SPINNER : ITEM;
    }

    @Override public int getItemCount() {
      int count = getProjectsCount();
      if (showLoadingFooter()) ++count;
      return count;
    }

    public int getProjectsCount() {
      return items == null ? 0 : items.size();
    }

    public boolean isLast(int position) {
      return position == getItemCount() - 1;
    }

    /**
     * Relies on the tag set in onBindViewHolder; only project rows get this listener, so the cast
     * holds.
     */
    @Override public void onClick(View view) {
      ExploreData data = (ExploreData) view.getTag();
      Intent intent = new Intent(getContext(), ExploreActivity.class);
      intent.putExtra("explore_parceable", data);
      getContext().startActivity(intent);
    }

    /**
     * Keeps the given list itself rather than a copy, and redraws every row.
     */
    public void setData(List<ExploreData> items) {
      this.items = items;
      notifyDataSetChanged();
    }
  }

  /**
   * Both callbacks pass the page's list type, so one listener can serve several pages.
   */
  public interface OnLoadListener {
    void onRefresh(ExploreList type);

    void onLoadNextPage(ExploreList type);
  }
}
