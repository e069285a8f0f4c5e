/*
 * Measures network traffic for the speed display. getNetSpeed turns the change in TrafficStats
 * total received bytes into KB/s based on period. startCalculateNetSpeed runs a Timer that sends
 * that value to the handler as Message.what once per period, and stopCalculateNetSpeed cancels it.
 * getTrafficInfo adds the sent and received byte counts for the static uid. For each direction it
 * prefers a value read from /proc and falls back to TrafficStats.
 */
package me.tormevel.oneplustoolbox.netspeed;

import android.content.Context;
import android.content.SharedPreferences;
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
     * Equal to TrafficStats.UNSUPPORTED, so results from TrafficStats can be compared with it
     * directly.
     */
    private static final int UNSUPPORT = -1;
    private Timer mTimer = null;
    private final int UPDATE_FREQUENCY = 1;
    private Context context;
    private Handler handler;
    /**
     * Tick counter compared against UPDATE_FREQUENCY; both are 1, so every tick sends a message.
     */
    private int times = 1;
    /**
     * Timer interval in milliseconds; it is also the divisor in the speed formula, so the two must
     * match.
     */
    private int period = 1000;
    /**
     * Last total received byte count; 0 means there is no baseline yet.
     */
    private long preRxBytes = 0;
    private boolean hasStrated = false;

    private static Traffic instance;

    /**
     * Leaves the static uid unchanged.
     */
    public Traffic(Context context,Handler handler){

        this.context=context;
        this.handler=handler;
    }

    /**
     * Writes the static uid, which every instance shares.
     */
    public Traffic(Context context,Handler handler,int uid){
        this.context=context;
        this.handler=handler;
        this.uid=uid;
    }


    /**
     * Only the first call creates the instance; the context and handler passed later are ignored.
     */
    public static Traffic getInstance(Context context,Handler handler){
        if(instance==null){
            instance=new Traffic(context,handler);
        }
        return instance;
    }



    // Returns number of bytes received
    public static long getNetworkRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }
    // Returns number of bytes sent
    public static long getNetworkTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    /**
     * Static, so the value set by the three-argument constructor applies to all instances.
     */
    static int uid;
    /**
     * Returns -1 if either direction is unsupported; otherwise the sum, so 300 received and 200
     * sent give 500.
     */
    public long getTrafficInfo() {
        long r=getRecTraffic();
        long s=getSendTraffic();
        if (r == UNSUPPORT || s == UNSUPPORT) {
            return UNSUPPORT;
        }
        return r + s;
    }

    /**
     * The file is read only when TrafficStats supports the uid. The parsed first line of tcp_snd
     * wins, and if the file is missing or unreadable the TrafficStats count is used.
     */
    private long getSendTraffic() {
        long ret=UNSUPPORT;
        long sendTotal = TrafficStats.getUidTxBytes(uid);
        if (sendTotal != UNSUPPORT) {
            RandomAccessFile rafSend = null;
            String path = "/proc/uid_stat/" + uid + "/tcp_snd";

            try
            {

                rafSend = new RandomAccessFile(path, "r");
                String s = rafSend.readLine();
                ret = Long.parseLong(s);
            }
            catch (FileNotFoundException e)
            {
                Log.e(TAG, "FileNotFoundException: " + e.getMessage());
                ret = sendTotal;
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException: " + e.getMessage());
                e.printStackTrace();
                ret = sendTotal;
            }
            finally
            {
                // Closing in finally releases the file on both the success and the error paths.
                if (rafSend != null) {
                    try
                    {
                        rafSend.close();
                    }
                    catch (IOException e)
                    {
                        Log.w(TAG, "Close RandomAccessFile exception: " + e.getMessage());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Same steps as getSendTraffic, using tcp_rcv and the uid received bytes.
     */
    private long getRecTraffic() {
        long ret = UNSUPPORT;
        long recTotal = TrafficStats.getUidRxBytes(uid);
        if (recTotal != UNSUPPORT) {
            RandomAccessFile rafRec = null;
            String path = "/proc/uid_stat/" + uid + "/tcp_rcv";

            Log.i(TAG,recTotal+" ---1");
            try
            {

                rafRec = new RandomAccessFile(path, "r");
                String s = rafRec.readLine();
                ret = Long.parseLong(s);
            }
            catch (FileNotFoundException e)
            {
                Log.e(TAG, "FileNotFoundException: " + e.getMessage());
                ret = recTotal;
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException: " + e.getMessage());
                e.printStackTrace();
                ret = recTotal;
            }
            finally
            {
                if (rafRec != null) {
                    try
                    {
                        rafRec.close();
                    }
                    catch (IOException e)
                    {
                        Log.w(TAG, "Close RandomAccessFile exception: " + e.getMessage());
                    }
                }
            }
            Log.i("test",ret+"--2");

        }
        return ret;
    }

    /**
     * With period 1000, a change of 51200 bytes gives 51200*1000/1000/1024 = 50 KB/s.
     */
    public int getNetSpeed(){
        long curRxBytes=getNetworkRxBytes();
        // A zero baseline is set to the current count, so the first reading is 0 and not every
        // byte received so far.
        if(preRxBytes==0){

            preRxBytes=curRxBytes;
        }

        long deltaRxBytes=curRxBytes-preRxBytes;
        preRxBytes=curRxBytes;
        // Adding 0.5 before floor rounds to the nearest value, so 1536 bytes in 1000 ms give 1.5 +
        // 0.5 = 2.
        return (int)(Math.floor(deltaRxBytes*1000.0/period/1024+0.5));
    }

    //定时刷新
    public void startCalculateNetSpeed(final SharedPreferences sharedPreferences) {
        hasStrated = true;
        // A preference value that is not numeric throws NumberFormatException.
        period = Integer.parseInt(sharedPreferences.getString("net_speed_duration", "1000"));
        // Resetting the baseline makes the first tick measure only traffic since this call.
        preRxBytes = getNetworkRxBytes();
        // Cancelling the previous timer keeps a restart from leaving two timers running.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimer == null) {
            mTimer = new Timer();
            // Fixed-delay schedule on the Timer's own thread, first run immediately; the handler
            // moves the result onto its looper.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (times == UPDATE_FREQUENCY) {
                        Message msg = new Message();
                        // what carries the speed in KB/s.
                        msg.what = getNetSpeed();
                        //传递给handler
                        handler.sendMessage(msg);
                        times = 1;
                    } else {
                        times += 1;
                    }
                }
            }, 0, period);
        }
    }

    public void stopCalculateNetSpeed(){
        hasStrated=false;
        if (mTimer!=null){

            mTimer.cancel();
            mTimer=null;
        }
    }

    /**
     * Looks up this app's own uid; returns -1 if the package is not found and does not change the
     * static uid.
     */
    public int getUid(){
        int uid=-1;
        try {
            PackageManager pm=context.getPackageManager();
            ApplicationInfo ai=pm.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            uid=ai.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return uid;
        }

    public boolean isHasStrated() {
        return hasStrated;
    }
}
