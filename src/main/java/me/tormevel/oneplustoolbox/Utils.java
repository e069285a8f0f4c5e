/*
 * Helpers for launcher shortcuts and update checks. addShortCut broadcasts the legacy launcher
 * install action with an intent that reopens MainActivity, tagging a known tool name with a
 * "ForWhat" extra that MainActivity forwards on startup. checkUpdate runs a network request on a
 * new thread and reports a newer server version only by posting a message to the caller's Handler.
 * The update check needs no prior setup.
 */
package me.tormevel.oneplustoolbox;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import me.tormevel.oneplustoolbox.http.HttpCallBack;
import me.tormevel.oneplustoolbox.http.HttpManager;
import me.tormevel.oneplustoolbox.main.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Broadcast actions for launchers that still accept shortcut install and uninstall requests.
     */
    private static String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static String ACTION_REMOVE_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";


    public static void addShortCut(Context context, String name) {
        Intent addShortCutIntent = new Intent(ACTION_ADD_SHORTCUT);
        // Asks the launcher not to add a second shortcut with the same name; whether that is
        // honoured is up to the launcher.
        addShortCutIntent.putExtra("duplicate", false);
        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // The app icon is the fallback for any name without a case below.
        int id = R.mipmap.ic_launcher;
        Intent intent = new Intent();
        // Only the single named case gets its own icon and a "ForWhat" extra. Any other name
        // produces a shortcut that opens MainActivity with no extra.
        switch (name) {
            case "网速监控":
                id = R.drawable.ic_net_speed;
                intent.putExtra("ForWhat", "网速监控");
                break;

        }
        intent.setClass(context, MainActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // An icon resource, not a bitmap, so the launcher loads the drawable from this package
        // itself.
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(context, id);
        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        context.sendBroadcast(addShortCutIntent);
    }

    /**
     * Requests removal of a shortcut by name together with a MainActivity intent carrying
     * ACTION_MAIN.
     */
    private void removeShortcut(Context context, String name) {
        Intent addShortCutIntent = new Intent(ACTION_REMOVE_SHORTCUT);
        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        Intent intent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_MAIN);
        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        context.sendBroadcast(addShortCutIntent);
    }

    /**
     * Returns at once. The result arrives later, and only as a Constant.hasNewVersion message when
     * the server reports a higher versionCode than the installed package.
     */
    public static void checkUpdate(final Context context, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray array = null;
                try {
                    // Request body is a one-element array naming the app, e.g.
                    // [{"appName":"oneplustoolbox"}].
                    array = new JSONArray().put(new JSONObject().put("appName", "oneplustoolbox"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new HttpManager().doPost("checkUpdate", array, new HttpCallBack() {
                    @Override
                    public void onRequestSuccess(JSONArray array) {
                        super.onRequestSuccess(array);
                        try {
                            // Only the first object of the response is read. A missing key throws
                            // JSONException, and the catch then sends no message at all.
                            JSONObject object = array.getJSONObject(0);
                            int versionCode = object.getInt("versionCode");
                            String versionName = object.getString("versionName");
                            String androidUrl = object.getString("androidUrl");
                            String updateLog = object.getString("updateLog");
                            String appName = object.getString("appName");
                            // Compares the server's versionCode with the installed one. For
                            // example, 12 against an installed 11 sends the message, while 11 or
                            // lower sends nothing.
                            if (versionCode > context.getPackageManager().getPackageInfo("me.tormevel.oneplustoolbox", 0).versionCode) {
                                Message message = new Message();
                                message.what = Constant.hasNewVersion;
                                Bundle bundle = new Bundle();
                                bundle.putString("updateLog", updateLog);
                                bundle.putString("androidUrl", androidUrl);
                                message.setData(bundle);
                                // The message is handled on whatever thread owns the given
                                // Handler, not on this worker thread.
                                handler.sendMessage(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFaile(String err) {
                        // A failed request is passed to the base callback and nothing is sent to
                        // the handler.
                        super.onRequestFaile(err);
                    }
                });
            }
        }).start();
    }
}
