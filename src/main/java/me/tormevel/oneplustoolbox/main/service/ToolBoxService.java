/*
 * Runs in the background to show network speed and to switch off Wi-Fi and Bluetooth when they are
 * not in use after the screen turns on or off. onCreate loads the preferences, creates a Traffic
 * meter that reports speeds through the handler, and registers the screen and Bluetooth receiver.
 * onStartCommand starts the meter and the foreground notification when the "网速监控" switch is on.
 * Each speed message updates the status-bar icon and the floating view according to their
 * preferences, and every received broadcast also sends the service a start command.
 */
package me.tormevel.oneplustoolbox.main.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import me.tormevel.oneplustoolbox.main.MyApplication;
import me.tormevel.oneplustoolbox.netspeed.FloatViewManager;
import me.tormevel.oneplustoolbox.netspeed.Traffic;

/**
 * 一加工具箱后台服务
 */
public class ToolBoxService extends Service {
    Traffic traffic;//计算网速
    NotificationManager notificationManager;//通知管理
    FloatViewManager floatViewManager;//悬浮窗管理

    /**
     * The "info" file holds the switches read here ("网速监控", "智能省电"); the default preferences hold
     * the per-feature options and delays.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences defultSharedPreferences;

    /**
     * Read from the headset and A2DP profiles when the service starts, then set by connection-state
     * broadcasts.
     */
    Boolean bluetoothConnected = false;

    /**
     * Both are taken from the application context at construction time, before onCreate runs.
     */
    WifiManager wifiManager = (WifiManager) MyApplication.getContext().getSystemService(Context.WIFI_SERVICE);
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


