/*
 * Called back when the shown data may be out of date, such as after the socket reconnects.
 */
package com.obtato.pop.util;

public interface DataSyncListener {
    void onDataChanged();
}
