/*
 * Posts the app's notifications on two channels: a low-importance ongoing battery reading and
 * high-importance alerts. One instance, bound to the application context, creates both channels
 * when built; the latest battery notification is cached so BatteryStateService can go to the
 * foreground with it. Alerts are posted under their type as id, so a new alert replaces one of the
 * same type, and none clashes with the battery id 100.
 */
package com.obralix.fast.charger.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.ftsooht.chargerfast.R;

/** The ongoing battery notification and the alerts, whose ids are their types. */
public class MyNotificationManager {
    public static final int BATTERY_NOTIFICATION_ID = 100;
    private static MyNotificationManager instance;
    private final Context context;
    private final NotificationManager manager;
    private Notification batteryNotification;

    private MyNotificationManager(Context context) {
        this.context = context;
        manager = context.getSystemService(NotificationManager.class);
        createChannels();
    }

    public static synchronized MyNotificationManager getInstance(Context context) {
        // Rebuilt when the application context differs by identity, as with a new Application
        // object; any Context passed in, an Activity too, is reduced to the application one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MyNotificationManager(context.getApplicationContext());
        }
        return instance;
    }

    public static void cancel(Context context, int id) {
        context.getSystemService(NotificationManager.class).cancel(id);
    }

    // Names the channels again in the current language.
    public static void refresh(Context context) {
        getInstance(context).createChannels();
    }

    private void createChannels() {
        // Creating an existing channel again updates its name, which is what refresh relies on
        // after a language change.
        manager.createNotificationChannel(new NotificationChannel("battery", context.getString(R.string.channel_battery), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("alerts", context.getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_HIGH));
    }

    private Notification.Builder builder(String channel, String title) {
        return new Notification.Builder(context, channel).setSmallIcon(android.R.drawable.ic_lock_idle_charging).setContentTitle(title);
    }

    // The last battery notification, for the service to go to the foreground with.
    public Notification getBatteryNotification() {
        // Before any update this is a placeholder titled with the battery_reading text, so the
        // service always has a notification to start with.
        if (batteryNotification == null) {
            batteryNotification = builder("battery", context.getString(R.string.battery_reading)).setOngoing(true).build();
        }
        return batteryNotification;
    }

    public void updateBatteryNotification(int level, String temperature, int hourleft, int minleft, boolean charging) {
        batteryNotification = builder("battery", context.getString(R.string.battery_title, level, temperature))
                .setContentText(context.getString(charging ? R.string.time_to_full : R.string.time_left, hourleft, minleft))
                .setOngoing(true)
                .build();
        manager.notify(BATTERY_NOTIFICATION_ID, batteryNotification);
    }

    // Type 1 full charge, 2 high temperature, 4 low battery.
    public void showAlert(int type) {
        // Any type other than 1 or 2 gets the low-battery text.
        int text = type == 1 ? R.string.alert_full : type == 2 ? R.string.alert_temperature : R.string.alert_low;
        manager.notify(type, builder("alerts", context.getString(text)).setAutoCancel(true).build());
    }
}
