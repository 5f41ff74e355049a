/*
 * Static accessors over one private preferences file, holding the settings, the app's plug and
 * screen state, and the rates behind the time estimates. Writes use apply(), which updates the
 * in-memory values at once and the file later, so a read right after a write already sees it. The
 * charge estimate measures its rate from the level and time that setLastChargeLevel records, and
 * moves that record forward on each measurement.
 */
package com.obralix.fast.charger.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    /**
     * Public so that tests open the same file.
     */
    public static final String PREFS_NAME = "charger_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isNotificationEnabled(Context context) {
        return prefs(context).getBoolean("NOTIFICATION_ENABLED", true);
    }

    public static boolean isFullChargeAlertEnabled(Context context) {
        return prefs(context).getBoolean("FULL_CHARGE_ALERT", true);
    }

    public static boolean isDisconnectAlertEnabled(Context context) {
        return prefs(context).getBoolean("DISCONNECT_ALERT", true);
    }

    public static int getLowBatteryThreshold(Context context) {
        return prefs(context).getInt("LOW_BATTERY_THRESHOLD", 20);
    }

    /** In °C. */
    public static float getHighTemperatureThreshold(Context context) {
        return prefs(context).getFloat("HIGH_TEMPERATURE_THRESHOLD", 45f);
    }

    public static String getRunMode(Context context) {
        return prefs(context).getString("RUN_MODE", "ASK_2_RUN");
    }

    /** Kept apart from the IS_CHARGER_CONNECTED flag that BatteryUtils writes. */
    public static boolean isChargerConnected(Context context) {
        return getBoolean(context, "CHARGER_CONNECTED");
    }

    public static void setChargerConnected(Context context, boolean connected) {
        setBoolean(context, "CHARGER_CONNECTED", connected);
    }

    public static boolean isAppOpen(Context context) {
        return getBoolean(context, "APP_OPEN");
    }

    public static void setAppOpen(Context context, boolean open) {
        setBoolean(context, "APP_OPEN", open);
    }

    public static boolean isExitOnUnplug(Context context) {
        return getBoolean(context, "EXIT_ON_UNPLUG");
    }

    public static void setExitOnUnplug(Context context, boolean exit) {
        setBoolean(context, "EXIT_ON_UNPLUG", exit);
    }

    public static int getNotificationFlags(Context context) {
        // 1, 2 and 4 OR'd together make 7, which enables every alert type of
        // MyNotificationManager.showAlert: full charge, high temperature and low battery.
        return prefs(context).getInt("NOTIFICATION_FLAGS", 1 | 2 | 4);
    }

    public static void setNotificationFlags(Context context, int flags) {
        prefs(context).edit().putInt("NOTIFICATION_FLAGS", flags).apply();
    }

    public static long getLastConnectedTime(Context context) {
        return prefs(context).getLong("LAST_CONNECTED_TIME", 0);
    }

    public static void setLastConnectedTime(Context context, long time) {
        prefs(context).edit().putLong("LAST_CONNECTED_TIME", time).apply();
    }

    public static long getLastDisconnectedTime(Context context) {
        return prefs(context).getLong("LAST_DISCONNECTED_TIME", 0);
    }

    public static void setLastDisconnectedTime(Context context, long time) {
        prefs(context).edit().putLong("LAST_DISCONNECTED_TIME", time).apply();
    }

    /** Records the level with the current time; -1 means no charge level is recorded. */
    public static void setLastChargeLevel(Context context, int level) {
        // The time is stamped here, so the next measurement counts the minutes from this call.
        prefs(context).edit().putInt("LAST_CHARGE_LEVEL", level).putLong("LAST_CHARGE_TIME", System.currentTimeMillis()).apply();
    }

    // The estimates are in minutes: each rate, in minutes per percent, has a default until measured.
    public static int getAcChargeTimeLeft(Context context, int level) {
        return getChargeTimeLeft(context, level, "AC_RATE", 1.5f);
    }

    public static int getUsbChargeTimeLeft(Context context, int level) {
        return getChargeTimeLeft(context, level, "USB_RATE", 3f);
    }

    public static int getDischargeTimeLeft(Context context, int level) {
        // Counts down from the level itself, not from 100: 50 percent at the default 6 minutes per
        // percent gives 300 minutes.
        return Math.round(level * prefs(context).getFloat("DISCHARGE_RATE", 6f));
    }

    private static int getChargeTimeLeft(Context context, int level, String rateKey, float defaultRate) {
        SharedPreferences prefs = prefs(context);
        int lastLevel = prefs.getInt("LAST_CHARGE_LEVEL", -1);
        // Measured only when the level rose above the recorded one; -1, an equal level or a lower
        // one leaves the stored rate and the record alone.
        if (lastLevel >= 0 && level > lastLevel) {
            // The minutes since the recorded level over the percent gained.
            float minutes = (System.currentTimeMillis() - prefs.getLong("LAST_CHARGE_TIME", 0)) / 60000f;
            // Recorded 50 ten minutes ago and now 60: 10 / 10 = 1.0 minute per percent, stored
            // under this charger's key only, so AC and USB rates stay apart.
            prefs.edit().putFloat(rateKey, minutes / (level - lastLevel)).apply();
            // Moves the base up, so asking again at the same level reuses the rate instead of
            // measuring over no gain.
            setLastChargeLevel(context, level);
        }
        // With that rate, 60 percent gives (100 − 60) × 1.0 = 40 minutes; at 100 it is 0.
        return Math.round((100 - level) * prefs.getFloat(rateKey, defaultRate));
    }
}
