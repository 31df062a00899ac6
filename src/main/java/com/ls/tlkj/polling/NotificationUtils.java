/*
 * Builds and posts the notification for a notice, and cancels it. sendNotification sets the notice
 * title and the launcher icon and plays the default sound. Tapping the notification opens
 * MessageItemActivity with the notice and a title attached. cancel always targets NOTIFICATION_ID,
 * so it only removes a notification that was posted under that id.
 */
package com.ls.tlkj.polling;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.ls.tlkj.R;
import com.ls.tlkj.ui.activity.MessageItemActivity;
import com.ls.tlkj.ui.fragment.HomeFragment;

/**
 * 通知管理
 */
public class NotificationUtils {

    /**
     * 通知id
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * 取消通知
     */
    public static void cancel(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the notification posted with NOTIFICATION_ID; others posted with other ids
        // remain.
        mNotificationManager.cancel(NOTIFICATION_ID);

    }

    /**
     * 发送通知
     *
     * @param context
     * @param notice
     * @param notificationId
     */
    public static void sendNotification(Context context, HomeFragment.NewsHeader notice, int notificationId) {


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        builder.setContentTitle(notice.title);
        // The notification disappears once tapped.
        builder.setAutoCancel(true);
        // Only sound is requested from the defaults, so no default vibration or light is added.
        builder.setDefaults(Notification.DEFAULT_SOUND);

        Intent intent = new Intent(context, MessageItemActivity.class);
        Bundle bundle = new Bundle();
        // The whole notice travels as a Serializable extra under "messageitem", alongside a fixed
        // "title" extra.
        bundle.putSerializable("messageitem", notice);
        intent.putExtra("title", "详情");
        intent.putExtras(bundle);

        //离开一段页面后再返回
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notice,
        // replacing its extras with the latest notice each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);


        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotificationManager.notify(notificationId, builder.build());
    }
}
