/*
 * Turns power plug and unplug, battery, screen-on, locale and several device-setting broadcasts
 * into one shared battery snapshot, plus sounds, alerts, notifications and screen launches.
 * register() installs a single receiver and at once sends a force-update broadcast, which makes
 * that receiver read the battery status from BatteryUtils. updateBatteryInfo fills the static
 * BatteryInfo, works out the time left and then broadcasts NEED_UPDATE. When that broadcast comes
 * back, the receiver publishes the snapshot, checks the alert thresholds and refreshes the
 * notification. Bits in PrefsHelper's notification flags let each alert fire once until a plug or
 * unplug event re-arms it.
 */
package com.obralix.fast.charger.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ActivityUtils;
import com.ftsooht.chargerfast.R;
import com.google.android.gms.ads.AdActivity;
import com.obralix.fast.charger.BaseApplication;
import com.obralix.fast.charger.data.models.BatteryInfo;
import com.obralix.fast.charger.services.BatteryStateService;
import com.obralix.fast.charger.ui.asktorun.FloatActivity;
import com.obralix.fast.charger.ui.main.MainActivity;
import com.obralix.fast.charger.utils.BatteryUtils;
import com.obralix.fast.charger.utils.MyNotificationManager;
import com.obralix.fast.charger.utils.PrefsHelper;
import com.obralix.fast.charger.utils.TemperatureFormatter;

public class BatteryChargeStateReceiver extends BroadcastReceiver {
    /**
     * Static, so it outlives each onReceive call; it holds the last reading that NEED_UPDATE
     * handling, the connect launch check and checkThresholds all read.
     */
    private static BatteryInfo batteryInfo = new BatteryInfo();
    /**
     * The receiver object passed to registerReceiver, kept so unregister() can remove that same
     * object; it is null when nothing is registered.
     */
    private static BatteryChargeStateReceiver instance;

