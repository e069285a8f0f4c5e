/*
 * Shows network speed in a small overlay window that can be dragged around the screen.
 * showFloatView inflates the view, styles it from shared preferences and adds it to the
 * WindowManager. flushView puts new speed text into that view, and adds the view first if it is
 * not attached yet. removeFlotView detaches it. The hasAddView flag and the shared params field
 * tie these steps together: params is used when the view is added, when it is refreshed, and by
 * the drag listener.
 */
package me.tormevel.oneplustoolbox.netspeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.tormevel.oneplustoolbox.R;

public class FloatViewManager {

    private Context context;
    private WindowManager windowManager;
    /**
     * Single shared manager; its context comes from the first getInstance call.
     */
    private static FloatViewManager instance;
    WindowManager.LayoutParams params;
    View iconView;
    TextView tv_net_speed;
    RelativeLayout main;
    Boolean hasAddView = false;


    private FloatViewManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Only the first call builds the instance, so a context passed later is ignored and the first
     * one is used for inflating views, reading preferences and looking up the window service.
     */
    public static FloatViewManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatViewManager.class) {
                instance = new FloatViewManager(context);
            }
        }
        return instance;
    }


    /**
     * Each call inflates and adds a new view and overwrites iconView and tv_net_speed, so
     * flushView calls it only while hasAddView is false.
     */
    public void showFloatView() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        iconView = View.inflate(context, R.layout.item_net_speed_float_view, null);
        ImageView img_icon = iconView.findViewById(R.id.img_icon);
        tv_net_speed = iconView.findViewById(R.id.tv_net_speed);
        // The icon, the text and the container all get the same touch listener, so the window can
        // be dragged from any of them.
        img_icon.setOnTouchListener(onTouchListener);
        tv_net_speed.setOnTouchListener(onTouchListener);
        main = iconView.findViewById(R.id.main);
        main.setOnTouchListener(onTouchListener);

        // The shape preference picks the background drawable; for any other value the layout's own
        // background stays in place.
        switch (sharedPreferences.getString("flow_view_net_speed_shape", "shape_rectangle")) {
            case "shape_rectangle":
                main.setBackground(context.getDrawable(R.drawable.shape_rectangle));
                break;

            case "shape_oval":
                main.setBackground(context.getDrawable(R.drawable.shape_oval));
                break;
        }

        ((GradientDrawable) main.getBackground()).setColor(Color.parseColor(sharedPreferences.getString("flow_view_net_speed_background", "#00ffffff")));
        // Both colors go through Color.parseColor, so a malformed preference string throws
        // IllegalArgumentException; the cast above needs the current background to be a
        // GradientDrawable.
        tv_net_speed.setTextColor(Color.parseColor(sharedPreferences.getString("flow_view_net_speed_text_background", "#71000000")));

        params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Android O and later need TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // releases use TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so key input still goes to the app underneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.format = PixelFormat.RGBA_8888;
        // params is kept in a field because the refresh and the drag listener reuse it; x and y
        // start at 0.
        windowManager.addView(iconView, params);

        hasAddView = true;

    }

    /**
     * The first call attaches the view and then sets the text; later calls set the text and apply
     * params again.
     */
    public void flushView(String speed) {
        if (hasAddView) {
            tv_net_speed.setText(speed);
            windowManager.updateViewLayout(iconView, params);
        } else {
            showFloatView();
            tv_net_speed.setText(speed);
        }
    }

    /**
     * Does nothing when the view is not attached, so calling it twice in a row is harmless.
     */
    public void removeFlotView() {
        if (hasAddView) {
            windowManager.removeView(iconView);
            hasAddView = false;
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return true;
        }
    };

    /**
     * Drag handling works from screen coordinates: ACTION_DOWN saves the raw pointer position and
     * the current window position, and ACTION_MOVE sets the window to the saved position plus the
     * pointer delta. For example, a press at raw x 100 with params.x 10, then a move to raw x 130,
     * gives params.x 40.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        int lastX, lastY;
        int paramX, paramY;

        public boolean onTouch(View v, MotionEvent event) {


            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    paramX = params.x;
                    paramY = params.y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;
                    params.x = paramX + dx;
                    params.y = paramY + dy;
                    windowManager.updateViewLayout(iconView, params);
                    hasAddView = true;
                    break;
            }
            // Returning false leaves the event unconsumed for the touched view.
            return false;
        }
    };
}
