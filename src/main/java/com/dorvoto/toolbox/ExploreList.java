/*
 * Lists the explore feeds, each with a page limit; all three are set to four.
 */
package com.dorvoto.toolbox;

public enum ExploreList {
    STAFF_PICKS(4), POPULAR(4), RECENT(4);

    private int maxPages;

    ExploreList(int maxPages) {
        this.maxPages = maxPages;
    }

    public int getMaxPages() {
        return maxPages;
    }
}
