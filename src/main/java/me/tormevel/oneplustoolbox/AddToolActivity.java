/*
 * Shows a fixed catalogue of addable tools in a vertical list. Tapping an entry appends it to the
 * "menu" JSON array stored in the "info" preferences file, unless it is already there, and asks
 * the launcher to pin a shortcut for it. initdata builds the catalogue and the preferences handles
 * before the adapter and click listener are attached, and the listener depends on both.
 */
package me.tormevel.oneplustoolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import me.tormevel.oneplustoolbox.adapter.AddtoolAdapter;
import me.tormevel.oneplustoolbox.main.MyApplication;
import me.tormevel.oneplustoolbox.listener.MyItemOnClickListener;

import org.json.JSONArray;
import org.json.JSONException;

public class AddToolActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    AddtoolAdapter addtoolAdapter;
    /**
     * Catalogue of every tool that can be added; click positions from the adapter index into this
     * array.
     */
    JSONArray allToolArray;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tool);
        initView();
        initdata();
    }

    private void initView() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void initdata() {
        // The "info" file and its "menu" key are the same storage MainActivity reloads in
        // onResume, which is how added tools reach the main grid.
        sharedPreferences = MyApplication.getContext().getSharedPreferences("info", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        try {
            // The catalogue is a literal one-element array, so the only valid click position is 0.
            allToolArray = new JSONArray("[{\"info\":\"状态栏和悬浮窗网速监控\",\"name\":\"网速监控\"}]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addtoolAdapter = new AddtoolAdapter(allToolArray);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The listener is set before setAdapter so that the first bound rows already have a click
        // target.
        addtoolAdapter.setMyItemOnClickListener(myItemOnClickListener);
        recyclerView.setAdapter(addtoolAdapter);
    }

    MyItemOnClickListener myItemOnClickListener = new MyItemOnClickListener() {
        @Override
        public void onItemClickListener(int position) {
            JSONArray hasToolArray = null;
            try {
                // When "menu" was never written, the default is the same single entry as the
                // catalogue, so that tool counts as already present.
                hasToolArray = new JSONArray(sharedPreferences.getString("menu", "[{\"info\":\"状态栏和悬浮窗网速监控\",\"name\":\"网速监控\"}]"));
                // Presence is decided by text. The entry counts as present when its serialized
                // JSON appears verbatim inside the stored array's text, so a tapped tool is never
                // appended twice.
                if (!hasToolArray.toString().contains(allToolArray.getJSONObject(position).toString())) {
                    hasToolArray.put(allToolArray.getJSONObject(position));
                }
                // The shortcut is requested even when the tool was already in the menu.
                Utils.addShortCut(AddToolActivity.this, allToolArray.getJSONObject(position).getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The menu is written back every time, even when nothing was appended. apply()
            // persists it asynchronously.
            editor.putString("menu", hasToolArray.toString());
            editor.apply();
            Toast.makeText(AddToolActivity.this, "功能添加成功", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onItemLongClickListener(int position) {


        }
    };
}
