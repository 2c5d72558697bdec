/*
 * Feeds GcmIntentService the intents that a push and a notification click would bring, after a
 * launch has recorded the magazine's preferences. Each intent runs synchronously through
 * Robolectric's IntentService controller. Pushes are checked for the notification they post and
 * for the mark_recieved report that NotificationServer records. Clicks are checked for the
 * mark_clicked report and the activity they start. Reports travel over HTTPS in the background, so
 * every step waits for its report before asserting.
 */
package com.artifex.mupdfdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.weldalia.booksforge.gp.ngkidsmay2015.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.NotificationServer;
import standins.Phone;

/** Pushes received and notifications clicked, as the host delivers them, with the preferences that the app's start records. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private NotificationManager notifications;

    @Before
    public void startApp() throws Exception {
        // The launch writes the magazine id and category that decide which pushes are shown.
        Phone.start(false);
        Phone.launch();
        notifications = (NotificationManager) Phone.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void handle(Intent intent) {
        // handleIntent calls onHandleIntent on the test thread, so the notification is posted when
        // this returns, though its report may still be in flight.
        Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent();
    }

    /** Delivers a push and waits until its receipt has reached the notification server, over HTTPS. */
    private static void push(String bookId, String category, String id, String type) throws Exception {
        handle(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(Phone.context(), GcmIntentService.class)
                .putExtra("bookid", bookId).putExtra("category_id", category)
                .putExtra("notification_id", id).putExtra("type", type)
                .putExtra("message", "New issue " + id).putExtra("url", "http://example.org/" + id));
        // Waiting for the report also proves that a push which posts no notification was still
        // handled.
        Phone.await(() -> NotificationServer.reports().contains("mark_recieved " + Phone.IMSI + " " + id));
    }

    /** Clicks the posted notification and returns the activity that the click starts, if any. */
    private Intent click(String id) throws Exception {
        // The notification is looked up by its notification_id parsed as an int; its content
        // intent leads back to this service with action notif_clicked, and is then handled like a
        // push.
        Intent clicked = shadowOf(shadowOf(notifications).getNotification(Integer.parseInt(id)).contentIntent)
                .getSavedIntent();
        assertEquals(GcmIntentService.class.getName(), clicked.getComponent().getClassName());
        assertEquals("notif_clicked", clicked.getAction());
        handle(clicked);
        Phone.await(() -> NotificationServer.reports().contains("mark_clicked " + Phone.IMSI + " " + id));
        // Null when the click starts no activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pushForThisMagazineIsReportedAndShown() throws Exception {
        push("12", "", "101", "text");
        // bookid 12 is expected to match the magazine id saved at launch.
        Notification notification = shadowOf(notifications).getNotification(101);
        assertEquals(Phone.context().getString(R.string.app_name),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New issue 101", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.not_icon, notification.getSmallIcon().getResId());
    }

    @Test
    public void pushForAllOrTheCategoryIsShownAndAnyOtherOnlyReported() throws Exception {
        push("all", "", "102", "text");
        push("99", "3", "103", "url");
        push("99", "4", "104", "default");
        // All three pushes are reported, but only the one for all and the one for category 3 are
        // posted; 104, for another book and category 4, gets no notification.
        assertEquals(2, shadowOf(notifications).size());
        assertNull(shadowOf(notifications).getNotification(104));
    }

    @Test
    public void clickedUrlNotificationIsReportedAndOpensTheUrl() throws Exception {
        push("12", "", "105", "url");
        Intent opened = click("105");
        // A url push opens its url extra with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.org/105", opened.getDataString());
    }

    @Test
    public void clickedDefaultNotificationOpensTheAppAndTextNothing() throws Exception {
        push("12", "", "106", "default");
        Intent opened = click("106");
        assertEquals(MuPDFActivity.class.getName(), opened.getComponent().getClassName());
        // The activity is started from a service, which needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        push("12", "", "107", "text");
        // A clicked text push is still reported but starts nothing.
        assertNull(click("107"));
    }
}
