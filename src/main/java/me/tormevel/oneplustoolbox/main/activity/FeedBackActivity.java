/*
 * Collects a free-text problem report for one tool and posts it to the server with the device
 * model, brand, ROM display build and Android release. The tool name comes from the forWhat extra
 * of the starting intent. The device fields are read once in initData and shown as labels, so the
 * user sees what will be sent. Sending happens on a new thread; the HTTP callbacks answer through
 * the handler, which shows the result on the thread that created the activity and closes the
 * screen only on success.
 */
package me.tormevel.oneplustoolbox.main.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import me.tormevel.oneplustoolbox.R;
import me.tormevel.oneplustoolbox.http.HttpCallBack;
import me.tormevel.oneplustoolbox.http.HttpManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends AppCompatActivity {

    TextView tv_tool_name,tv_phone_model,tv_rom_builder,tv_rom_version,tv_android_version;
    EditText edt_feed_back;
    Calendar calendar;

    int feedBackTime;
    String tool_name,phone_model,rom_builder,rom_version,android_version,feed_back;

    /**
     * Codes come from the callbacks below. 0, after a successful request, finishes the activity; 1
     * (connection failure) and 2 (request failure) show the same retry toast and leave the screen
     * open with the typed text.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    Toast.makeText(FeedBackActivity.this,"反馈成功",Toast.LENGTH_SHORT).show();
                    FeedBackActivity.this.finish();
                    break;
                case 1:
                case 2:
                    Toast.makeText(FeedBackActivity.this,"反馈失败，请检查网络并重试",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        // initView must run before initData, which writes into the text views that initView looks
        // up.
        initView();
        initData();
        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        else if (id == R.id.action_sure) {
            feed_back=edt_feed_back.getText().toString();
            // An empty report is refused with a toast and nothing is sent; text made only of
            // spaces still passes, since TextUtils.isEmpty checks length only.
            if (TextUtils.isEmpty(feed_back)){
                Toast.makeText(FeedBackActivity.this,"请填写反馈内容",Toast.LENGTH_SHORT).show();
            }
            else {
                // Packs the date as year*10000 + month*100 + day, adding 1 because Calendar.MONTH
                // counts from 0. Example: day 5 with MONTH 2 gives 5 + 300 = 305, plus the year
                // times 10000. The calendar was captured in initData, so this is the date the
                // screen opened, not the date of sending.
                feedBackTime = calendar.get(Calendar.DAY_OF_MONTH) + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.YEAR) * 10000;
                // The request runs off the UI thread; a JSONException while building the body is
                // only logged, so no message reaches the handler and the user sees no toast.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new HttpManager().doPost("feedBack", new JSONArray().put(new JSONObject().put("toolName", tool_name).put("problem", feed_back
                            ).put("phoneModel",phone_model).put("romVersion",rom_version).put("romBuilder",rom_builder).put("androidVersion",android_version).put("feedBackTime", feedBackTime)), new HttpCallBack() {
                                @Override
                                public void onRequestSuccess(JSONArray result) {
                                    super.onRequestSuccess(result);
                                    handler.sendEmptyMessage(0);
                                }

                                @Override
                                public void onConnectFaile(int responseCode) {
                                    super.onConnectFaile(responseCode);
                                    handler.sendEmptyMessage(1);
                                }

                                @Override
                                public void onRequestFaile(String why) {
                                    super.onRequestFaile(why);
                                    handler.sendEmptyMessage(2);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
        else {
            // Items not handled here go to the superclass; the branches above fall through to
            // return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void setupActionBar(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initData(){
        calendar = Calendar.getInstance();
        // Without the extra, tool_name is null: the label shows "null", and JSONObject.put with a
        // null value leaves toolName out of the request.
        tool_name = getIntent().getStringExtra("forWhat");
        phone_model = android.os.Build.MODEL;
        rom_builder = android.os.Build.BRAND;
        rom_version = android.os.Build.DISPLAY;
        android_version = android.os.Build.VERSION.RELEASE;

        tv_tool_name.setText("工具名称："+tool_name);
        tv_phone_model.setText("手机型号："+phone_model);
        tv_rom_builder.setText("ROM定制："+rom_builder);
        tv_rom_version.setText("ROM版本："+rom_version);
        tv_android_version.setText("安卓版本："+android_version);
    }

    private void initView(){
        tv_tool_name = findViewById(R.id.tv_tool_name);
        tv_phone_model = findViewById(R.id.tv_phone_model);
        tv_rom_builder = findViewById(R.id.tv_rom_builder);
        tv_rom_version = findViewById(R.id.tv_rom_version);
        tv_android_version = findViewById(R.id.tv_android_version);
        edt_feed_back = findViewById(R.id.edt_feed_back);
    }
}
