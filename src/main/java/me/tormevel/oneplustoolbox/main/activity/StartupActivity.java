/*
 * Entry activity that always starts ToolBoxService first. If a ForWhat extra names a tool, it runs
 * that tool through Utils.clickTool with the private "info" preferences; otherwise it opens
 * MainActivity.
 */
package me.tormevel.oneplustoolbox.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.tormevel.oneplustoolbox.Constant;
import me.tormevel.oneplustoolbox.main.Utils;
import me.tormevel.oneplustoolbox.main.service.ToolBoxService;

/**
 * 启动页：启动后台服务，快捷方式带工具名时直接执行该工具，否则打开主页
 */
public class StartupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, ToolBoxService.class));
        String forWhat = getIntent().getStringExtra(Constant.ForWhat);
        if (forWhat != null) {
            Utils.clickTool(this, forWhat, getSharedPreferences("info", MODE_PRIVATE));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // Finishes in both branches, so this screen never stays on the back stack.
        finish();
    }
}
