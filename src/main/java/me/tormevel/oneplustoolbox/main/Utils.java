/*
 * Static helpers shared by the activities and the service. They add launcher shortcuts through the
 * legacy install broadcast, check the server for updates through HttpManager, draw a speed value
 * into a notification icon, request runtime and overlay permissions, and toggle per-tool flags in
 * SharedPreferences. The Chinese tool-name strings are the keys throughout: the same text chooses
 * the shortcut icon, the preference screen, the stored on/off flag and the action clickTool takes,
 * so renaming a tool means changing every switch together. Update checks run on their own thread
 * and report back either through Handler messages or by starting the update directly.
 */
package me.tormevel.oneplustoolbox.main;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.tormevel.oneplustoolbox.Constant;
import me.tormevel.oneplustoolbox.R;
import me.tormevel.oneplustoolbox.http.HttpCallBack;
import me.tormevel.oneplustoolbox.http.HttpManager;
import me.tormevel.oneplustoolbox.main.activity.MainActivity;
import me.tormevel.oneplustoolbox.main.activity.StartupActivity;
import me.tormevel.oneplustoolbox.main.service.ToolBoxService;
import me.tormevel.oneplustoolbox.netcount.NetCountActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Legacy launcher broadcast actions; the matching com.android.launcher permissions are among
     * those requestPremission asks for.
     */
    private static String ACTION_ADD_SHORTCUT  = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static String ACTION_REMOVE_SHORTCUT  = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    /**
     * Builds an install-shortcut broadcast whose launch intent opens StartupActivity with the tool
     * name in the forWhat extra, so one activity serves every shortcut; the icon comes from
     * getIconId, so an unknown name gets the app icon.
     */
    public static void addShortCut(Context context, String shortcutName) {
        Intent shortcut = new Intent(
                ACTION_ADD_SHORTCUT);

        // 快捷方式的名称
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        // Asks the launcher not to add a second shortcut with the same name.
        shortcut.putExtra("duplicate", false);
        Intent intenttemp = new Intent();
        int shortcutIcon = getIconId(shortcutName);

        intenttemp.putExtra("forWhat",shortcutName);
        intenttemp.setClass(context, StartupActivity.class);

        intenttemp.addCategory("android.intent.category.LAUNCHER");
        // 快捷方式的图标
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
                .fromContext(context, shortcutIcon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        // 快捷方式的动作
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intenttemp);
        context.sendBroadcast(shortcut);
    }

    private void removeShortcut(Context context,String shortcutName) {

        Intent shortcut = new Intent(
                ACTION_REMOVE_SHORTCUT);

        // 快捷方式的名称
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

        Intent intent = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_MAIN);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

        context.sendBroadcast(shortcut);
    }

    /**
     * Asks the server for the latest release on a background thread and compares its versionCode
     * with the installed one. A higher server code sends Constant.hasNewVersion with updateLog and
     * androidUrl in the bundle; an equal or lower code sends Constant.noNewVersion only when
     * showNoUpdateTip is true, so background checks stay quiet. Example: server 12 against
     * installed 11 gives hasNewVersion, while 11 against 11 gives noNewVersion or nothing.
     */
    public static void checkUpdate(final Context context,final Handler handler,final Boolean showNoUpdateTip){
        new Thread(new Runnable() {
            @Override
            public void run() {
                new HttpManager().doPost("checkUpdate", null, new HttpCallBack() {
                    @Override
                    public void onRequestSuccess(JSONArray result) {
                        super.onRequestSuccess(result);
                        try {
                            // Only the first element of the reply is read; if it or any of the
                            // five keys is missing, the getter throws JSONException and no message
                            // is sent.
                            JSONObject jsonObject=result.getJSONObject(0);
                            int versionCode = jsonObject.getInt("versionCode");
                            String versionName = jsonObject.getString("versionName");
                            String androidUrl = jsonObject.getString("androidUrl");
                            String updateLog = jsonObject.getString("updateLog");
                            String appName = jsonObject.getString("appName");
                            // The installed code is looked up by the fixed package name; a
                            // NameNotFoundException lands in the catch below, and then nothing is
                            // sent.
                            if (versionCode>context.getPackageManager().getPackageInfo("me.tormevel.oneplustoolbox", 0).versionCode) {
                                Message message = new Message();
                                message.what = Constant.hasNewVersion;
                                Bundle bundle = new Bundle();
                                bundle.putString("updateLog", updateLog);
                                bundle.putString("androidUrl", androidUrl);
                                message.setData(bundle);
                                handler.sendMessage(message);
                            }
                            else {
                                if (showNoUpdateTip){
                                    Message message = new Message();
                                    message.what = Constant.noNewVersion;
                                    handler.sendMessage(message);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFaile(String e) {
                        super.onRequestFaile(e);
                    }
                });
            }
        }).start();
    }

    /**
     * Silent variant: sends appName as the request parameter and, when the server's versionCode is
     * higher than the installed one, calls HttpManager.update itself without asking the user or
     * notifying a handler.
     */
    public static void checkUpdate(final Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If building the parameter fails, params stays null and the request is still sent
                // without it.
                JSONArray params = null;
                try {
                    params = new JSONArray().put(new JSONObject().put("appName","oneplustoolbox"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new HttpManager().doPost("checkUpdate", params, new HttpCallBack() {
                    @Override
                    public void onRequestSuccess(JSONArray result) {
                        super.onRequestSuccess(result);
                        try {
                            JSONObject jsonObject=result.getJSONObject(0);
                            int versionCode = jsonObject.getInt("versionCode");
                            String versionName = jsonObject.getString("versionName");
                            String androidUrl = jsonObject.getString("androidUrl");
                            String updateLog = jsonObject.getString("updateLog");
                            String appName = jsonObject.getString("appName");
                            if (versionCode > context.getPackageManager().getPackageInfo("me.tormevel.oneplustoolbox", 0).versionCode) {
                                new HttpManager().update(androidUrl);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFaile(String e) {
                        super.onRequestFaile(e);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds an ongoing notification whose small icon is the speed text itself. The white text is
     * set in an off-screen TextView, measured with UNSPECIFIED specs so it takes its natural size,
     * laid out at that size, and turned into a bitmap through its drawing cache.
     */
    public static Notification createNotification(Context context, int speed){
        String strSpeed = getSpeed(speed);
        TextView textView=new TextView(context);
        textView.setText(strSpeed);
        textView.setTextColor(Color.rgb(255,255,255));
        textView.setDrawingCacheEnabled(true);
        textView.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        textView.layout(0,0,textView.getMeasuredWidth(),textView.getMeasuredHeight());
        // The bitmap is made from the cache first; only then is the cache released, since the
        // TextView is not reused.
        Bitmap drawingCache = Bitmap.createBitmap(textView.getDrawingCache());
        textView.destroyDrawingCache();
        // Icon.createWithBitmap and setSmallIcon(Icon) exist only from API 23. A when of 0, the
        // ongoing flag and no auto-cancel keep the notification in place and stop a swipe from
        // dismissing it; secret visibility hides it on the lock screen.
        return new Notification.Builder(context)
                .setSmallIcon(Icon.createWithBitmap(drawingCache))
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(0)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();
    }

    /**
     * Uses a K suffix below 1024 and an M suffix from 1024 up, rounded to one decimal. For 1536:
     * 1536/1024 = 1.5, times 10 is 15, rounded is 15, divided by 10.0 is "1.5M". 1024 gives "1.0M"
     * because dividing by 10.0 yields a double, and 1023 gives "1023K".
     */
    public static String getSpeed(int speed){
        String strSpeed;
        if (speed>=1024) {
            strSpeed = Math.round((float) speed / 1024 * 10) / 10.0 + "M";
        }
        else {
            strSpeed = speed + "K";
        }
        return strSpeed;
    }

    /**
     * Requests every missing storage, phone-state and shortcut permission in one call with request
     * code 1. Then, on Android 6.0 and later, if drawing over other apps is not allowed, it offers
     * a dialog that opens the system overlay settings screen. That screen's result comes back
     * through the activity's onActivityResult with code 1, separate from the permission result
     * callback.
     */
    public static void requestPremission(final Activity activity, SharedPreferences sharedPreferences){
        // 一次申请全部权限：前一个申请未结束时，后一个申请会被忽略
        List<String> permissions = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }


        if (ActivityCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (ActivityCompat.checkSelfPermission(MyApplication.getContext(), "com.android.launcher.permission.INSTALL_SHORTCUT") != PackageManager.PERMISSION_GRANTED){
            permissions.add("com.android.launcher.permission.INSTALL_SHORTCUT");
        }

        if (ActivityCompat.checkSelfPermission(MyApplication.getContext(), "com.android.launcher.permission.UNINSTALL_SHORTCUT") != PackageManager.PERMISSION_GRANTED){
            permissions.add("com.android.launcher.permission.UNINSTALL_SHORTCUT");
        }

        // Skipping the call when nothing is missing avoids a request with no permissions.
        if (!permissions.isEmpty()){
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]),1);
        }

        // Settings.canDrawOverlays exists only from API 23, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {
                //若未授权则请求权限
                new AlertDialog.Builder(activity).setTitle("悬浮窗需要以下权限").setMessage("出现在其他应用上").setPositiveButton("获取", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        activity.startActivityForResult(intent, 1);
                    }
                }).setNegativeButton("取消",null).create().show();
            }
        }
    }

    /**
     * Any name not listed falls back to the app's launcher icon.
     */
    public static int getIconId(String name){
        int iconid = R.mipmap.ic_launcher;
        switch (name){
            case "网速监控":
                iconid = R.drawable.ic_net_speed;
                break;
            case "流量统计":
                iconid = R.drawable.ic_import_export;
                break;
            case "智能省电":
                iconid = R.drawable.ic_av_timer;
                break;
        }
        return iconid;
    }

    /**
     * Flips the on/off flag stored under the tool name and acts on the old value. For the first
     * case, a previously true flag stops ToolBoxService and a false or missing one starts it, so
     * the service follows the new flag. The second case opens NetCountActivity on every click
     * whatever the flag, and any other name only toggles the flag.
     */
    public static void clickTool(final Context context, String name, SharedPreferences sharedPreferences){
        Boolean isChecked = sharedPreferences.getBoolean(name, false);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(name, !isChecked);
        edit.apply();
        // apply writes to the in-memory preferences at once, so this read already returns the new
        // value even though the disk write happens asynchronously.
        Toast.makeText(context,name+"已"+ (sharedPreferences.getBoolean(name, false) ?"开启":"关闭"),Toast.LENGTH_SHORT).show();
        switch (name){
            case "网速监控":
                if (isChecked){
                    context.stopService(new Intent(context,ToolBoxService.class));
                }
                else {
                    context.startService(new Intent(context, ToolBoxService.class));
                }
                break;
            case "流量统计":
                context.startActivity(new Intent(context, NetCountActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Any other name returns 0, which is never a valid resource id, so callers have to treat 0 as
     * no preference screen.
     */
    public static int getPreference(String forWhat){
        int id = 0;
        switch (forWhat){
            case "智能省电":
                id = R.xml.pref_power_save;
                break;
            case "网速监控":
                id = R.xml.pref_net_speed;
                break;
        }
        return id;
    }
}
