/*
 * Shows the two dialogs that end an update check. The first offers a new version, using the
 * bundle's updateLog text as its message; confirming it runs HttpManager.update with the bundle's
 * androidUrl on a new thread rather than the UI thread. The second only reports that no update
 * exists.
 */
package me.tormevel.oneplustoolbox.main;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import me.tormevel.oneplustoolbox.http.HttpManager;

public class AlertDialogBuilder {

    public static void updateDialog(final Context context, final Bundle bundle){
        // The bundle must carry updateLog and androidUrl, which are the keys Utils.checkUpdate
        // puts in its new-version message.
        new AlertDialog.Builder(context).setTitle("发现新版本").setMessage(bundle.getString("updateLog")).setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new HttpManager().update(bundle.getString("androidUrl"));
                    }
                }).start();
            }
        }).setNegativeButton("取消",null).create().show();
    }

    public static void noUpdateDialog(Context context){
        new AlertDialog.Builder(context).setTitle("已是最新版本").setPositiveButton("确定",null).create().show();
    }
}
