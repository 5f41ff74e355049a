/*
 * Shows the latest battery reading, level with temperature and a time estimate, from the app's own
 * broadcasts. onCreate registers a receiver, not exported, for the reading and exit actions,
 * applies the launch intent, then asks for a fresh reading; onDestroy unregisters it. onResume and
 * onPause keep APP_OPEN true only while the screen is in front, and a launch with
 * ACTION_POWER_CONNECTED marks the run as one to close on unplug.
 */
package com.obralix.fast.charger.ui.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ftsooht.chargerfast.R;
import com.obralix.fast.charger.data.models.BatteryInfo;
import com.obralix.fast.charger.utils.PrefsHelper;
import com.obralix.fast.charger.utils.TemperatureFormatter;

public class MainActivity extends Activity {
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked first because an exit broadcast carries no BatteryInfo.
            if ("com.ftsooht.chargerfast.ACTION_EXIT_APP".equals(intent.getAction())) {
                finish();
                return;
            }
            // Every other broadcast on this filter must carry a BatteryInfo under this key.
            BatteryInfo info = (BatteryInfo) intent.getSerializableExtra("BATTERY_INFO_KEY");
            // A full battery counts as charging, so at status FULL the text is the time to full,
            // not the time left.
            boolean charging = info.status == BatteryManager.BATTERY_STATUS_CHARGING || info.status == BatteryManager.BATTERY_STATUS_FULL;
            ((TextView) findViewById(R.id.tv_battery)).setText(getString(R.string.battery_title, info.level, TemperatureFormatter.format(info.temperature)));
            ((TextView) findViewById(R.id.tv_time)).setText(getString(charging ? R.string.time_to_full : R.string.time_left, info.hourleft, info.minleft));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        IntentFilter filter = new IntentFilter("com.ftsooht.chargerfast.ACTION_BATTERY_CHANGED_SEND");
        filter.addAction("com.ftsooht.chargerfast.ACTION_EXIT_APP");
        // Registered before the force update below is sent, so the reading it asks for is not
        // missed.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        onNewIntent(getIntent());
        sendBroadcast(new Intent("com.ftsooht.chargerfast.ACTION_BATTERY_FORCE_UPDATE"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Started by the battery receiver on plug-in: an automatic run, closed again on unplug.
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            PrefsHelper.setExitOnUnplug(this, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PrefsHelper.setAppOpen(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PrefsHelper.setAppOpen(this, false);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
