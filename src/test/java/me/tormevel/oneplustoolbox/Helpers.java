package me.tormevel.oneplustoolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** What several tests share: waiting for background threads and reading the dialog shown last. */
public final class Helpers {
    /** A local address where nothing listens, so that a request fails at once. */
    public static final String NO_SERVER = "http://127.0.0.1:1/ToolBox/MainServelet";

    private Helpers() {
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds with a 20 ms sleep give the five seconds. The condition is checked after each
        // idle so that results posted to the main looper count.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null before any dialog has been shown, so tests can compare the title without a
        // guard.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Clicks a button of the dialog shown last, whose click is handed on through the main looper. */
    public static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
