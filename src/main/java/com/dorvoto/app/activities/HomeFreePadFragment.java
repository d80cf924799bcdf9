/*
 * Shows the free pad screen, and a tap on the view with id email_sketch_book queues a PDF download
 * through the system DownloadManager.
 */
package com.dorvoto.app.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;

public class HomeFreePadFragment extends HomeActivity.HomeFragment {

    @Override
    public int getTitleResId() {
        return R.string.home_title_freepad;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_free_pad, container, false);
        view.findViewById(R.id.email_sketch_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources resources = getResources();
                // Each tap queues a new download request; nothing here checks whether the same
                // file is already queued.
                DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = Uri.parse("http://127.0.0.1:8486/static/assets/devices.pdf");
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Allows Wi-Fi and mobile networks but not roaming. The download is listed in the
                // system downloads UI, and its notification stays visible after completion, titled
                // with the free pad notification string.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.setTitle(resources.getString(R.string.free_pad_notification_title));
                request.setVisibleInDownloadsUi(true);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadManager.enqueue(request);
            }
        });
        return view;
    }
}
