/*
 * Posts one chat notification per conversation, tagged with the conversation's number and a fixed
 * id of 0, so a newer message replaces the older one. Tapping it opens MessagesActivity for that
 * number, passed with a leading +. On Android 8 and later the channel is created before the
 * builder uses it.
 */
package com.peltadex.android.horizoncalllibrary.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.call.state.CallState;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;

/**
 * Chat notifications, one for each conversation: a newer message replaces the one before.
 */
public class MessageNotifier {

    private static final String CHANNEL = "messages";

    /**
     * Posts the preview under the conversation's number (the sender's, or the group's); a tap opens
     * that conversation. The message id is the push's; the notification is keyed by conversation.
     */
    @SuppressWarnings("deprecation")
    public static void show(Context context, String groupNumber, String preview, String notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating an existing channel again changes nothing but its name, so doing this for
            // every message keeps a single channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.messagesChannel), NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // The extra gets the number with + in front, while the title is formatted from the bare
        // number.
        Intent open = new Intent(context, MessagesActivity.class).putExtra("PhoneNumber", "+" + groupNumber)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(CallState.formatNumber(groupNumber))
                .setContentText(preview)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, groupNumber.hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The tag and id 0 together identify the notification, so the same groupNumber replaces
        // the earlier one.
        manager.notify(groupNumber, 0, builder.build());
    }
}
