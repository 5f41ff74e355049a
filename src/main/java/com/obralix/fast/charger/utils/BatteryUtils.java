/*
 * Battery helpers: the last battery broadcast, a capacity estimate, and recording of plug and
 * unplug. On plug-in the IS_CHARGER_CONNECTED flag is set and the level stored as the base
 * PrefsHelper measures charge rates from; on unplug a toast is shown and the flag cleared.
 */
package com.obralix.fast.charger.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.Toast;

import com.ftsooht.chargerfast.R;
import com.obralix.fast.charger.BaseApplication;

public class BatteryUtils {
    public static Intent getBatteryStatusIntent() {
        // A null receiver registers nothing and just returns the last sticky battery broadcast, or
        // null if there is none; it goes through BaseApplication, so its onCreate must have run.
        return BaseApplication.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** In mAh: the charge held now, in µAh, over the level in percent; 0 when not reported. */
    public static double getBatteryCapacity(Context context) {
        BatteryManager manager = context.getSystemService(BatteryManager.class);
        int chargeCounter = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        int percent = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        if (chargeCounter <= 0 || percent <= 0) {
            return 0;
        }
        // 2,000,000 µAh at 50 percent gives 2000 × 100 / 50 = 4000 mAh; the 1000.0D keeps the
        // division in floating point.
        return chargeCounter / 1000.0D * 100 / percent;
    }

    /** Records the start of charging, where the charge rates are measured from. */
    public static void onChargerConnected(Context context) {
        PrefsHelper.setBoolean(context, "IS_CHARGER_CONNECTED", true);
        Intent status = getBatteryStatusIntent();
        if (status != null) {
            int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            PrefsHelper.setLastChargeLevel(context, status.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale);
        }
    }

    public static void onChargerDisconnected(Context context) {
        Toast.makeText(context, R.string.charger_disconnected, Toast.LENGTH_LONG).show();
        PrefsHelper.setBoolean(context, "IS_CHARGER_CONNECTED", false);
    }
}
