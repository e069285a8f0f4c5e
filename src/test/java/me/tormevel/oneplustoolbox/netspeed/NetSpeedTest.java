package me.tormevel.oneplustoolbox.netspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTrafficStats;

import me.tormevel.oneplustoolbox.Constant;
import me.tormevel.oneplustoolbox.Helpers;
import me.tormevel.oneplustoolbox.main.Utils;
import me.tormevel.oneplustoolbox.main.service.ToolBoxService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetSpeedTest {
    Application app;
    SharedPreferences info;
    SharedPreferences settings;
    ServiceController<ToolBoxService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        info = app.getSharedPreferences("info", Context.MODE_PRIVATE);
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowTrafficStats.setTotalRxBytes(100_000);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            info.edit().putBoolean(Constant.NetSpeed, false).commit();
            controller.destroy();
        }
    }

    /** Turns the monitor on with a tap, as the grid does, and runs the service that the tap starts. */
    private ToolBoxService startMonitor() {
        Utils.clickTool(app, Constant.NetSpeed, info);
        controller = Robolectric.buildService(ToolBoxService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return controller.get();
    }

    /** Receives 1536 KB more, the speed of the next tick. */
    private static void receive1536Kb() {
        ShadowTrafficStats.setTotalRxBytes(100_000 + 1536 * 1024);
    }

    @Test
    public void statusBarShowsTheSpeedAsTheNotificationIcon() throws Exception {
        settings.edit().putBoolean("notication_bar_net_speed", true).commit();
        ToolBoxService service = startMonitor();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification expected = service.createNotification(service, 1536);
        receive1536Kb();
        assertTrue(Helpers.waitFor(() -> {
            Notification shown = shadowOf(manager).getNotification(1);
            return shown != null && shown.getSmallIcon().getBitmap().sameAs(expected.getSmallIcon().getBitmap());
        }));

        settings.edit().putBoolean("notication_bar_net_speed", false).commit();
        assertTrue(Helpers.waitFor(() -> shadowOf(manager).getNotification(1) == null));
    }

    @Test
    public void floatingWindowFollowsItsSettingsAndGoesWithTheMonitor() throws Exception {
        settings.edit().putBoolean("flow_view_net_speed", true).putString("flow_view_net_speed_shape", "shape_oval")
                .putString("flow_view_net_speed_background", "#ffffffff").putString("flow_view_net_speed_text_background", "#ff000000").commit();
        ToolBoxService service = startMonitor();
        controller.startCommand(0, 2);
        FloatViewManager window = FloatViewManager.getInstance(service);
        assertTrue(window.iconView.isAttachedToWindow());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window.params.type);
        assertEquals(GradientDrawable.OVAL, ((GradientDrawable) window.main.getBackground()).getShape());
        assertEquals(Color.WHITE, ((GradientDrawable) window.main.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.BLACK, window.tv_net_speed.getCurrentTextColor());
        receive1536Kb();
        assertTrue(Helpers.waitFor(() -> "1.5M".contentEquals(window.tv_net_speed.getText())));

        settings.edit().putBoolean("flow_view_net_speed", false).commit();
        assertTrue(Helpers.waitFor(() -> !window.iconView.isAttachedToWindow()));

        settings.edit().putBoolean("flow_view_net_speed", true).putBoolean("notication_bar_net_speed", true).commit();
        assertTrue(Helpers.waitFor(() -> window.iconView.isAttachedToWindow()));
        Utils.clickTool(app, Constant.NetSpeed, info);
        controller.destroy();
        controller = null;
        assertFalse(window.iconView.isAttachedToWindow());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }

    @Test
    public void speedTextSwitchesToMegabytesAt1024() {
        ToolBoxService service = Robolectric.setupService(ToolBoxService.class);
        assertEquals("1023K", service.getSpeed(1023));
        assertEquals("1.0M", service.getSpeed(1024));
        assertEquals("1.5M", service.getSpeed(1536));
    }

    @Test
    public void trafficCountsWholeKilobytesSinceTheLastSample() {
        Traffic traffic = new Traffic(app, new Handler());
        assertEquals(0, traffic.getNetSpeed());
        ShadowTrafficStats.setTotalRxBytes(100_000 + 2047);
        assertEquals(2, traffic.getNetSpeed());
        ShadowTrafficStats.setTotalRxBytes(100_000 + 2047 + 3 * 1024);
        assertEquals(3, traffic.getNetSpeed());
    }
}
