/*
 * Robolectric tests of how the app reacts to battery, plug, screen and locale broadcasts: the
 * readings it passes on, the notifications it posts, the screens and service it starts and the
 * preferences it writes. Readings go in through AppTest.battery and send; lastSent picks the
 * newest outgoing broadcast with a BatteryInfo, and plugIn and unplug wait 50 ms of main-looper
 * time because the screen after a plug starts only after a delay.
 */
package com.obralix.fast.charger;

import static com.obralix.fast.charger.AppTest.battery;
import static com.obralix.fast.charger.AppTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.android.gms.ads.AdActivity;
import com.obralix.fast.charger.data.models.BatteryInfo;
import com.obralix.fast.charger.services.BatteryStateService;
import com.obralix.fast.charger.ui.asktorun.FloatActivity;
import com.obralix.fast.charger.ui.main.MainActivity;
import com.obralix.fast.charger.utils.MyNotificationManager;
import com.obralix.fast.charger.utils.PrefsHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BatteryChargeStateReceiverTest {
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    private static final int FULL = BatteryManager.BATTERY_STATUS_FULL;
    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    private final BaseApplication app = BaseApplication.getInstance();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private BatteryInfo lastSent() {
        // Reducing by keeping the second of each pair ends at the last match; get() fails if
        // nothing was sent with that extra.
        return (BatteryInfo) shadowApp.getBroadcastIntents().stream().filter(i -> i.hasExtra("BATTERY_INFO_KEY"))
                .reduce((first, second) -> second).get().getSerializableExtra("BATTERY_INFO_KEY");
    }

    private boolean shown(int id) {
        return shadowOf(notifications).getNotification(id) != null;
    }

    private void recordLevel(int level, int minutesAgo) {
        PrefsHelper.setLastChargeLevel(app, level);
        // Overwrites the time that setLastChargeLevel has just stamped, so it must come second.
        app.getSharedPreferences(PrefsHelper.PREFS_NAME, 0).edit().putLong("LAST_CHARGE_TIME", System.currentTimeMillis() - minutesAgo * 60_000L).apply();
    }

    /** Names the screen that a plug, that long after the last one, opens after 50 ms. */
    private String plugIn(long sinceLastPlug) {
        PrefsHelper.setLastConnectedTime(app, System.currentTimeMillis() - sinceLastPlug);
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Nothing may start during the broadcast itself; the screen is expected only once 50 ms
        // have passed.
        assertNull(shadowApp.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent started = shadowApp.getNextStartedActivity();
        // Short class name plus MAX_OPTIMAL, e.g. .ui.main.MainActivitytrue, or null when nothing
        // was started.
        return started == null ? null : started.getComponent().getShortClassName() + started.getBooleanExtra("MAX_OPTIMAL", false);
    }

    private void unplug() {
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void aReadingIsSentWithItsEstimateAndShownInTheNotification() {
        send(battery(40, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB, 305));
        assertEquals(40, lastSent().level);
        Notification notification = shadowOf(notifications).getNotification(MyNotificationManager.BATTERY_NOTIFICATION_ID);
        assertEquals("Battery 40% · 30.5 °C", notification.extras.getString(Notification.EXTRA_TITLE));
        // USB at 40 percent with no rate measured: (100 − 40) × 3 = 180 minutes, 3 h 0 min.
        assertEquals("Full in 3 h 0 min", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void screenOnReReadsTheStickyIntent() {
        app.sendStickyBroadcast(battery(70, DISCHARGING, 0, 300));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        // The sticky 70 percent reading, read again on screen-on, gives 70 × 6 = 420 minutes, 7
        // hours.
        assertEquals(7, lastSent().hourleft);
    }

    @Test
    public void alertsShowOncePastTheirThresholdsAndTheLocaleChangeDropsThem() {
        // At 20 percent and 45.0 °C, exactly the default thresholds, no alert is expected; at 19
        // percent and 45.1 °C both are.
        send(battery(20, DISCHARGING, 0, 450));
        assertFalse(shown(2) || shown(4));
        send(battery(19, DISCHARGING, 0, 451));
        assertTrue(shown(2) && shown(4));
        // After a locale change the open alerts are expected to be gone and not to come back at 18
        // percent, while the battery notification stays.
        send(new Intent(Intent.ACTION_LOCALE_CHANGED));
        send(battery(18, DISCHARGING, 0, 460));
        assertFalse(shown(2) || shown(4));
        assertTrue(shown(MyNotificationManager.BATTERY_NOTIFICATION_ID));
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        send(battery(100, FULL, AC, 300));
        assertTrue(shown(1));
        // Cancelled by hand, the full-charge alert is not expected again for a second full
        // reading.
        notifications.cancel(1);
        send(battery(100, FULL, AC, 300));
        assertFalse(shown(1));
    }

    @Test
    public void chargeRatesAreMeasuredFromTheRecordedLevel() {
        // With no level recorded, the AC default gives 100 × 1.5 = 150 minutes.
        assertEquals(150, PrefsHelper.getAcChargeTimeLeft(app, 0));
        recordLevel(50, 10);
        // 50 ten minutes ago, now 60: 1.0 minute per percent, so 40 minutes; asked again at 60
        // nothing new is measured and it stays 40.
        assertEquals(40, PrefsHelper.getAcChargeTimeLeft(app, 60));
        assertEquals(40, PrefsHelper.getAcChargeTimeLeft(app, 60));
        // The USB rate is untouched by the AC measurement: 40 × 3 = 120.
        assertEquals(120, PrefsHelper.getUsbChargeTimeLeft(app, 60));
        PrefsHelper.setLastChargeLevel(app, -1);
        // -1 stops measuring, and the stored AC rate of 1.0 gives 20 × 1.0 = 20.
        assertEquals(20, PrefsHelper.getAcChargeTimeLeft(app, 80));
    }

    @Test
    public void hoursToFullAreCappedByTheBatteryCapacity() {
        recordLevel(9, 20);
        send(battery(10, BatteryManager.BATTERY_STATUS_CHARGING, AC, 300));
        // The rate from level 9 twenty minutes ago is 20 minutes per percent, so 90 × 20 = 1800
        // minutes, 30 hours, yet 12 hours are expected before any capacity is set.
        assertEquals(12, lastSent().hourleft);
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_000_000);
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50);
        send(battery(10, BatteryManager.BATTERY_STATUS_CHARGING, AC, 300));
        // 2,000,000 µAh at 50 percent makes getBatteryCapacity 4000 mAh, and the cap expected
        // rises to 25 hours.
        assertEquals(25, lastSent().hourleft);
    }

    @Test
    public void plugInOpensTheScreenOfEachRunModeAndStartsTheService() {
        // Each run mode and the screen expected for it: the ask dialog, or MainActivity with
        // MAX_OPTIMAL false or true.
        String[][] modes = {{"ASK_2_RUN", ".ui.asktorun.FloatActivityfalse"}, {"AUTO_RUN", ".ui.main.MainActivityfalse"}, {"MAX_AUTO_RUN", ".ui.main.MainActivitytrue"}};
        for (String[] mode : modes) {
            app.getSharedPreferences(PrefsHelper.PREFS_NAME, 0).edit().putString("RUN_MODE", mode[0]).apply();
            assertTrue(plugIn(10_000).endsWith(mode[1]));
            assertEquals(BatteryStateService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
            unplug();
        }
    }

    @Test
    public void noScreenAtFullOverTheAppOrOnARepeatedPlug() {
        // Expected to open nothing: a plug at full charge, a plug with no time since the last one,
        // and a plug while the app is open; only the last plug, with the app closed and 10 s on,
        // opens a screen.
        send(battery(100, FULL, AC, 300));
        assertNull(plugIn(0));
        send(battery(50, BatteryManager.BATTERY_STATUS_CHARGING, AC, 300));
        assertNull(plugIn(0));
        PrefsHelper.setAppOpen(app, true);
        assertNull(plugIn(10_000));
        PrefsHelper.setAppOpen(app, false);
        assertNotNull(plugIn(10_000));
    }

    @Test
    public void unplugAlertsAndClosesAnAutomaticRun() {
        // A 1 ms sound ready at once, so it can play out and be released within the 50 ms the plug
        // waits.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1, 0));
        ShadowMediaPlayer[] sound = {null};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = shadow);
        plugIn(10_000);
        assertEquals(ShadowMediaPlayer.State.END, sound[0].getState());
        assertTrue(PrefsHelper.getBoolean(app, "IS_CHARGER_CONNECTED"));
        PrefsHelper.setLastConnectedTime(app, System.currentTimeMillis() - 2000);
        unplug();
        assertEquals("Charger disconnected", ShadowToast.getTextOfLatestToast());
        assertFalse(PrefsHelper.getBoolean(app, "IS_CHARGER_CONNECTED"));
        // MainActivity launched with ACTION_POWER_CONNECTED marks an automatic run, and an
        // AdActivity is open too; the second unplug is expected to finish both without another
        // toast.
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction(Intent.ACTION_POWER_CONNECTED)).setup().get();
        Activity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        unplug();
        assertTrue(main.isFinishing() && ad.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void askToRunOpensAnAutomaticRunOrCloses() {
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Activity ask = Robolectric.buildActivity(FloatActivity.class).setup().get();
            // Positive is expected to start MainActivity with ACTION_POWER_CONNECTED, negative to
            // start nothing; both finish the dialog's activity.
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowApp.getNextStartedActivity();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, started != null && Intent.ACTION_POWER_CONNECTED.equals(started.getAction()));
            assertTrue(ask.isFinishing());
        }
    }

    @Test
    public void theServiceGoesToTheForeground() {
        BatteryStateService service = Robolectric.buildService(BatteryStateService.class).startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
