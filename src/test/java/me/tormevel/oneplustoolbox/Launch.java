/*
 * Starts StartupActivity with a launcher intent against a ToolBoxServer serving
 * stubs/server/sample, then builds the MainActivity it queues and waits for the start-time
 * dialogs. It prints the toolbar title, each grid tool name, each drawer item and each dialog's
 * title and message. Last, it draws the window's decor view into a bitmap and saves it as
 * target/screen.png, using Robolectric's native graphics mode so the drawing yields real pixels.
 */
package me.tormevel.oneplustoolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import me.tormevel.oneplustoolbox.main.activity.MainActivity;
import me.tormevel.oneplustoolbox.main.activity.StartupActivity;
import toolbox.ToolBoxServer;

/** Starts the app as the launcher does, against the server stand-in, and prints its main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        ToolBoxServer server = new ToolBoxServer(0, Paths.get("stubs/server/sample"));
        // The server is created with port 0, and the URL is built from the port it reports, so the
        // app's requests reach it.
        Constant.HTTP.URL = "http://127.0.0.1:" + server.port() + "/ToolBox/MainServelet";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(StartupActivity.class, launcher).setup();
        // StartupActivity only queues the MainActivity intent on the application, so the test
        // takes that intent and builds the activity itself.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Waits up to five seconds for two dialogs, such as the permission prompt and one from the
        // server's reply. The result is ignored, so printing goes on with whatever has been shown
        // by then.
        Helpers.waitFor(() -> ShadowDialog.getShownDialogs().size() >= 2);

        System.out.println("title: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        // Only the grid children that have been laid out are printed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("tool: " + ((TextView) grid.getChildAt(i).findViewById(R.id.tv_name)).getText());
        }
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("drawer: " + drawer.getItem(i).getTitle());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            // A dialog with no message keeps its message view hidden, so text is appended only
            // when that view is visible.
            System.out.println("dialog: " + title.getText() + (message.getVisibility() == View.VISIBLE ? " / " + message.getText() : ""));
        }

        View screen = main.getWindow().getDecorView();
        // The decor view got its size from setup's layout pass, and the bitmap takes that width
        // and height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory the tests run in.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        server.stop();
    }
}
