/*
 * Turns Firebase data messages into system notifications. onMessageReceived pulls type_code, alert
 * and an optional shift_key from the data map and passes them to ProcessNotification.
 * ProcessNotification maps the type code to a back stack of activities rooted at Home and a title,
 * wraps the stack in a PendingIntent and posts the notification. On Android O and later it first
 * creates the "SolbeTra" channel if that channel is absent. Exceptions are reported through
 * ATOL.HandleError, and then no notification is shown.
 */
package com.solbetra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class GcmIntentService extends FirebaseMessagingService {
    /**
     * Used as the PendingIntent request code and appended to ATOL.notifications for each message;
     * nothing in this class changes it.
     */
    public static int NOTIFICATION_COUNT = 1;
    /**
     * Looked up on the first notification and then kept for the life of the service instance.
     */
    private NotificationManager mNotificationManager;


    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            Map<String, String> m = message.getData();

            // Wraps the data map as JSON, so a missing type_code or alert raises JSONException and
            // nothing is shown. A shift_key that is not a whole number throws
            // NumberFormatException, which is also caught. Without shift_key, the Integer passed
            // on is null.
            JSONObject json = new JSONObject(m);

            ProcessNotification(json.getString("type_code"), json.getString("alert"), (json.has("shift_key") ? Integer.valueOf(json.getString("shift_key")) : null));

        } catch (Exception e) {
            ATOL.HandleError(e, "");
        }

    }

    /**
     * Works in two steps: the type code becomes a number, and the number picks the screens stacked
     * above Home and the title. Example: "ScheduleRespondToShiftTrade" gives 5, so the stack is
     * Home, TradeRequests, then ShiftDetail with the shift key, titled "Trade Request". An unknown
     * code gives -1 and "Update" gives 8; both leave only Home, with an empty title.
     */
    private void ProcessNotification(String typeCode, String alert, Integer shiftKey) {
        try {

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            String title = "";
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            stackBuilder.addNextIntent(new Intent(this, Home.class));

            int nType = -1;
            switch (typeCode) {

                case "ScheduleTakeDroppedShift":
                    nType = 6;
                    break;
                case "Update":
                    nType = 8;
                    break;
                case "ScheduleRespondToShiftTrade":
                    nType = 5;
                    break;
                case "ScheduleOfferShiftForTradeToLMT":
                    nType = 1;
                    break;
                case "SchedulePublish":
                    nType = 3;
                    break;
                case "ScheduleRejectShiftTrade":
                    nType = 4;
                    break;
                case "ScheduleOpenShifts":
                    nType = 7;
                    break;
                case "ScheduleOfferShiftForTradeWithShift":
                    nType = 2;
                    break;
                case "ScheduleConfirmShiftTrade":
                    nType = 0;
                    break;
                default:
                    nType = -1;
                    break;
            }
            switch (nType) {
                case 0:
                    stackBuilder.addNextIntent(new Intent(this, MyShifts.class));
                    // ShiftDetail gets type "notification" and the shift key, which is null when
                    // the message had none.
                    Intent shiftDetail0 = new Intent(this, ShiftDetail.class);
                    shiftDetail0.putExtra("type", "notification");
                    shiftDetail0.putExtra("shiftid", shiftKey);
                    stackBuilder.addNextIntent(shiftDetail0);

                    title = "Trade Completed";
                    break;
                case 1:
                    stackBuilder.addNextIntent(new Intent(this, TradeRequests.class));
                    Intent shiftDetail1 = new Intent(this, ShiftDetail.class);
                    shiftDetail1.putExtra("type", "notification");
                    shiftDetail1.putExtra("shiftid", shiftKey);
                    stackBuilder.addNextIntent(shiftDetail1);

                    title = "Trade Request";
                    break;
                case 2:
                    stackBuilder.addNextIntent(new Intent(this, TradeRequests.class));
                    Intent shiftDetail2 = new Intent(this, ShiftDetail.class);
                    shiftDetail2.putExtra("type", "notification");
                    shiftDetail2.putExtra("shiftid", shiftKey);
                    stackBuilder.addNextIntent(shiftDetail2);

                    title = "Trade Request";
                    break;
                case 3:
                    stackBuilder.addNextIntent(new Intent(this, MyShifts.class));
                    title = "Schedule Published";
                    break;
                case 4:
                    stackBuilder.addNextIntent(new Intent(this, MyShifts.class));
                    title = "Trade Cancelled";
                    break;
                case 5:
                    stackBuilder.addNextIntent(new Intent(this, TradeRequests.class));
                    Intent shiftDetail5 = new Intent(this, ShiftDetail.class);
                    shiftDetail5.putExtra("type", "notification");
                    shiftDetail5.putExtra("shiftid", shiftKey);
                    stackBuilder.addNextIntent(shiftDetail5);

                    title = "Trade Request";
                    break;
                case 6:
                    stackBuilder.addNextIntent(new Intent(this, MyShifts.class));
                    title = "Your shift was picked up.";
                    break;
                case 7:
                    stackBuilder.addNextIntent(new Intent(this, OpenShifts.class));
                    title = "New shifts are available";
                    break;
                case 8:
                    break;

            }

            // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before creating this
            // one, so extras such as the shift key are never taken from an earlier message.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(NOTIFICATION_COUNT, PendingIntent.FLAG_CANCEL_CURRENT);

            // track notification ids.
            if (ATOL.notifications == null) ATOL.notifications = new ArrayList<Integer>();
            ATOL.notifications.add(NOTIFICATION_COUNT);

            NotificationCompat.Builder mBuilder;

            // The large icon is decoded from the launcher drawable on every message.
            Bitmap bm = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher);
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // From Android O a notification needs a channel. The channel is created only when
            // absent, so its importance, vibration and light settings apply from the first
            // message, and the system keeps them afterward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mNotificationManager.getNotificationChannel("SolbeTra") == null) {
                    String NOTIFICATION_CHANNEL_ID = "SolbeTra";

                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "SolbeTra", NotificationManager.IMPORTANCE_HIGH);
                    // Configure the notification channel.
                    notificationChannel.setDescription("SolbeTra");
                    notificationChannel.enableVibration(false);
                    notificationChannel.setLightColor(Color.GREEN);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }


                mBuilder = new NotificationCompat.Builder(this, "SolbeTra");
                mBuilder.setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_notif)
                        .setLargeIcon(bm)
                        .setContentText(alert)
                        .setContentIntent(resultPendingIntent)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true);
            } else {


                // Before O there are no channels, so high priority and a single-zero vibration
                // pattern are set on the builder instead.
                mBuilder = new NotificationCompat.Builder(this);
                mBuilder.setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentText(alert)
                        .setContentIntent(resultPendingIntent)
                        .setLargeIcon(bm)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{0L}).setPriority(NotificationCompat.PRIORITY_HIGH);

            }


            Notification notif = mBuilder.build();

            // The fixed id 1 means each new notification replaces the one before it, whatever
            // NOTIFICATION_COUNT holds.
            mNotificationManager.notify(1, notif);

        } catch (Exception e) {
            ATOL.HandleError(e, "ProcessNotification");
        }


    }
}
