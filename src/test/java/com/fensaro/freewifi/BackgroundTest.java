/*
 * Robolectric tests of the app's background path under TestHost's rule. They check that the
 * notification channel and analytics exist after start, and that MyWorker starts
 * WifiScanningService and leaves a single notification after running twice. They also check that a
 * push queues MyWorker only when it carries a notification body and no notification is already
 * showing. Queued work is detected through the worker's class-name tag.
 */
package com.fensaro.freewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import androidx.work.OneTimeWorkRequest;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private NotificationManager notifications;

    @Rule
    public final TestRule host = TestHost.rule(false);

    @Before
    public void setUp() {
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void appStartCreatesTheChannelAndAnalytics() {
        assertNotNull(notifications.getNotificationChannel("freewifi_notification_channel"));
        assertNotNull(Utility.mFirebaseAnalytics);
    }

    @Test
    public void workerStartsTheServiceAndKeepsOneNotification() throws Exception {
        // getResult().get() blocks until the enqueue operation has completed.
        TestHost.workManager().enqueue(OneTimeWorkRequest.from(MyWorker.class)).getResult().get();
        assertEquals(WifiScanningService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Running the worker a second time checks that its notification is kept or replaced rather
        // than added, so one active notification remains.
        TestHost.workManager().enqueue(OneTimeWorkRequest.from(MyWorker.class)).getResult().get();
        assertEquals(1, notifications.getActiveNotifications().length);
        Notification notification = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("Check Available Networks", shadowOf(notification).getContentText().toString());
    }

    /**
     * Builds a message from a sender; with a null body the notification body key is left out,
     * giving a message without a notification.
     */
    private static RemoteMessage push(String body) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        if (body != null) {
            bundle.putString("gcm.notification.body", body);
        }
        return new RemoteMessage(bundle);
    }

    private boolean workerQueued() throws Exception {
        // WorkManager tags each request with its worker's class name, so a non-empty list means
        // some MyWorker request was enqueued.
        return !TestHost.workManager().getWorkInfosByTag(MyWorker.class.getName()).get().isEmpty();
    }

    @Test
    public void pushWithANotificationQueuesTheWorkerWhenNoneIsShowing() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(push(null));
        assertFalse(workerQueued());
        service.onMessageReceived(push("New free networks near you"));
        assertTrue(workerQueued());
    }

    @Test
    public void pushWhileANotificationShowsQueuesNothing() throws Exception {
        // Posts an unrelated notification on the app's channel first, so a notification is already
        // active when the push arrives.
        notifications.notify(1, new Notification.Builder(RuntimeEnvironment.getApplication(), "freewifi_notification_channel")
                .setSmallIcon(R.mipmap.app_icon).build());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(push("Hello"));
        assertFalse(workerQueued());
    }
}
