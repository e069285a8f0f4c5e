/*
 * Shows the network count screen by inflating its layout when the activity is created.
 */
package me.tormevel.oneplustoolbox.netcount;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import me.tormevel.oneplustoolbox.R;

public class NetCountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_count);

    }
}
