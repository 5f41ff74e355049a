/*
 * Started service that goes to the foreground with the current battery notification on each start
 * command; START_STICKY asks the system to recreate it if killed, and onBind returning null
 * refuses binding.
 */
package com.obralix.fast.charger.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obralix.fast.charger.utils.MyNotificationManager;

/** Keeps the app, and so the battery receiver, alive while charging. */
public class BatteryStateService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(MyNotificationManager.BATTERY_NOTIFICATION_ID, MyNotificationManager.getInstance(this).getBatteryNotification());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
