/*
 * Copies a set of elements into a target mockup of a project on a background thread. It builds one
 * insert operation per source element and applies them all as a single content provider batch. The
 * source and new id arrays are paired by index, so the new id at position i names the copy of the
 * element at position i.
 */
package com.obtato.pop.tasks;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.obtato.pop.provider.PopContract;
import com.obtato.pop.util.DatabaseUtils;

import java.util.ArrayList;

public class CopyElementsTask extends AsyncTask<Void, Void, Void>{

    private Context mContext;
    private String mMockupToClientId;
    private String mProjectClientId;
    /**
     * Ids of the elements to copy; its length sets how many inserts are built.
     */
    private String[] mElementsId;
    /**
     * New ids for the copies, read at the same index as mElementsId, so it needs at least as many
     * entries.
     */
    private String[] mElementsNewId;

    public CopyElementsTask(Context context,
                            String projectClientId,
                            String mockupToClientId,
                            String[] elements,
                            String[] elementsNewId) {
        mContext = context;
        mMockupToClientId = mockupToClientId;
        mElementsNewId = elementsNewId;
        mElementsId = elements;
        mProjectClientId = projectClientId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Sized to the element count, since exactly one operation is added per element.
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>(mElementsId.length);
        ContentProviderOperation.Builder builder;

        for (int i = 0; i < mElementsId.length; i++) {
            builder = ContentProviderOperation.newInsert(
                    PopContract.buildElementsUri(mProjectClientId, mMockupToClientId));
            builder.withValues(DatabaseUtils.getCopyElementContentValues(mContext,
                    mProjectClientId, mMockupToClientId, mElementsId[i], mElementsNewId[i], mMockupToClientId));
            batch.add(builder.build());
        }
        // A failure of the batch is only printed; the task still returns null and reports nothing
        // to the caller.
        try {
            mContext.getContentResolver().applyBatch("in.obtato.pop", batch);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return null;
    }
}
