/*
 * Runs the update check, the APK download and the feedback upload against a ToolBoxServer serving
 * a temporary folder. setUp copies releases.json and the 1.1 APK from stubs/server/sample into
 * that folder, so a test can edit its own releases.json. It then starts the server with port 0 and
 * points Constant.HTTP.URL at the port it reports; tearDown stops the server. Results come from
 * the last dialog or toast, the queued install intent, the cached APK, and the feedback.txt that
 * appears in the folder.
 */
package me.tormevel.oneplustoolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import me.tormevel.oneplustoolbox.main.activity.FeedBackActivity;
import me.tormevel.oneplustoolbox.main.activity.MainActivity;
import me.tormevel.oneplustoolbox.main.activity.StartupActivity;
import toolbox.ToolBoxServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Path releases;
    ToolBoxServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Path sample = Paths.get("stubs/server/sample");
        releases = folder.getRoot().toPath().resolve("releases.json");
        Files.copy(sample.resolve("releases.json"), releases);
        Files.copy(sample.resolve("toolbox-1.1.apk"), folder.getRoot().toPath().resolve("toolbox-1.1.apk"));
        // The server is created with port 0, and the URL uses whatever port() reports.
        server = new ToolBoxServer(0, folder.getRoot().toPath());
        Constant.HTTP.URL = "http://127.0.0.1:" + server.port() + "/ToolBox/MainServelet";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity start() {
        // StartupActivity queues MainActivity, which is built from that intent; the queue is then
        // cleared so only later starts are seen.
        Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    @Test
    public void newerReleaseAtStartIsDownloadedAndInstalled() throws Exception {
        start();
        // The copied release list offers a newer version, so MainActivity's start-time check shows
        // this dialog, with the version and its notes as the message.
        assertTrue(Helpers.waitFor(() -> "发现新版本".equals(Helpers.dialogTitle())));
        assertEquals("1.1：悬浮窗网速可拖动", Helpers.dialogMessage());

        // Accepting downloads the APK in the background, and waitFor polls until the install
        // intent is queued.
        Helpers.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Helpers.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent carries the APK MIME type and a content URI under the app's provider
        // authority rather than a file path.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("me.tormevel.oneplustoolbox.provider", install.getData().getAuthority());
        // The file in the cache dir holds exactly the served bytes, and nothing is written to
        // external storage.
        assertArrayEquals(Files.readAllBytes(folder.getRoot().toPath().resolve("toolbox-1.1.apk")),
                Files.readAllBytes(new File(app.getCacheDir(), "toolbox.apk").toPath()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "toolbox.apk").exists());
    }

    @Test
    public void anOldShortcutStartFinishesWithoutTheUpdateDialog() throws Exception {
        // Opening MainActivity directly with a ForWhat extra makes it finish at once. The update
        // check then shows no dialog within waitFor's five seconds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("ForWhat", Constant.NetSpeed)).setup().get();
        assertTrue(main.isFinishing());
        assertFalse(Helpers.waitFor(() -> "发现新版本".equals(Helpers.dialogTitle())));
    }

    @Test
    public void noNewerReleaseIsSaidOnlyWhenAskedFromTheDrawer() throws Exception {
        // Lowering versionCode from 2 to 1 in the copied list makes the served release no newer
        // than the app.
        Files.writeString(releases, Files.readString(releases).replace("\"versionCode\": 2", "\"versionCode\": 1"));
        MainActivity main = start();
        // The pause and one looper run let the start-time check finish; it stays silent when there
        // is no update.
        Thread.sleep(500);
        Helpers.waitFor(() -> true);
        assertNotEquals("已是最新版本", Helpers.dialogTitle());
        assertNotEquals("发现新版本", Helpers.dialogTitle());

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_update, 0);
        // Asked from the drawer's update item, the same check does report that the app is up to
        // date.
        assertTrue(Helpers.waitFor(() -> "已是最新版本".equals(Helpers.dialogTitle())));
    }

    private FeedBackActivity feedBack(String text) {
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class,
                new Intent().putExtra(Constant.ForWhat, "工具箱")).setup().get();
        ((EditText) activity.findViewById(R.id.edt_feed_back)).setText(text);
        // The confirm menu item checks the text and, if there is any, sends it along with the tool
        // name from ForWhat.
        shadowOf(activity).clickMenuItem(R.id.action_sure);
        return activity;
    }

    @Test
    public void feedbackIsStoredWithTheDeviceAndTodaysDate() throws Exception {
        // Empty text is rejected with a toast before any request is made, so no feedback.txt
        // appears.
        feedBack("");
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
        Path stored = folder.getRoot().toPath().resolve("feedback.txt");
        assertFalse(Files.exists(stored));

        FeedBackActivity activity = feedBack("悬浮窗不显示");
        assertTrue(Helpers.waitFor(() -> "反馈成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(activity.isFinishing());
        // The server stores one JSON line per feedback, holding the problem, tool name, device
        // model, Android release and the day formatted as yyyyMMdd.
        List<String> lines = Files.readAllLines(stored);
        assertEquals(1, lines.size());
        JSONObject record = new JSONObject(lines.get(0));
        assertEquals("悬浮窗不显示", record.getString("problem"));
        assertEquals("工具箱", record.getString("toolName"));
        assertEquals(android.os.Build.MODEL, record.getString("phoneModel"));
        assertEquals(android.os.Build.VERSION.RELEASE, record.getString("androidVersion"));
        assertEquals(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), record.getString("feedBackTime"));
    }

    @Test
    public void feedbackWithTheServerDownSaysSoAndStays() throws Exception {
        // Pointing at NO_SERVER makes the upload fail, so the failure toast shows and the activity
        // stays open.
        Constant.HTTP.URL = Helpers.NO_SERVER;
        FeedBackActivity activity = feedBack("悬浮窗不显示");
        assertTrue(Helpers.waitFor(() -> "反馈失败，请检查网络并重试".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(activity.isFinishing());
    }
}
