/*
 * Checks how ToolBoxService switches wifi and bluetooth when the screen turns off and on while the
 * PowerSave flag in "info" is set. setUp turns both radios on and writes every power_save option
 * into the default preferences. start() launches StartupActivity and builds the service from the
 * intent it queued. screen() updates PowerManager's interactive state and then broadcasts the
 * matching action. The tests then poll with Helpers.waitFor or sleep briefly before reading the
 * radio states.
 */
package me.tormevel.oneplustoolbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import me.tormevel.oneplustoolbox.main.service.ToolBoxService;

@RunWith(RobolectricTestRunner.class)
public class PowerSaveTest {
    Application app;
    WifiManager wifi;
    BluetoothAdapter bluetooth;
    ServiceController<ToolBoxService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();
        // Every power_save switch is on, and the durations are stored as strings: "50" for screen
        // off and "300" for screen on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("power_save_wifi_screen_off", true).putBoolean("power_save_bluetooth_screen_off", true)
                .putBoolean("power_save_wifi_screen_on", true).putBoolean("power_save_bluetooth_screen_on", true)
                .putBoolean("power_save_wifi_screen_on_link", true)
                .putString("power_save_screen_off_duration", "50").putString("power_save_screen_on_duration", "300").commit();
    }

    @After
    public void tearDown() {
        // Ends the service that start() built; every test calls start(), so controller is set by
        // now.
        controller.destroy();
    }

    /** Starts the app as the launcher does, with the power saver on or off, and runs its service. */
    private void start(boolean powerSave) {
        SharedPreferences info = app.getSharedPreferences("info", Context.MODE_PRIVATE);
        info.edit().putBoolean(Constant.PowerSave, powerSave).commit();
        Robolectric.buildActivity(me.tormevel.oneplustoolbox.main.activity.StartupActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The service is built from the Intent StartupActivity queued, then created and given one
        // start command, as a launcher start would leave it.
        controller = Robolectric.buildService(ToolBoxService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the service's receivers before the test
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the screen on or off, as the device does before it says so. */
    private void screen(boolean on) {
        // The interactive state is set first, so the service sees a screen state that agrees with
        // the broadcast it receives.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        broadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    @Test
    public void screenOffTurnsUnconnectedWifiAndBluetoothOffAfterTheDelay() throws Exception {
        start(true);
        screen(false);
        // Wifi is still on right after screen off, so the switch-off is deferred; waitFor then
        // allows up to five seconds for both radios to go off.
        assertTrue(wifi.isWifiEnabled());
        assertTrue(Helpers.waitFor(() -> !wifi.isWifiEnabled() && !bluetooth.isEnabled()));
    }

    @Test
    public void aDeviceConnectedBeforeTheStartKeepsBluetoothOn() throws Exception {
        // An A2DP connection that exists before the service starts makes it leave bluetooth on at
        // screen off.
        shadowOf(bluetooth).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        start(true);
        screen(false);
        assertTrue(Helpers.waitFor(() -> !wifi.isWifiEnabled()));
        // The pause gives a bluetooth switch-off time to happen after wifi's, before checking that
        // it did not.
        Thread.sleep(100);
        assertTrue(bluetooth.isEnabled());
    }

    @Test
    public void screenOnTurnsWifiOnAtOnceAndKeepsConnectedBluetooth() throws Exception {
        wifi.setWifiEnabled(false);
        start(true);
        // A STATE_CONNECTED connection broadcast sent before screen on is what keeps bluetooth on
        // here.
        broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        screen(true);
        // Wifi comes on as soon as the screen turns on, then goes off again later, which waitFor
        // watches for.
        assertTrue(wifi.isWifiEnabled());
        assertTrue(Helpers.waitFor(() -> !wifi.isWifiEnabled()));
        Thread.sleep(100);
        assertTrue(bluetooth.isEnabled());
    }

    @Test
    public void nothingChangesWithThePowerSaverOff() throws Exception {
        start(false);
        screen(false);
        // With the PowerSave flag false, both radios are still on 300 ms after screen off.
        Thread.sleep(300);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(bluetooth.isEnabled());
    }
}
