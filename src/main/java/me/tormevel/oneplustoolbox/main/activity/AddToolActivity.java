/*
 * Lists the tools a user can add. A tap records the chosen tool in the menu JSON array kept in the
 * info preferences and asks the launcher for a shortcut to it. onCreate must call initView before
 * initdata, because initdata hands the adapter to the RecyclerView found there. The click listener
 * relies on allToolArray and editor, both set in initdata.
 */
package me.tormevel.oneplustoolbox.main.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Toast;

import me.tormevel.oneplustoolbox.Constant;
import me.tormevel.oneplustoolbox.R;
import me.tormevel.oneplustoolbox.main.MyApplication;
import me.tormevel.oneplustoolbox.main.Utils;
import me.tormevel.oneplustoolbox.main.adapter.AddtoolAdapter;
import me.tormevel.oneplustoolbox.main.listener.MyItemOnClickListener;

import org.json.JSONArray;
import org.json.JSONException;

public class AddToolActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    AddtoolAdapter addtoolAdapter;
    JSONArray allToolArray;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Reads the stored menu array, or Constant.DefaultTool when none is saved, and appends the
     * tapped tool unless its JSON text already appears in the array's JSON text. It then requests
     * a shortcut and writes the array back. The duplicate check is a substring match on serialized
     * JSON, so it only recognises an entry with the same keys, values and key order; the shortcut
     * broadcast is sent whether or not the tool was already present.
     */
    MyItemOnClickListener myItemOnClickListener = new MyItemOnClickListener() {
        @Override
        public void onItemClickListener(int position) {
            JSONArray hasToolArray = null;
            try {
                String name = allToolArray.getJSONObject(position).getString("name");
                hasToolArray = new JSONArray(sharedPreferences.getString("menu", Constant.DefaultTool));
                if (!hasToolArray.toString().contains(allToolArray.getJSONObject(position).toString())) {
                    hasToolArray.put(allToolArray.getJSONObject(position));
                }
                Utils.addShortCut(AddToolActivity.this,name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString("menu",hasToolArray.toString());
            editor.apply();
            Toast.makeText(AddToolActivity.this,"功能添加成功",Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onItemLongClickListener(int position) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tool);
        initView();
        initdata();
        setupActionBar();
    }

    private void setupActionBar(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initView(){
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void initdata(){
        sharedPreferences = MyApplication.getContext().getSharedPreferences("info", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        try {
            // A fixed two-entry array of objects with info and name keys; the name becomes the
            // shortcut label and selects its icon in Utils.getIconId.
            allToolArray = new JSONArray("[{\"info\":\"状态栏和悬浮窗网速监控\",\"name\":\"网速监控\"},{\"info\":\"智能设置手机实现省电\",\"name\":\"智能省电\"}]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addtoolAdapter = new AddtoolAdapter(allToolArray);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(AddToolActivity.this);
        recyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        addtoolAdapter.setMyItemOnClickListener(myItemOnClickListener);
        recyclerView.setAdapter(addtoolAdapter);
    }

    /**
     * The action bar's Up arrow finishes the activity and counts as handled; any other item goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
