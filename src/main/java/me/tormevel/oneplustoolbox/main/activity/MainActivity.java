/*
 * Main screen of the app: a four-column grid of the user's tools read from the "menu" array in the
 * "info" preferences, plus a navigation drawer and a button that opens AddToolActivity. onResume
 * reloads that array and rebuilds the adapter, so tools added or removed elsewhere appear on
 * return. A click runs a tool by name, and a long click offers delete, settings or a launcher
 * shortcut. Update-check results come back as messages to the Handler field and are shown as
 * dialogs. A launch intent carrying "ForWhat" is forwarded to StartupActivity and this activity
 * finishes.
 */
package me.tormevel.oneplustoolbox.main.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import me.tormevel.oneplustoolbox.Constant;
import me.tormevel.oneplustoolbox.R;
import me.tormevel.oneplustoolbox.main.AlertDialogBuilder;
import me.tormevel.oneplustoolbox.main.MyApplication;
import me.tormevel.oneplustoolbox.main.Utils;
import me.tormevel.oneplustoolbox.main.adapter.MenuAdapter;
import me.tormevel.oneplustoolbox.main.listener.MyItemOnClickListener;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    RecyclerView recyclerView;
    MenuAdapter menuAdapter;
    /**
     * Current menu entries; grid positions index into this array, and deletions edit it in place
     * before it is saved back.
     */
    JSONArray data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initData();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, AddToolActivity.class));
            }
        });
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState aligns the toolbar's drawer indicator with the drawer's current open or closed
        // state.
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void initData() {
        sharedPreferences = MyApplication.getContext().getSharedPreferences("info", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Four columns; the grid fills row by row.
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(manager);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        Utils.requestPremission(this, sharedPreferences);
        // The drawer's update item repeats this check with true as the last argument.
        Utils.checkUpdate(this, handler, false);
        Intent intent = getIntent();
        // The "simple" preference is only consulted when getIntent returns null. A non-null intent
        // without "ForWhat" leaves this screen in place.
        if (intent == null) {
            if (sharedPreferences.getBoolean("simple", false)) {
                startActivity(new Intent(this, StartupActivity.class).putExtra(Constant.ForWhat, "all"));

            }
        } else {
            // Shortcut intents built with a "ForWhat" extra land here. The tool name is passed on
            // under Constant.ForWhat and this screen closes, leaving StartupActivity on top.
            if (intent.getStringExtra("ForWhat") != null) {
                startActivity(new Intent(this, StartupActivity.class).putExtra(Constant.ForWhat, intent.getStringExtra("ForWhat")));
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No option item is handled here; everything falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_share) {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "http://www.oneplusbbs.com/forum.php?mod=viewthread&tid=3209117&fromuid=150");
            startActivity(Intent.createChooser(share, "分享"));
        } else if (id == R.id.nav_about) {
            // If looking up this package's own info fails, the about dialog is not shown and only
            // the stack trace is printed.
            try {
                new AlertDialog.Builder(this)
                        .setTitle("关于")
                        .setMessage("一加工具箱" + "\n版本：" + getPackageManager().getPackageInfo("me.tormevel.oneplustoolbox", 0).versionName + "\n作者：toolmaker" + "\n联系：toolmaker@mail.example")
                        .create()
                        .show();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_feedback) {
            // Feedback is tagged with the app's own name as its subject.
            startActivity(new Intent(this, FeedBackActivity.class).putExtra(Constant.ForWhat, getString(R.string.app_name)));
        } else if (id == R.id.nav_update) {
            Utils.checkUpdate(this, handler, true);
        }
        // Every drawer item, handled or not, closes the drawer. Returning true marks the item as
        // selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Created without a Looper while the activity is constructed on the main thread, so messages
     * posted from background threads are handled on the UI thread, where dialogs can be shown.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A shortcut start finishes at once, before the update check answers: no window for a dialog.
            if (isFinishing()) {
                return;
            }
            // Message codes other than these two are ignored.
            switch (msg.what) {
                case Constant.hasNewVersion:
                    AlertDialogBuilder.updateDialog(MainActivity.this, msg.getData());
                    break;
                case Constant.noNewVersion:
                    AlertDialogBuilder.noUpdateDialog(MainActivity.this);
                    break;
            }
        }
    };

    MyItemOnClickListener myItemOnClickListener = new MyItemOnClickListener() {
        @Override
        public void onItemClickListener(int position) {
            try {
                // The tool is identified by the "name" of the entry at the tapped position in
                // data.
                Utils.clickTool(MainActivity.this, data.getJSONObject(position).getString("name"), sharedPreferences);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onItemLongClickListener(final int position) {
            try {
                // Read once when the long press happens, so every button in the dialog acts on the
                // tool that was pressed.
                final String name = data.getJSONObject(position).getString("name");
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(name)
                        .setMessage("将如何处理该功能？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes by the position captured at long-press time, refreshes
                                // the grid and then saves the shorter array, so the next onResume
                                // reload shows the same list.
                                data.remove(position);
                                menuAdapter.notifyDataSetChanged();
                                editor.putString("menu", data.toString());
                                editor.apply();
                            }
                        })
                        .setNegativeButton("设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the settings screen for this tool, identified by its name.
                                startActivity(new Intent(MainActivity.this, SettingsActivity.class).putExtra(Constant.ForWhat, name));
                            }
                        })
                        .setNeutralButton("添加快捷键", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Utils.addShortCut(MainActivity.this, name);
                            }
                        })
                        .create()
                        .show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Uses the same default as AddToolActivity, so a fresh install shows one tool. If
            // parsing fails, data keeps its previous value.
            data = new JSONArray(sharedPreferences.getString("menu", "[{\"info\":\"状态栏和悬浮窗网速监控\",\"name\":\"网速监控\"}]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new adapter is built on every resume so the grid reflects the array just loaded.
        menuAdapter = new MenuAdapter(data);
        menuAdapter.setMyItemOnClickListener(myItemOnClickListener);
        recyclerView.setAdapter(menuAdapter);
    }
}
