/*
 * Shows the settings screen for the tool named by the ForWhat extra, uses that name as the title,
 * and loads the preference resource Utils.getPreference picks for it.
 */
package me.tormevel.oneplustoolbox.main.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import me.tormevel.oneplustoolbox.Constant;
import me.tormevel.oneplustoolbox.main.Utils;

/**
 * 工具设置页：显示 Utils.getPreference 给出的设置，写入默认 SharedPreferences
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String forWhat = getIntent().getStringExtra(Constant.ForWhat);
        setTitle(forWhat);
        addPreferencesFromResource(Utils.getPreference(forWhat));
    }
}
