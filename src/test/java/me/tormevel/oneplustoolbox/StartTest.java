/*
 * Checks the two ways into StartupActivity. A launcher intent starts ToolBoxService and
 * MainActivity, whose grid shows "网速监控" first. A shortcut whose ForWhat names NetCount opens
 * NetCountActivity and no other activity.
 */
package me.tormevel.oneplustoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.tormevel.oneplustoolbox.main.activity.MainActivity;
import me.tormevel.oneplustoolbox.main.activity.StartupActivity;
import me.tormevel.oneplustoolbox.main.service.ToolBoxService;
import me.tormevel.oneplustoolbox.netcount.NetCountActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheGridAndStartsTheService() {
        // Start-time network calls fail locally instead of reaching a server.
        Constant.HTTP.URL = Helpers.NO_SERVER;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();
        // The service start is queued first, since onCreate starts ToolBoxService before it looks
        // at ForWhat.
        assertEquals(ToolBoxService.class.getName(), shadowOf(startup).getNextStartedService().getComponent().getClassName());
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        // With no stored menu in a fresh app, the grid's first tile is "网速监控".
        TextView name = grid.getChildAt(0).findViewById(R.id.tv_name);
        assertEquals("网速监控", name.getText().toString());
    }

    @Test
    public void shortcutForNetCountOpensItWithoutTheGrid() {
        Intent shortcut = new Intent().putExtra(Constant.ForWhat, Constant.NetCount);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, shortcut).setup().get();
        // NetCountActivity's start is taken from the application's queue. The null that follows
        // shows MainActivity was not also opened.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NetCountActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
