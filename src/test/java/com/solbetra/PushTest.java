/*
 * Feeds push messages to GcmIntentService and checks the notification each one posts. The check
 * covers the title, the text and the stack of screens a tap opens. The message's type_code picks
 * both the title and that stack. A message without an alert posts nothing and is reported to the
 * error log.
 */
package com.solbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.solbetra.host.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {

    /**
     * A null alert or shiftKey leaves that key out of the message entirely, not sent as an empty
     * value.
     */
    private static Notification receive(String typeCode, String alert, String shiftKey) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("push@solbetra.test").addData("type_code", typeCode);
        if (alert != null) {
            message.addData("alert", alert);
        }
        if (shiftKey != null) {
            message.addData("shift_key", shiftKey);
        }
        // A new service instance is created for each message and receives it directly, as if
        // delivered by Firebase.
        Robolectric.buildService(GcmIntentService.class).create().get().onMessageReceived(message.build());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Returns only the first notification posted, or null when the message posted none.
        return shown.isEmpty() ? null : shown.get(0);
    }

    private static List<String> backStack(Notification notification) {
        List<String> screens = new ArrayList<>();
        // The notification's PendingIntent holds several intents; their order, from bottom to top,
        // is the back stack a tap builds.
        for (Intent intent : shadowOf(notification.contentIntent).getSavedIntents()) {
            screens.add(intent.getComponent().getShortClassName());
        }
        return screens;
    }

    @Test
    public void aTradeRequestOpensTheShiftOnTopOfTradeRequests() {
        signInAsAnna();
        // The shift key is sent as text, "202", as push data carries only strings.
        Notification notification = receive("ScheduleOfferShiftForTradeToLMT", "Ben offered you a shift", "202");

        assertEquals("Trade Request", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ben offered you a shift", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of(".Home", ".TradeRequests", ".ShiftDetail"), backStack(notification));

        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        // Only the top intent is started, which is the screen a tap shows first; it must load
        // shift 202's trade details.
        ShiftDetail detail = (ShiftDetail) AppHost.start(stack[2]);
        AppHost.waitFor("the offered shift", () -> text(detail, R.id.txtTradeDetails).startsWith("Ben Carter would like to trade their shift on"));
    }

    @Test
    public void otherCodesBuildTheirOwnBackStacks() {
        // No user is signed in here, and the notification is still built.
        Notification published = receive("SchedulePublish", "The new schedule is out", null);
        assertEquals("Schedule Published", published.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of(".Home", ".MyShifts"), backStack(published));

        Notification unknown = receive("SomethingNew", "Hello", null);
        // The default "" lets a missing title compare equal to an empty one.
        assertEquals("", unknown.extras.getString(Notification.EXTRA_TITLE, ""));
        assertEquals(List.of(".Home"), backStack(unknown));
    }

    @Test
    public void aMessageWithoutAlertGoesToTheErrorLog() {
        // With no alert, receive finds no posted notification and returns null.
        assertEquals(null, receive("SchedulePublish", null, null));

        AppHost.waitFor("the error log", () -> !service.errors.isEmpty());
        assertTrue(service.errors.get(0).optString("msg").contains("alert"));
    }
}
