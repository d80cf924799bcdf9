package com.obtato.pop.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.obtato.pop.ui.ProjectOverviewActivity;

/**
 * Wraps one notification; buildNotification must run before show or hide, or the builder is null
 * and the id is 0.
 */
public class NotificationHelper {

    private NotificationCompat.Builder mBuilder;
    private Context mContext;
    private NotificationManager mNotificationManager;
    private int mId;

    public NotificationHelper(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void buildNotification(String title, String content, int drawableId, int id) {
        // The title argument is used as the title and ticker and content as the content text.
        mBuilder = new NotificationCompat.Builder(mContext)
                .setContentText(content)
                .setContentTitle(title)
                .setTicker(title)
                .setSmallIcon(drawableId);

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your application to the Home screen.
        Intent resultIntent = new Intent(mContext, ProjectOverviewActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(ProjectOverviewActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from this helper share
        // one PendingIntent, each build replacing the extras of the last.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        // The id is stored so hideNotification cancels the same notification that showNotification
        // posted.
        mId = id;
    }

    public void showNotification() {
        mNotificationManager.notify(mId, mBuilder.build());
    }

    public void hideNotification() {
        mNotificationManager.cancel(mId);
    }
}
