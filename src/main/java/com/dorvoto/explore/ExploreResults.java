/*
 * One page of explore results; a null next means no further page.
 */
package com.dorvoto.explore;

public class ExploreResults {
    public String next;
    public String prev;
    public int count;
    public ExploreData[] results;
}
