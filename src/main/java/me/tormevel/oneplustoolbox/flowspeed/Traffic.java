/*
 * Measures network traffic through TrafficStats. getNetSpeed compares the device's total received
 * bytes with the previous reading. startCalculateNetSpeed runs a Timer that takes that reading
 * every second and sends the result to the supplied Handler as Message.what. hasStrated records
 * whether that timer should be running, and callers check it to toggle. Per-uid totals come from
 * /proc/uid_stat files, with TrafficStats as the fallback, keyed by a static uid shared by every
 * instance.
 */
package me.tormevel.oneplustoolbox.flowspeed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

public class Traffic implements Serializable {
    private static final String TAG = "Traffic";
    /**
     * Equals the -1 that TrafficStats returns when a counter is not supported.
     */
    private static final int UNSUPPORT = -1;

    /**
     * Received-byte total at the last sample; 0 means no sample has been taken yet.
     */
    private long preRxBytes = 0;

    /**
     * Counts timer ticks since the last message; a message goes out when it equals
     * UPDATE_FREQUENCY.
     */
    private int times;

    /**
     * Shared by all instances and 0 until the three-argument constructor assigns it.
     */
    static int uid;
    private static Traffic instance;

    private boolean hasStrated;

    private final int UPDATE_FREQUENCY = 1;  // 过多长时间更新一次，单位：秒

    // 下面为Timer扩展代码
    private Timer mTimer = null;

    // 获取应用 uid 需要的Context
    private Context c;



    private Handler handler;


    public Traffic(Context context, Handler handler) {
        this.times = 1;
        this.hasStrated = false;

        c = context;

        this.handler = handler;
    }

    public Traffic(Context context, Handler handler, int uid) {
        this.times = 1;
        this.hasStrated = false;

        c = context;

        this.handler = handler;

        Traffic.uid = uid;
    }

    /**
     * Lazily creates one shared instance; later calls return it and ignore the context and handler
     * they pass.
     */
    public static Traffic getInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new Traffic(context, handler);
        }

        return instance;
    }

    /**
     * Returns -1 if either direction is unsupported, otherwise the sum: 300 received plus 200 sent
     * gives 500.
     */
    public long getTrafficInfo() {
        long rec = getRecTraffic();
        long send = getSendTraffic();

        if (rec == UNSUPPORT || send == UNSUPPORT) {
            return UNSUPPORT;
        } else {
            return rec + send;
        }
    }


    private long getSendTraffic() {
        long send;
        long send_total = TrafficStats.getUidTxBytes(uid);
        if (send_total == UNSUPPORT) {
            return UNSUPPORT;
        }

        // The /proc value wins when it can be read; if the file is absent or unreadable, the
        // TrafficStats total is used.
        String trafficPath = "/proc/uid_stat/" + uid + "/tcp_snd";
        RandomAccessFile rafs = null;

        try {
            rafs = new RandomAccessFile(trafficPath, "r");
            String line = rafs.readLine();

            send = Long.parseLong(line);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException: " + e.getMessage());
            // A missing per uid file falls back to the TrafficStats value.
            send = send_total;
        } catch (IOException ie) {
            Log.e(TAG, "IOException: " + ie.getMessage());
            ie.printStackTrace();
            // 读取失败时沿用 TrafficStats 的数值
            send = send_total;
        } finally {
            if (rafs != null) {
                try {
                    rafs.close();
                } catch (IOException e) {
                    Log.w(TAG, "Close RandomAccessFile exception: " + e.getMessage());
                }
            }
        }

        return send;
    }

    private long getRecTraffic() {
        long rec;
        long rec_total = TrafficStats.getUidRxBytes(uid);
        if (rec_total == UNSUPPORT) {
            return UNSUPPORT;
        }

        Log.i(TAG, rec_total + " ---1");
        // Same fallback as the send side: the /proc value if readable, otherwise the TrafficStats
        // total.
        String trafficPath = "/proc/uid_stat/" + uid + "/tcp_rcv";
        RandomAccessFile rafs = null;

        try {
            rafs = new RandomAccessFile(trafficPath, "r");
            String line = rafs.readLine();

            rec = Long.parseLong(line);

        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException: " + e.getMessage());
            rec = rec_total;
        } catch (IOException ie) {
            Log.e(TAG, "IOException: " + ie.getMessage());
            ie.printStackTrace();
            // 读取失败时沿用 TrafficStats 的数值
            rec = rec_total;
        } finally {
            if (rafs != null) {
                try {
                    rafs.close();
                } catch (IOException e) {
                    Log.w(TAG, "Close RandomAccessFile exception: " + e.getMessage());
                }
            }
        }

        Log.i("test", rec + "--2");
        return rec;
    }

    public static long getNetworkRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    public static long getNetworkTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    /**
     * 获得网络速度
     */
    public int getNetSpeed() {
        long nowRxBytes = getNetworkRxBytes();

        // Without a prior start, the first call takes its baseline from this reading, so it
        // returns 0 rather than the whole total since boot.
        if (preRxBytes == 0) {
            preRxBytes = nowRxBytes;
        }
        // With one-second ticks this is the number of bytes received since the previous tick.
        long value = nowRxBytes - preRxBytes;
        preRxBytes = nowRxBytes;

        // Rounded to the nearest KB: 1535 bytes gives 1, 1536 gives 2.
        return (int) Math.floor(value / 1024.0 + 0.5);
    }


    public void startCalculateNetSpeed() {
        hasStrated = true;
        // Resetting the baseline makes the first tick report only bytes received after starting.
        preRxBytes = getNetworkRxBytes();

        // Any earlier timer is cancelled first, so starting twice never leaves two timers posting.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // With UPDATE_FREQUENCY 1 and times reset to 1, this branch runs on every
                    // tick: first after 1000 ms, then every 1000 ms.
                    if (times == UPDATE_FREQUENCY) {
                        Message msg = new Message();
                        msg.what = getNetSpeed();
                        // Hands the value from the timer thread to the Handler's thread.
                        handler.sendMessage(msg);
                        times = 1;
                    } else {
                        times++;
                    }
                }

            }, 1000, 1000);
        }

    }

    /**
     * A cancelled Timer cannot be reused, so it is dropped and the next start creates a new one.
     */
    public void stopCalculateNetSpeed() {
        hasStrated = false;

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Looks up this package's uid through PackageManager. The result is returned, not stored in
     * the static uid, and is -1 if the package is not found.
     */
    public int getUid() {
        int uid;
        try {
            PackageManager pm = c.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            uid = ai.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            uid = -1;
        }

        return uid;
    }

    public boolean isHasStrated() {
        return hasStrated;
    }
}