    /**
     * Binding is not supported and throws; the service works only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initData();
    }

    private void initData() {
        defultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences = getSharedPreferences("info", MODE_PRIVATE);

        // The handler field is already set here, because field initialisers run at construction,
        // before onCreate calls this method.
        traffic = new Traffic(this, handler);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        floatViewManager = FloatViewManager.getInstance(this);
        // Reads the current profile states so that a headset connected before the service started
        // still counts as connected.
        bluetoothConnected = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        // Screen on and off broadcasts reach only receivers registered at runtime like this one,
        // so the receiver lives as long as the service and is unregistered in onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);
    }


    /**
     * 在此处接收初始化服务的命令
     *
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (sharedPreferences.getBoolean("网速监控", false)) {
            // This check makes repeated start commands, including the one sent with each received
            // broadcast, do nothing once the meter is running.
            if (!traffic.isHasStrated()) {
                traffic.startCalculateNetSpeed(defultSharedPreferences);

                // Notification id 1 is shared with the handler updates and with the cancel in
                // onDestroy; the first notification shows "0K" until a speed arrives.
                startForeground(1, createNotification(this, 0));

                if (defultSharedPreferences.getBoolean("flow_view_net_speed", false)) {
                    floatViewManager.showFloatView();
                }
            }
        }
        return START_STICKY;//如果意外终止，当有足够内存时，service会自动重新创建
    }


    /**
     * 在此处接受销毁服务的命令
     */
    @Override
    public void onDestroy() {
        if (sharedPreferences.getBoolean("网速监控", false)) {
            traffic.stopCalculateNetSpeed();
            // While monitoring stays enabled, the service asks to be started again at once, so
            // stopping it only lasts once the "网速监控" switch is off.
            startService(new Intent(this, ToolBoxService.class));
        } else {
            if (traffic.isHasStrated()) {
                traffic.stopCalculateNetSpeed();
                stopForeground(true);
            }
        }

        // These cleanup steps run in both branches, so the floating view and the notification are
        // removed even when a restart was requested.
        floatViewManager.removeFlotView();
        notificationManager.cancel(1);
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Created without a looper argument during construction, so messages are handled on the main
     * thread, where views may be touched; msg.what carries the speed value that getSpeed formats.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (defultSharedPreferences.getBoolean("notication_bar_net_speed", false)) {
                // Calling startForeground with the same id replaces the foreground notification
                // and re-enters foreground mode if an earlier message left it; notify then posts
                // the same content for id 1.
                startForeground(1, createNotification(ToolBoxService.this, msg.what));//更新网速 状态栏网速
                notificationManager.notify(1, createNotification(ToolBoxService.this, msg.what));
            } else {
                // stopForeground(true) also removes the notification, so turning the option off
                // hides the status-bar speed on the next message.
                stopForeground(true);
            }

            if (defultSharedPreferences.getBoolean("flow_view_net_speed", false)) {
                floatViewManager.flushView(getSpeed(msg.what));//更新网速 悬浮窗网速
            } else {
                floatViewManager.removeFlotView();//关闭后移除悬浮窗
            }
        }
    };


    /**
     * 创建通知
     *
     * @param context
     * @param speed
     * @return
     */
    public Notification createNotification(Context context, int speed) {
        String strSpeed = getSpeed(speed);

        // The speed text is drawn into a bitmap so it can serve as the small icon, which is how
        // the number appears in the status bar.
        TextView textView = new TextView(context);
        textView.setText(strSpeed);
        textView.setTextColor(Color.rgb(255, 255, 255));
        textView.setDrawingCacheEnabled(true);// 开启drawingCache

        // UNSPECIFIED lets the TextView take the size its text needs; measure and layout must come
        // before getDrawingCache, because a view that has not been laid out has zero size and
        // nothing to draw.
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); // 发起测量measure()。
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight()); //发起布局layout()。

        Bitmap bitmap = Bitmap.createBitmap(textView.getDrawingCache()); //获取缓存图片。
        textView.destroyDrawingCache(); // 销毁缓存。


        // An ongoing notification with auto-cancel off is not dismissed by a swipe or a tap while
        // monitoring runs.
        return new Notification.Builder(context)
                .setSmallIcon(Icon.createWithBitmap(bitmap))
                .setVisibility(Notification.VISIBILITY_SECRET)//锁屏时不显示
                .setPriority(Notification.PRIORITY_MAX)//设置优先级
                .setWhen(0)
                .setOngoing(true)//设置通知可持续
                .setAutoCancel(false)//设为false,就可以在点击后不取消
                .build();
    }

    /**
     * 格式化网速
     *
     * @param speed 网速数值
     * @return 格式化之后的带单位字符串
     */
    public String getSpeed(int speed) {
        // Values below 1024 are shown whole with K; from 1024 up, the value is divided by 1024 and
        // rounded to one decimal with M. For example, 1536/1024 = 1.5, times 10 is 15, rounded is
        // 15, and divided by 10.0 gives "1.5M"; 2048 gives "2.0M" and 1023 gives "1023K".
        String strSpeed;

        if (speed >= 1024) {
            strSpeed = Math.round(speed / 1024f * 10) / 10.0 + "M";//四舍五入保留一位小数
        } else
            strSpeed = speed + "K";
        return strSpeed;
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            /**
             * 屏幕亮灭及蓝牙连接状态变化
             */
            String action = intent.getAction();
            Log.i("toolbox", action);
            // Every broadcast also sends a start command, which restarts the meter through
            // onStartCommand if monitoring is enabled but the meter is not running.
            context.startService(new Intent(context, ToolBoxService.class));
            int blueConnectState;
            boolean powerSaveOpen = sharedPreferences.getBoolean("智能省电", false);

            switch (action) {
                //bluetooth
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    // A missing extra counts as disconnected; the connecting and disconnecting
                    // states match neither case and leave the flag unchanged.
                    blueConnectState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
                    switch (blueConnectState) {
                        case BluetoothAdapter.STATE_CONNECTED:
                            bluetoothConnected = true;
                            Log.e("toolbox", "bluetooth Connected");
                            break;

                        case BluetoothAdapter.STATE_DISCONNECTED:
                            bluetoothConnected = false;
                            Log.e("toolbox", "bluetooth disConnected");
                            break;
                    }
                    break;

                case Intent.ACTION_SCREEN_ON:
                    if (powerSaveOpen) {
                        // Wi-Fi is switched on at once; if power_save_wifi_screen_on is set, the
                        // delayed check below turns it off again when it has not connected by
                        // then.
                        if (defultSharedPreferences.getBoolean("power_save_wifi_screen_on_link", false)) {
                            if (!wifiManager.isWifiEnabled()) {
                                wifiManager.setWifiEnabled(true);
                            }
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The delay is stored as a string of milliseconds, default
                                    // 15000 (15 seconds), and must parse as an int, since only
                                    // InterruptedException is caught.
                                    Thread.sleep(Integer.parseInt(defultSharedPreferences.getString("power_save_screen_on_duration", "15000")));
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }


                                if (defultSharedPreferences.getBoolean("power_save_wifi_screen_on", false)) {
                                    if (!isWifiAvailable()) {
                                        wifiManager.setWifiEnabled(false);
                                        Log.i("toolbox", "close wifi");
                                    }
                                }
                                if (defultSharedPreferences.getBoolean("power_save_bluetooth_screen_on", false)) {
                                    // Bluetooth is disabled only when it is on and the flag kept
                                    // by this receiver shows no headset or A2DP device connected.
                                    if (!bluetoothConnected) {
                                        if (bluetoothAdapter.isEnabled()) {
                                            bluetoothAdapter.disable();
                                            Log.i("toolbox", "close bluetooth");
                                        }
                                    }
                                }
                            }
                        }).start();
                    }
                    break;

                case Intent.ACTION_SCREEN_OFF:
                    if (powerSaveOpen) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Uses the same millisecond string delay as the screen-on
                                    // branch, under its own key and with the same 15000 default.
                                    Thread.sleep(Integer.parseInt(defultSharedPreferences.getString("power_save_screen_off_duration", "15000")));
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The screen came on again during the delay: the user is back.
                                if (((PowerManager) getSystemService(POWER_SERVICE)).isInteractive()) {
                                    return;
                                }

                                // Unlike the screen-on branch, nothing here switches Wi-Fi on; it
                                // only turns Wi-Fi off when it has no connection.
                                if (defultSharedPreferences.getBoolean("power_save_wifi_screen_off", false)) {
                                    if (!isWifiAvailable()) {
                                        wifiManager.setWifiEnabled(false);
                                        Log.i("toolbox", "close wifi");
                                    }
                                }
                                if (defultSharedPreferences.getBoolean("power_save_bluetooth_screen_off", false)) {
                                    if (!bluetoothConnected) {
                                        if (bluetoothAdapter.isEnabled()) {
                                            bluetoothAdapter.disable();
                                            Log.i("toolbox", "close bluetooth");
                                        }
                                    }
                                }
                            }
                        }).start();
                    }
                    break;
            }
        }
    };

    /**
     * 是否连接了wifi
     *
     * @return 返回结果
     */
    public boolean isWifiAvailable() {
        // Only the CONNECTED state of the Wi-Fi network counts; CONNECTING, DISCONNECTED and every
        // other state return false.
        ConnectivityManager conMan = (ConnectivityManager)
                MyApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        if (NetworkInfo.State.CONNECTED == wifi) {
            Log.i("toolbox", "wifi connected");
            return true;
        } else {
            Log.i("toolbox", "wifi disConnected");
            return false;
        }
    }


}
