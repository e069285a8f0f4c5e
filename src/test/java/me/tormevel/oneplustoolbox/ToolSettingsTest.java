/*
 * Opens SettingsActivity for a tool name and checks that the screen is titled with that name and
 * shows only that tool's preference keys. It also checks that tapping a row writes to the default
 * SharedPreferences.
 */
package me.tormevel.oneplustoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.tormevel.oneplustoolbox.main.activity.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class ToolSettingsTest {

    private static SettingsActivity open(String tool) {
        // SettingsActivity uses the ForWhat name both as its title and to choose which preference
        // resource to load.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra(Constant.ForWhat, tool)).setup().get();
    }

    @Test
    public void netSpeedSettingsShowItsSwitchesAndATapWritesThem() {
        SettingsActivity settings = open(Constant.NetSpeed);
        assertEquals(Constant.NetSpeed, settings.getTitle());
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (String key : new String[]{"notication_bar_net_speed", "flow_view_net_speed", "net_speed_duration",
                "flow_view_net_speed_shape", "flow_view_net_speed_background", "flow_view_net_speed_text_background"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        // A power-save key is absent from the net speed screen, so each tool gets its own resource
        // rather than one shared screen.
        assertNull(screen.findPreference("power_save_wifi_screen_off"));

        ListView list = settings.getListView();
        // The preference's order is used as its row in the list, and the click goes through
        // performItemClick the way a user tap would.
        int row = screen.findPreference("flow_view_net_speed").getOrder();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        // The tap stores true under the row's key in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("flow_view_net_speed", false));
    }

    @Test
    public void powerSaveSettingsShowItsOwnKeys() {
        SettingsActivity settings = open(Constant.PowerSave);
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (String key : new String[]{"power_save_wifi_screen_off", "power_save_bluetooth_screen_off", "power_save_screen_off_duration",
                "power_save_wifi_screen_on_link", "power_save_wifi_screen_on", "power_save_bluetooth_screen_on", "power_save_screen_on_duration"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        // Likewise, a net speed key is absent from the power-save screen.
        assertNull(screen.findPreference("flow_view_net_speed"));
    }
}