    /**
     * Any exception during registration is printed and swallowed, so a failure leaves no receiver
     * registered and no error reaches the caller.
     */
    public static void register(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction("com.ftsooht.chargerfast.ACTION_BATTERY_FORCE_UPDATE");
            filter.addAction("com.ftsooht.chargerfast.ACTION_BATTERY_NEED_UPDATE");
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            filter.addAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");
            instance = new BatteryChargeStateReceiver();
            ContextCompat.registerReceiver(context, instance, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            // The force update makes the new receiver fill batteryInfo straight away instead of
            // waiting for the next system battery change.
            context.sendBroadcast(new Intent("com.ftsooht.chargerfast.ACTION_BATTERY_FORCE_UPDATE"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no receiver is held, and clears the reference so that a second call is
     * also a no-op.
     */
    public static void unregister(Context context) {
        try {
            if (instance != null) {
                context.unregisterReceiver(instance);
                instance = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // Taken once on entry; the connect branch measures its repeat filter against this moment.
        long currentTimeMillis = System.currentTimeMillis();
        String action = intent.getAction();
        // 65535 marks an unmatched action; no case of the second switch handles it, so such an
        // action does nothing.
        char actionIndex = 65535;
        // Each hash case is confirmed with equals, because different strings can share a hash
        // code; the result maps the action to a small index for the dispatch below.
        switch (action.hashCode()) {
            case -1886648615:
                if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    actionIndex = 11;
                    break;
                }
                break;
            case -1538406691:
                if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    actionIndex = 1;
                    break;
                }
                break;
            case -1530327060:
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    actionIndex = 4;
                    break;
                }
                break;
            case -1454123155:
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    actionIndex = 0;
                    break;
                }
                break;
            case -1184851779:
                if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                    actionIndex = 7;
                    break;
                }
                break;
            case -1259258539:
                if (action.equals("com.ftsooht.chargerfast.ACTION_BATTERY_NEED_UPDATE")) {
                    actionIndex = 9;
                    break;
                }
                break;
            case -343630553:
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    actionIndex = 6;
                    break;
                }
                break;
            case -19011148:
                if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                    actionIndex = 2;
                    break;
                }
                break;
            case 1019184907:
                if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                    actionIndex = 10;
                    break;
                }
                break;
            case -580862886:
                if (action.equals("com.ftsooht.chargerfast.ACTION_BATTERY_FORCE_UPDATE")) {
                    actionIndex = 3;
                    break;
                }
                break;
            case 1964884765:
                if (action.equals("com.android.sync.SYNC_CONN_STATUS_CHANGED")) {
                    actionIndex = 8;
                    break;
                }
                break;
            case 2070024785:
                if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                    actionIndex = 5;
                    break;
                }
                break;
        }
        switch (actionIndex) {
            case 0:
                // Screen-on only triggers a force-update broadcast, which comes back into
                // onReceive and is handled as index 3.
                context.sendBroadcast(new Intent("com.ftsooht.chargerfast.ACTION_BATTERY_FORCE_UPDATE"));
                return;
            case 1:
                // ACTION_BATTERY_CHANGED carries the battery extras itself, so its own intent is
                // parsed directly.
                updateBatteryInfo(context, intent);
                return;
            case 2:
                // Ids 4 and 2 match the low-battery and high-temperature flag bits; both alerts
                // are dropped and the notification is refreshed before a fresh battery read is
                // forced.
                MyNotificationManager.cancel(context, 4);
                MyNotificationManager.cancel(context, 2);
                MyNotificationManager.refresh(context);
                context.sendBroadcast(new Intent("com.ftsooht.chargerfast.ACTION_BATTERY_FORCE_UPDATE"));
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // These actions carry no battery extras, so the battery status intent is fetched
                // from BatteryUtils and parsed in their place.
                updateBatteryInfo(context, BatteryUtils.getBatteryStatusIntent());
                return;
            case 9:
                // NEED_UPDATE is sent at the end of updateBatteryInfo; this publishes the snapshot
                // under BATTERY_INFO_KEY and counts both charging and full status as charging for
                // the notification.
                context.sendBroadcast(new Intent("com.ftsooht.chargerfast.ACTION_BATTERY_CHANGED_SEND").putExtra("BATTERY_INFO_KEY", batteryInfo));
                checkThresholds(context);
                if (PrefsHelper.isNotificationEnabled(context)) {
                    MyNotificationManager.getInstance(context).updateBatteryNotification(batteryInfo.level, TemperatureFormatter.format(batteryInfo.temperature), batteryInfo.hourleft,
                            batteryInfo.minleft, batteryInfo.status == BatteryManager.BATTERY_STATUS_CHARGING || batteryInfo.status == BatteryManager.BATTERY_STATUS_FULL);
                    return;
                }
                return;
            case 10:

                // Ignore repeated connect events that arrive within a short time
                if (PrefsHelper.isChargerConnected(context) && currentTimeMillis - PrefsHelper.getLastConnectedTime(context) < 5000) {
                    return;
                }
                // An unplug and replug within one second skips onChargerConnected; for example, a
                // disconnect at t and a connect at t+800 ms still play the sound and run the rest
                // of this branch.
                if (currentTimeMillis - PrefsHelper.getLastDisconnectedTime(context) > 1000) {
                    BatteryUtils.onChargerConnected(context);
                }
                PrefsHelper.setLastConnectedTime(context, currentTimeMillis);
                playSound(context, R.raw.charging);
                PrefsHelper.setChargerConnected(context, true);
                // Setting bits 2 and 1 re-arms the high-temperature and full-charge alerts so each
                // can fire once during this charge.
                PrefsHelper.setNotificationFlags(context, PrefsHelper.getNotificationFlags(context) | 2 | 1);
                context.sendBroadcast(new Intent("com.ftsooht.chargerfast.ACTION_BATTERY_FORCE_UPDATE"));
                ContextCompat.startForegroundService(context, new Intent(context, BatteryStateService.class));
                MyNotificationManager.cancel(context, 4);
                MyNotificationManager.cancel(context, 2);
                // sendBroadcast is asynchronous and this code runs on the receiver's thread, so
                // the force update above is handled later and this check uses the previous
                // reading.
                if (batteryInfo.level != 100) {
                    // Each of the three run modes picks one screen and launches it after 50 ms
                    // through the application handler, and only when the app is not open; any
                    // other mode launches nothing.
                    if (PrefsHelper.getRunMode(context).equals("ASK_2_RUN")) {
                        if (!PrefsHelper.isAppOpen(context))
                            BaseApplication.getInstance().getHandler().postDelayed(() -> startFloatActivity(context), 50);
                    } else if (PrefsHelper.getRunMode(context).equals("AUTO_RUN")) {
                        if (!PrefsHelper.isAppOpen(context))
                            BaseApplication.getInstance().getHandler().postDelayed(() -> startAutoRunActivity(context), 50);
                    } else if (PrefsHelper.getRunMode(context).equals("MAX_AUTO_RUN")) {
                        if (!PrefsHelper.isAppOpen(context))
                            BaseApplication.getInstance().getHandler().postDelayed(() -> startMaxAutoRunActivity(context), 50);
                    }
                }
                break;
            case 11:
                long time = System.currentTimeMillis();
                // The 5000 ms repeat filter applies only when the IS_CHARGER_CONNECTED preference
                // reads true while isChargerConnected() returns false; otherwise every disconnect
                // is processed whatever its timing.
                if (PrefsHelper.getBoolean(context, "IS_CHARGER_CONNECTED") && !PrefsHelper.isChargerConnected(context)) {
                    if (time - PrefsHelper.getLastDisconnectedTime(context) < 5000) {
                        return;
                    }
                }
                // A connect at t followed by a disconnect at t+500 ms gives no disconnect alert;
                // past 1000 ms, the alert also needs the setting enabled and the app closed.
                if (time - PrefsHelper.getLastConnectedTime(context) > 1000) {
                    if (PrefsHelper.isDisconnectAlertEnabled(context)) {
                        if (!PrefsHelper.isAppOpen(context)) {
                            BatteryUtils.onChargerDisconnected(context);
                        }
                    }
                }
                PrefsHelper.setLastDisconnectedTime(context, time);
                playSound(context, R.raw.charging);
                PrefsHelper.setChargerConnected(context, false);
                // Setting bits 2 and 4 re-arms the high-temperature and low-battery alerts for the
                // discharge period.
                PrefsHelper.setNotificationFlags(context, PrefsHelper.getNotificationFlags(context) | 2 | 4);
                PrefsHelper.setLastChargeLevel(context, -1);
                // Id 1 is the full-charge alert, which no longer applies once the charger is
                // unplugged.
                MyNotificationManager.cancel(context, 1);
                context.sendBroadcast(new Intent("com.ftsooht.chargerfast.ACTION_BATTERY_FORCE_UPDATE"));
                // After 50 ms, a pending exit-on-unplug request is cleared first so it acts only
                // once, then the app is asked to exit and any AdActivity is finished.
                BaseApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PrefsHelper.isExitOnUnplug(context)) {
                            PrefsHelper.setExitOnUnplug(context, false);
                            context.sendBroadcast(new Intent("com.ftsooht.chargerfast.ACTION_EXIT_APP"));
                            ActivityUtils.finishActivity(AdActivity.class);
                        }
                    }
                }, 50);
                break;

        }
    }

    /**
     * NEW_TASK is needed because a receiver's context is not an activity; CLEAR_TOP with
     * SINGLE_TOP reuses an instance already on top of the stack.
     */
    private static void startFloatActivity(Context context) {
        Intent intent = new Intent(context, FloatActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens MainActivity with the power-connected action and MAX_OPTIMAL false;
     * startMaxAutoRunActivity is the same except that it sets MAX_OPTIMAL true.
     */
    private static void startAutoRunActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("MAX_OPTIMAL", false)
                .setAction(Intent.ACTION_POWER_CONNECTED);
        context.startActivity(intent);
    }

    private static void startMaxAutoRunActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("MAX_OPTIMAL", true)
                .setAction(Intent.ACTION_POWER_CONNECTED);
        context.startActivity(intent);
    }

    /**
     * MediaPlayer.create returns null when the resource cannot be prepared, and then nothing
     * plays; otherwise the player releases itself on completion, so no reference is kept.
     */
    public static void playSound(Context context, int resId) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, resId);
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        }
    }

    /**
     * A null intent is ignored and leaves the previous snapshot and flags as they were.
     */
    private void updateBatteryInfo(Context context, Intent intent) {
        if (intent != null) {
            // Upper bound for the estimated charging hours, depending on battery capacity
            int hours = 12;
            // The capacity picks the cap on estimated hours: 3200 gives 20, 2600 gives 15, and
            // 2500 or less keeps 12.
            double capacity = BatteryUtils.getBatteryCapacity(context);
            if (capacity > 3500.0D) {
                hours = 25;
            } else if (capacity > 3000.0D) {
                hours = 20;
            } else if (capacity > 2500.0D) {
                hours = 15;
            }
            batteryInfo.scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Converts the raw level to a percentage with integer division: level 90 on scale 200
            // gives 45.
            batteryInfo.level = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100) / batteryInfo.scale;
            batteryInfo.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            batteryInfo.technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            batteryInfo.health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
            batteryInfo.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            batteryInfo.setTemperature(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
            // The full-charge alert needs charging or full status, 100 percent, a stored connected
            // charger and the setting enabled; it fires only while bit 1 is set, and & -2 clears
            // that bit so it fires once.
            if ((batteryInfo.status == BatteryManager.BATTERY_STATUS_CHARGING || batteryInfo.status == BatteryManager.BATTERY_STATUS_FULL) && (batteryInfo.level == 100) && PrefsHelper.isChargerConnected(context)
                    && PrefsHelper.isFullChargeAlertEnabled(context)) {
                if ((PrefsHelper.getNotificationFlags(context) & 1) != 0) {
                    PrefsHelper.setNotificationFlags(context, PrefsHelper.getNotificationFlags(context) & -2);
                    MyNotificationManager.getInstance(context).showAlert(1);
                }
            } else {
                // Any state other than the alert case re-arms bit 1, including the case where the
                // alert setting is off.
                PrefsHelper.setNotificationFlags(context, PrefsHelper.getNotificationFlags(context) | 1);
            }
            if (batteryInfo.status == BatteryManager.BATTERY_STATUS_CHARGING || batteryInfo.status == BatteryManager.BATTERY_STATUS_FULL) {
                batteryInfo.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int left;
                // Only USB uses the USB estimate; every other plug type, and a missing extra (-1),
                // use the AC estimate.
                if (batteryInfo.plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                    left = PrefsHelper.getUsbChargeTimeLeft(context, batteryInfo.level);
                } else {
                    left = PrefsHelper.getAcChargeTimeLeft(context, batteryInfo.level);
                }
                // The estimate is in minutes: 1450 gives 24 hours and 10 minutes, and with a
                // 20-hour cap it shows 20 hours and 10 minutes, because the minutes come from the
                // uncapped remainder.
                batteryInfo.hourleft = left / 60;
                if (batteryInfo.hourleft > hours) {
                    batteryInfo.hourleft = hours;
                }
                batteryInfo.minleft = left % 60;
                // While charging below 100 percent the display never reads zero; 0 hours and 0
                // minutes becomes 1 minute.
                if (batteryInfo.minleft == 0 && batteryInfo.hourleft == 0 && batteryInfo.level != 100) {
                    batteryInfo.minleft = 1;
                }
            } else {
                // The discharge estimate has no hour cap.
                int left = PrefsHelper.getDischargeTimeLeft(context, batteryInfo.level);
                batteryInfo.hourleft = left / 60;
                batteryInfo.minleft = left % 60;
            }
            // Posting NEED_UPDATE makes the NEED_UPDATE branch publish the snapshot and run the
            // threshold checks.
            context.sendBroadcast(new Intent("com.ftsooht.chargerfast.ACTION_BATTERY_NEED_UPDATE"));
        }
    }

    // Notification flag bits: 1 full charge, 2 high temperature, 4 low battery
    private void checkThresholds(Context context) {
        // The low-battery check runs only while discharging with bit 4 armed; a threshold of 0 or
        // less, or a level at or above it, cancels the alert, while threshold 20 and level 15 fire
        // it once and & -5 clears bit 4.
        if ((batteryInfo.status != BatteryManager.BATTERY_STATUS_CHARGING && batteryInfo.status != BatteryManager.BATTERY_STATUS_FULL) && (PrefsHelper.getNotificationFlags(context) & 4) != 0) {
            if (PrefsHelper.getLowBatteryThreshold(context) <= 0 || batteryInfo.level >= PrefsHelper.getLowBatteryThreshold(context)) {
                MyNotificationManager.cancel(context, 4);
            } else {
                PrefsHelper.setNotificationFlags(context, PrefsHelper.getNotificationFlags(context) & -5);
                MyNotificationManager.getInstance(context).showAlert(4);
            }
        }
        // The temperature check runs in any charge state; the threshold is in degrees, so 45.0
        // becomes 450 to compare with the tenths-of-a-degree reading, and 460 fires the alert once
        // before & -3 clears bit 2.
        if ((PrefsHelper.getNotificationFlags(context) & 2) != 0) {
            if (PrefsHelper.getHighTemperatureThreshold(context) <= 0.0f || batteryInfo.temperature <= PrefsHelper.getHighTemperatureThreshold(context) * 10.0f) {
                MyNotificationManager.cancel(context, 2);
            } else {
                PrefsHelper.setNotificationFlags(context, PrefsHelper.getNotificationFlags(context) & -3);
                MyNotificationManager.getInstance(context).showAlert(2);
            }
        }
    }
}
