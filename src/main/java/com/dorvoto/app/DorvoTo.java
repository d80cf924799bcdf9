/*
 * After the parent's onCreate, starts the Intercom client with an API key and app id read from
 * string resources, then installs a CanvasConfiguration built on this object into CanvasActivity.
 */
package com.dorvoto.app;

import android.content.Context;

import com.dorvoto.R;
import com.dorvoto.canvas.CanvasActivity;
import com.dorvoto.toolbox.CanvasConfiguration;
import com.obtato.pop.Pop;

import io.intercom.android.sdk.Intercom;

public class DorvoTo extends Pop  {

    @Override
    public void onCreate() {
        super.onCreate();

        final Context context = getBaseContext();

        Intercom.initialize(this, context.getString(R.string.intercom_api_key), context.getString(R.string.intercom_app_id));

        CanvasActivity.setConfiguration(new CanvasConfiguration(this));
    }

}
