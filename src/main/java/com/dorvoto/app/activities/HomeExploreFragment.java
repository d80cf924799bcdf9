/*
 * Shows three explore lists (popular, staff picks, recent) as ExplorePage views in a ViewPager.
 * onCreateView builds the pages; onActivityCreated takes the activity's matching network loaders,
 * subscribes to their load-state changes and fills each page from the activity's cached list.
 * After that, data arrives through onExploreProjectsUpdate broadcasts and loading state through
 * onLoadStateChanged. A page's request for the next page or a refresh goes to the loader for its
 * type. The pages, loaders and types arrays share one index order, and getIndex maps a list type
 * to that index.
 */
package com.dorvoto.app.activities;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.explore.ExploreNetworkLoader;
import com.dorvoto.toolbox.ExploreList;
import com.dorvoto.ui.widgets.ExplorePage;
import com.dorvoto.ui.widgets.SearchToolbar;

import java.util.List;

public class HomeExploreFragment extends HomeActivity.HomeFragment implements ExploreNetworkLoader.LoadStateListener, ExplorePage.OnLoadListener {

    private ViewPager pager;
    private ExplorePage[] pages = new ExplorePage[3];
    private ExploreNetworkLoader[] loaders;

    private ExploreList[] types = {
            ExploreList.POPULAR,
            ExploreList.STAFF_PICKS,
            ExploreList.RECENT,
    };

    /**
     * Serves the pre-built page views instead of creating new ones; instantiateItem attaches the
     * existing view, and that view is also the key object the pager tracks.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        private ExplorePage[] pages;

        public ViewPagerAdapter(ExplorePage[] pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages[position]);
            return pages[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // Saves each page's view hierarchy under "explore-page" plus its index; restoreState
            // reads the same keys and skips any that are missing.
            Bundle bundle = new Bundle();
            for (int i = 0; i < pages.length; i++) {
                SparseArray<Parcelable> childrenStates = new SparseArray<Parcelable>();
                pages[i].saveHierarchyState(childrenStates);
                bundle.putSparseParcelableArray("explore-page" + i, childrenStates);
            }
            return bundle;
        }

        @Override
        public void restoreState(Parcelable savedState, ClassLoader classLoader) {
            Bundle bundle = (Bundle) savedState;
            bundle.setClassLoader(classLoader);

            for (int i = 0; i < pages.length; i++) {
                SparseArray<Parcelable> childrenStates = bundle
                        .getSparseParcelableArray("explore-page" + i);

                if (childrenStates != null) {
                    pages[i].restoreHierarchyState(childrenStates);
                }
            }
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the types order: 0 popular, 1 staff picks, 2 recent; any other
            // position falls back to the recent title.
            switch (position) {
                case 0:
                    return getString(R.string.explore_fragment_tab_popular);
                case 1:
                    return getString(R.string.explore_fragment_tab_staff);
                case 2:
                    return getString(R.string.explore_fragment_tab_recent);

            }
            return getString(R.string.explore_fragment_tab_recent);
        }
    }


    private int getIndex(ExploreList type) {
        // The bound of 3 matches the length of types; a type not in the array gives -1.
        for (int i = 0; i < 3; i++) {
            if (types[i] == type) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getTitleResId() {
        return R.string.explore_fragment_title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // super registers this fragment with the activity first. Each loader is stored before
        // onExploreProjectsUpdate runs, because that method reads loaders at the same index.
        super.onActivityCreated(savedInstanceState);
        HomeActivity activity = (HomeActivity) getContext();
        loaders = new ExploreNetworkLoader[3];
        for (int i = 0; i < types.length; i++) {
            loaders[i] = activity.getExploreLoader(types[i]);
            loaders[i].addListener(this);
            onExploreProjectsUpdate(activity.getExploreList(types[i]), types[i]);

            pages[i].setLoading(loaders[i].isLoading(), loaders[i].hasMorePagesToLoad());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explore, container, false);

        HomeActivity activity = (HomeActivity) getActivity();
        for (int i = 0; i < types.length; i++) {
            pages[i] = new ExplorePage(activity, types[i], this);
            // The hierarchy save and restore calls in the adapter key view state by id, so each
            // page gets a fixed id derived from its type name.
            pages[i].setId(types[i].name().hashCode());
        }

        pager = (ViewPager) view.findViewById(R.id.view_pager);
        pager.setAdapter(new ViewPagerAdapter(pages));
        // With three pages and a limit of 2, every page stays within range of any position; from
        // page 0, pages 1 and 2 are both kept, so no page is destroyed while swiping.
        pager.setOffscreenPageLimit(2);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // loaders stays null if the fragment is destroyed before onActivityCreated ran.
        if(loaders != null) {
            for (ExploreNetworkLoader loader : loaders) {
                loader.removeListener(this);
            }
        }
    }

    @Override
    public void onExploreProjectsUpdate(List<ExploreData> data,
                                        ExploreList dataType) {
        int index = getIndex(dataType);
        pages[index].updateData(data);
        pages[index].setLoading(loaders[index].isLoading(), loaders[index].hasMorePagesToLoad());
    }

    @Override
    public void onHomeTabShown(HomeActivity activity,
                               SearchToolbar toolbar, TabLayout tabLayout) {
        tabLayout.setVisibility(View.VISIBLE);

        if (pager != null) {
            // pager is null until onCreateView has run; the tabs are still made visible in that
            // case.
            tabLayout.setupWithViewPager(pager);
        }
    }

    @Override
    public void onLoadNextPage(ExploreList type) {
        // Looks the loader up through the activity each time instead of using the loaders array.
        getHomeActivity().getExploreLoader(type).loadNextPage();
    }

    @Override
    public void onLoadStateChanged(ExploreList type, ExploreNetworkLoader loader) {
        // Called by the loaders subscribed in onActivityCreated; updates only the page that
        // matches the loader's type.
        int index = getIndex(type);
        pages[index].setLoading(loader.isLoading(), loader.hasMorePagesToLoad());
    }

    @Override
    public void onRefresh(ExploreList type) {
        getHomeActivity().getExploreLoader(type).refreshAll();
    }
}
