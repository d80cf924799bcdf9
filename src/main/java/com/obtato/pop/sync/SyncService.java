/*
 * Bound service that hands the sync framework the binder of one SyncAdapter, which is stored
 * statically and shared by every instance of the service.
 */
package com.obtato.pop.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service
{
    private static final String TAG = SyncService.class.getSimpleName();

    private static SyncAdapter syncAdapter = null;

    private static final Object syncLock = new Object();

    @Override
    public void onCreate()
    {
        // The lock together with the null check builds only one SyncAdapter, even if onCreate runs
        // more than once. The adapter is given the application context, not this service.
        synchronized (syncLock)
        {
            if(syncAdapter == null)
            {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return syncAdapter.getSyncAdapterBinder();
    }
}
