/*
 * Drives the main screen through Robolectric: adding tools from AddToolActivity, tapping and
 * long-pressing grid tiles, the navigation drawer, the start-time permission prompt, and the icon
 * and click helpers in Utils. Most tests start the app as a launcher would, through
 * StartupActivity. Results are read from the private "info" preferences, which hold the "menu"
 * JSON list and each tool's on/off flag, and from queued intents, broadcasts, toasts and the last
 * dialog via Helpers. Each test points the server URL at NO_SERVER first, so start-time network
 * calls fail locally.
 */
package me.tormevel.oneplustoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.tormevel.oneplustoolbox.main.Utils;
import me.tormevel.oneplustoolbox.main.activity.AddToolActivity;
import me.tormevel.oneplustoolbox.main.activity.FeedBackActivity;
import me.tormevel.oneplustoolbox.main.activity.MainActivity;
import me.tormevel.oneplustoolbox.main.activity.SettingsActivity;
import me.tormevel.oneplustoolbox.main.activity.StartupActivity;
import me.tormevel.oneplustoolbox.main.service.ToolBoxService;
import me.tormevel.oneplustoolbox.netcount.NetCountActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    Application app;
    SharedPreferences info;

    @Before
    public void setUp() {
        Constant.HTTP.URL = Helpers.NO_SERVER;
        app = RuntimeEnvironment.getApplication();
        info = app.getSharedPreferences("info", Context.MODE_PRIVATE);
    }

    /**
     * Kept so a test can later pause and resume MainActivity; set by start().
     */
    ActivityController<MainActivity> mainController;

    private MainActivity start() {
        // StartupActivity starts ToolBoxService and queues the MainActivity intent on the
        // application. That intent is taken and built here, so MainActivity gets the same extras
        // as a launcher start.
        Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        mainController = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Clearing the queue makes later getNextStartedActivity calls return only activities
        // started by the test's own clicks.
        shadowOf(app).clearNextStartedActivities();
        return mainController.get();
    }

    /**
     * Only laid-out children exist, so position must be below getChildCount.
     */
    private static String nameAt(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.tv_name)).getText().toString();
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast the app sent; the install-shortcut intent from the latest
        // click is the last one.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void addingAToolStoresItSendsAShortcutAndShowsItInTheGrid() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddToolActivity.class.getName(), add.getComponent().getClassName());
        AddToolActivity addTool = Robolectric.buildActivity(AddToolActivity.class, add).setup().get();
        RecyclerView list = addTool.findViewById(R.id.recyclerView);
        // AddToolActivity lists two tools in this order, and the second row also shows a
        // description and an icon background.
        assertEquals(2, list.getChildCount());
        assertEquals("网速监控", nameAt(list, 0));
        assertEquals("智能省电", nameAt(list, 1));
        assertEquals("智能设置手机实现省电", ((TextView) list.getChildAt(1).findViewById(R.id.tv_info)).getText());
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.img_icon)).getBackground());

        // Each click appends that tool to the "menu" JSON array in click order and broadcasts a
        // launcher shortcut, so the last broadcast belongs to the second click.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        JSONArray menu = new JSONArray(info.getString("menu", null));
        assertEquals(2, menu.length());
        assertEquals("网速监控", menu.getJSONObject(0).getString("name"));
        assertEquals("智能省电", menu.getJSONObject(1).getString("name"));
        Intent shortcut = lastBroadcast();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(StartupActivity.class.getName(), target.getComponent().getClassName());
        // The shortcut targets StartupActivity with the tool name as ForWhat, which lets a later
        // shortcut start run that tool directly.
        assertEquals("智能省电", target.getStringExtra(Constant.ForWhat));
        assertEquals("功能添加成功", ShadowToast.getTextOfLatestToast());

        shadowOf(addTool).clickMenuItem(android.R.id.home);
        assertTrue(addTool.isFinishing());
        // The grid shows the new menu only after MainActivity passes through pause and resume, so
        // the test drives both before counting two items.
        mainController.pause().resume();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void tappingAToolFlipsItsSwitchAndTheService() throws Exception {
        MainActivity main = start();
        // start() already queued a ToolBoxService start from StartupActivity. Clearing it lets the
        // next check see only the start caused by the tap.
        shadowOf(app).clearStartedServices();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        // Each tap toggles the boolean stored under the tool's name in "info". Going from off to
        // on starts ToolBoxService and going from on to off stops it, each with a matching toast.
        grid.getChildAt(0).performClick();
        assertTrue(info.getBoolean("网速监控", false));
        assertEquals("网速监控已开启", ShadowToast.getTextOfLatestToast());
        assertEquals(ToolBoxService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        grid.getChildAt(0).performClick();
        assertFalse(info.getBoolean("网速监控", true));
        assertEquals("网速监控已关闭", ShadowToast.getTextOfLatestToast());
        assertEquals(ToolBoxService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void longPressOffersDeleteSettingsAndShortcutForThatTool() throws Exception {
        // Preloads the menu with every tool so the grid has a second tile to long-press; child 1
        // is "智能省电".
        info.edit().putString("menu", Constant.AllTool).commit();
        MainActivity main = start();
        RecyclerView grid = main.findViewById(R.id.recyclerView);

        // A long press opens a dialog titled with the tool name. Its buttons map as tested here:
        // negative opens the tool's settings, neutral sends a shortcut, positive deletes the tool.
        grid.getChildAt(1).performLongClick();
        assertEquals("智能省电", Helpers.dialogTitle());
        Helpers.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("智能省电", settings.getStringExtra(Constant.ForWhat));

        grid.getChildAt(1).performLongClick();
        Helpers.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        Intent target = lastBroadcast().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("智能省电", target.getStringExtra(Constant.ForWhat));

        grid.getChildAt(1).performLongClick();
        Helpers.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A waitFor whose condition is already true runs the main looper once, letting the grid
        // redraw after the deletion.
        Helpers.waitFor(() -> true);
        assertEquals(1, grid.getChildCount());
        assertEquals("网速监控", nameAt(grid, 0));
        // After removing the second tool, the stored menu string equals Constant.DefaultTool, so
        // the serialized JSON matches that constant character for character.
        assertEquals(Constant.DefaultTool, info.getString("menu", null));
    }

    @Test
    public void shortcutStartRunsTheToolWithoutTheGrid() {
        Intent shortcut = new Intent().putExtra(Constant.ForWhat, Constant.NetSpeed);
        Robolectric.buildActivity(StartupActivity.class, shortcut).setup();
        // With ForWhat set, StartupActivity hands the name to Utils.clickTool, which turns the
        // tool's flag on, and no MainActivity is opened.
        assertTrue(info.getBoolean(Constant.NetSpeed, false));
        assertNull(shadowOf(app).getNextStartedActivity());
        // StartupActivity starts ToolBoxService on every launch, before it looks at ForWhat.
        assertEquals(ToolBoxService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Lets the drawer's slide run: it moves on each frame that draws it. */
    private static void settle(DrawerLayout drawer) {
        // Sixty 16 ms steps give the closing slide about 960 ms of looper time.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerShowsAboutSharesAndOpensFeedback() {
        MainActivity main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView nav = main.findViewById(R.id.nav_view);

        // Opening without animation leaves the drawer fully open at once, so the closing slide is
        // the only motion settle has to run.
        drawer.openDrawer(GravityCompat.START, false);
        nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertEquals("关于", Helpers.dialogTitle());
        assertTrue(Helpers.dialogMessage().contains("版本：1.0"));
        settle(drawer);
        // Choosing a drawer item also closes the drawer, but it reads as closed only once the
        // slide has run.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        drawer.openDrawer(GravityCompat.START, false);
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share goes through a chooser that wraps an ACTION_SEND intent carrying the forum address
        // as its text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://www.oneplusbbs.com/forum.php"));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        drawer.openDrawer(GravityCompat.START, false);
        nav.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), feedback.getComponent().getClassName());
        // Feedback opened from the drawer is filed under "工具箱" as its tool name.
        assertEquals("工具箱", feedback.getStringExtra(Constant.ForWhat));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void startAsksForPermissionsAndTheOverlay() {
        MainActivity main = start();
        // At start, MainActivity both shows the overlay dialog and requests these four permissions
        // in this order.
        assertEquals("悬浮窗需要以下权限", Helpers.dialogTitle());
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                "com.android.launcher.permission.INSTALL_SHORTCUT", "com.android.launcher.permission.UNINSTALL_SHORTCUT"),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        Helpers.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the overlay-permission settings screen for a result.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void iconsFollowTheToolName() {
        // Icons are chosen by tool name, and a name with no match, such as "蓝牙电量", falls back to
        // the launcher icon.
        assertEquals(R.drawable.ic_net_speed, Utils.getIconId("网速监控"));
        assertEquals(R.drawable.ic_import_export, Utils.getIconId("流量统计"));
        assertEquals(R.drawable.ic_av_timer, Utils.getIconId("智能省电"));
        assertEquals(R.mipmap.ic_launcher, Utils.getIconId("蓝牙电量"));
    }

    @Test
    public void anUnknownToolOnlyFlipsItsSwitch() {
        // Called directly with PowerSave, clickTool only stores the flag and shows a toast; it
        // starts neither a service nor an activity.
        Utils.clickTool(app, Constant.PowerSave, info);
        assertTrue(info.getBoolean(Constant.PowerSave, false));
        assertEquals("智能省电已开启", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
