/*
 * Returns an empty ArrayList whose element type is inferred from the call site.
 */
package com.obtato.pop.util;

import java.util.ArrayList;

public class Lists {

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
