/*
 * Builds and posts a notification, with both methods following the same steps. Each passes the
 * notification icon, primary colour, title and message into the builder chain and adds the default
 * notification sound only when sound is true. It then hands the builder a PendingIntent,
 * overwrites the flags, posts the result under id and returns it. showNotification always targets
 * Main, while showIntentNotification launches the caller's intent in a fresh task. Posting again
 * with the same id replaces the earlier notification.
 */
package org.belvovia.altimeterpro.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.ac;
import android.support.v4.app.ar;

import org.belvovia.altimeterpro.Main;
import org.belvovia.altimeterpro.R;

public class NotificationHelper {

    /**
     * The intent reopens Main as the launcher entry and carries from_notification=true. CLEAR_TOP
     * with SINGLE_TOP lets an existing Main instance receive it instead of a new one being
     * stacked.
     */
    public static Notification showNotification(Context context, int id, String title, String message, int flag, boolean sound) {
        Intent notificationIntent;
        ac.d builder;
        ar stackBuilder;
        PendingIntent contentIntent;
        NotificationManager nm;
        Notification notif;
        Uri soundUri;

        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        builder = new ac.d(context)
                .a(R.drawable.icon_notif)
                .b(context.getResources().getColor(R.color.primary))
                .a((CharSequence) title)
                .b(message).a("altimeter")
                .a(true);
        if(sound) {
            builder.a(soundUri);
        }

        notificationIntent = new Intent(context, Main.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.putExtra("from_notification",true);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent for
        // an equal intent and refresh its extras.
        stackBuilder = ar.a(context);
        stackBuilder.a(Main.class);
        stackBuilder.a(notificationIntent);
        contentIntent = stackBuilder.a(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.a(contentIntent);

        notif = builder.a();
        // This is an assignment, not an OR, so the caller's value replaces every flag the builder
        // set; passing 0 clears them.
        notif.flags = flag;

        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notif);

        return notif;
    }

    public static Notification showIntentNotification(Context context, Intent intent, int id, String title, String message, int flag, boolean sound) {
        ac.d builder;
        NotificationManager nm;
        Notification notif;
        Uri soundUri;

        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        builder = new ac.d(context)
                .a(R.drawable.icon_notif)
                .b(context.getResources().getColor(R.color.primary))
                .a((CharSequence) title)
                .b(message).a("altimeter")
                .a(true);
        if(sound) {
            builder.a(soundUri);
        }

        // setFlags replaces any flags already on the caller's intent, and it changes the caller's
        // own Intent object.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        builder.a(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        notif = builder.a();
        notif.flags = flag;

        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notif);

        return notif;
    }
}
