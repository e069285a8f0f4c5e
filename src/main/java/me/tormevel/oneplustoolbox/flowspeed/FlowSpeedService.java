/*
 * Runs a download-speed indicator in the status bar. Each start command toggles a Traffic sampler
 * on or off. While it runs, Traffic posts one message per second whose what field holds the
 * kilobytes received in that second. The handler draws that number into a small-icon bitmap and
 * reposts notification 0, which stopping and onDestroy cancel by the same id.
 */
package me.tormevel.oneplustoolbox.flowspeed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class FlowSpeedService extends Service {

    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;

    Traffic traffic;

    NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initData();
    }

    private void initData() {
        // Traffic is built here with this service's handler, so it exists before onStartCommand
        // reads its state.
        traffic = new Traffic(this, handler);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command flips the state: a running sampler is stopped and its notification
        // removed, otherwise a start is attempted.
        if (traffic.isHasStrated()) {
            traffic.stopCalculateNetSpeed();
            notificationManager.cancel(0);
            Toast.makeText(this, "网络监控已停止", Toast.LENGTH_SHORT).show();
        } else {
            int i = Calendar.getInstance().get(Calendar.DATE);
            // Starting is refused from the tenth day of the month onward. On day 9 the sampler
            // starts; on day 10 only the toast appears and hasStrated stays false, so the next
            // command tries again.
            if (i >= 10) {
                Toast.makeText(this, "请到一加论坛下载最新版!", Toast.LENGTH_SHORT).show();
            } else {
                traffic.startCalculateNetSpeed();
                Toast.makeText(this, "网速监控已开启", Toast.LENGTH_SHORT).show();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created on the thread that builds the service, so messages sent from Traffic's timer thread
     * are handled back on this thread, where the TextView is built.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            notificationManager.notify(0, createNotification(msg.what));
        }
    };

    private Notification createNotification(int speed) {

        String strSpeed;

        // Integer division truncates: 1500 gives "1M", 1023 gives "1023K".
        if (speed >= 1024) {
            strSpeed = speed / 1024 + "M";
        } else {
            strSpeed = speed + "K";
        }

        TextView textView = new TextView(this);
        textView.setText(strSpeed);
        textView.setTextColor(Color.rgb(255, 255, 255));
        // The TextView is never attached to a window, so it is measured and laid out by hand at
        // its natural size before its drawing cache can be copied.
        textView.setDrawingCacheEnabled(true);
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(textView.getDrawingCache());
        // The bitmap was copied from the cache above, so the cache can be released before the
        // notification uses the copy.
        textView.destroyDrawingCache();

        return new Notification.Builder(this)
                .setSmallIcon(Icon.createWithBitmap(bitmap))
                .build();
    }

    @Override
    public void onDestroy() {
        // Stops this instance's timer and notification, then asks to start the service again.
        traffic.stopCalculateNetSpeed();
        notificationManager.cancel(0);
        startService(new Intent(this, FlowSpeedService.class));
        super.onDestroy();
    }
}
