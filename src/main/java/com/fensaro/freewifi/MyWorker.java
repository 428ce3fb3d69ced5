/*
 * Periodic work that keeps WifiScanningService running and keeps a single ongoing "Check Available
 * Networks" notification on screen. Each run first starts the service if its class is not found
 * among running services. Then, on Android 6.0 and later, it counts this app's active
 * notifications. It clears them all when there are several, leaves a single one alone, and posts a
 * new one that opens HomeActivity when there are none.
 */
package com.fensaro.freewifi;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {
    private final Context context;
    public MyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context=context;
        Log.d("appdebug","workrequest constructor called");
    }

    @NonNull
    @Override
    public Result doWork() {

        Log.d("appdebug","workrequest inside dowork");
        Intent serviceStartIntent = new Intent(context, WifiScanningService.class);
        serviceStartIntent.putExtra("fromMyWorker",true);
        // The service is started in the foreground on Android 8.0 and later only when
        // notifications are enabled. Otherwise startService is used.
        if(!isMyServiceRunning(context,WifiScanningService.class)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Utility.isNotifcationEnabled(context))
                context.startForegroundService(serviceStartIntent);
            else
                context.startService(serviceStartIntent);
        }

        Intent notifyIntent = new Intent(getApplicationContext(), HomeActivity.class);
        NotificationManager mNotificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // When several notifications are active, all are cancelled and none is posted in this
            // run. For example, three showing become zero, and a later run then posts one.
            if (mNotificationManager.getActiveNotifications().length>1){
                Log.d("appdebug cancel", ""+mNotificationManager.getActiveNotifications().length);
                mNotificationManager.cancelAll();
            }else if (mNotificationManager.getActiveNotifications().length == 1){
                return Result.success();
            }else {
                Log.d("appdebug myworker noti", ""+mNotificationManager.getActiveNotifications().length);
                PendingIntent notifyPendingIntent = PendingIntent.getActivities(
                        getApplicationContext(), 0, (new Intent[]{notifyIntent}), PendingIntent.FLAG_UPDATE_CURRENT);
                // Set the parameters for the notification
                String CHANNEL_ID="";
                // Below Android 8.0 notification channels do not exist, so the empty ID is left as
                // it is.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                    CHANNEL_ID = Utility.getInstance().getNotificationChannel();

                Notification stickyNotification = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setOngoing(true)
                        .setSmallIcon(R.mipmap.app_icon)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText("Check Available Networks")
                        .setContentIntent(notifyPendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText("Check Available Networks"))
                        .setAutoCancel(true)
                        .build();

                // IDs grow by one from the stored last ID, and the new ID is saved before posting:
                // a stored 3 gives ID 4.
                int notificationId = Utility.getLastShownNotification(context)+1;
                Utility.setLastShownNotification(context,notificationId);
                mNotificationManager.notify(notificationId, stickyNotification);
            }
        }

        return Result.success();
    }

    /**
     * Matches by class name against every running service, since Integer.MAX_VALUE puts no limit
     * on how many are returned.
     */
    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
