/*
 * Robolectric tests of the app end to end: a battery broadcast reaching the main screen, and the
 * more-apps fetch both against a local MoreAppsServer and with no server running.
 */
package com.obralix.fast.charger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.ftsooht.chargerfast.R;
import com.obralix.fast.charger.data.models.MoreApps;
import com.obralix.fast.charger.ui.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import moreapps.MoreAppsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A system-style battery broadcast with a fixed scale of 100, so the level is already in
     * percent.
     */
    static Intent battery(int level, int status, int plugged, int temperature) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
    }

    static void send(Intent intent) {
        BaseApplication.getInstance().sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so it is idled to let every receiver run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsTheAppAndAReadingReachesTheMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 305));
        // 305 tenths of a degree formats as 30.5 °C; 50 percent discharging at the default 6
        // minutes per percent is 300 minutes, the 5 h 0 min expected.
        assertEquals("Battery 50% · 30.5 °C", ((TextView) activity.findViewById(R.id.tv_battery)).getText().toString());
        assertEquals("5 h 0 min left", ((TextView) activity.findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void moreAppsComeFromTheServerWithoutTheAppItself() throws Exception {
        HttpServer server = MoreAppsServer.start(8089, Path.of("stubs/more_apps.json"));
        try {
            // The server answers 400 without an app_id query, so a result here also shows the
            // repository sends one.
            MoreApps apps = BaseApplication.getInstance().getMoreAppsRepository().getMoreApps().get(10, TimeUnit.SECONDS);
            assertEquals("Battery Saver com.example.cleaner", apps.apps.get(0).name + " " + apps.apps.get(1).packageName);
            assertEquals(2, apps.apps.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void moreAppsFailWhenTheServerIsDown() {
        // With no server started the call fails, the future completes exceptionally, and get wraps
        // that in ExecutionException.
        assertThrows(ExecutionException.class, () -> BaseApplication.getInstance().getMoreAppsRepository().getMoreApps().get(10, TimeUnit.SECONDS));
    }
}
