/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is only logged, while an incoming
 * notification message is logged to analytics and may schedule MyWorker.
 */
package com.fensaro.freewifi;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.TimeUnit;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d("appdebug", "Refreshed token");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only messages with a notification payload are acted on, and data-only messages are
        // ignored.
        if (remoteMessage.getNotification()!=null){
            Bundle bundle=new Bundle();
            Utility.mFirebaseAnalytics.logEvent("notificationClicked", bundle);
            Log.d("appdebug","Message Notification Body: " + remoteMessage.getNotification().getBody());
            NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Scheduling happens only when none of this app's notifications is showing, and only
            // on Android 8.0 and later. The request uses 16 minutes, above the 15-minute minimum
            // that WorkManager allows for periodic work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  && mNotificationManager.getActiveNotifications().length == 0){
                WorkManager mWorkManager=WorkManager.getInstance();
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {

                    Log.d("appdebug","workrequest initialized");
                    PeriodicWorkRequest mRequest =
                            new PeriodicWorkRequest.Builder(MyWorker.class, 16, TimeUnit.MINUTES)
                                    .build();
                    // enqueue does not replace earlier requests, so each qualifying message adds
                    // one more periodic job.
                    mWorkManager.enqueue(mRequest);
                }
            }
        }
    }
}
