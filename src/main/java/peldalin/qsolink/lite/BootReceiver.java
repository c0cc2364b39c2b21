/*
 * Restarts QsoLinkService after the device boots, but only if the stored state says a connection
 * was active. saveConnectionState and clearConnectionState keep that flag in the QSOLinkLitePrefs
 * preferences.
 */
package peldalin.qsolink.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "QSOLink_Lite_Boot";
    private static final String PREFS_NAME = "QSOLinkLitePrefs";
    private static final String PREF_WAS_CONNECTED = "was_connected";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both the standard boot broadcast and the quick-boot power-on action are handled; any
        // other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || 
            "android.intent.action.QUICKBOOT_POWERON".equals(action)) {

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The flag defaults to false, so nothing restarts until saveConnectionState has run at
            // least once.
            if (prefs.getBoolean(PREF_WAS_CONNECTED, false)) {
                Log.i(TAG, "Post-reboot recovery: Restarting Lite Audio Service...");
                QsoLinkService.startService(context);
            }
        }
    }

    /**
     * Also stores host, port, call and tg alongside the flag; onReceive reads only the flag.
     */
    public static void saveConnectionState(Context context, String host, int port, String call, int tg) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
            .putBoolean(PREF_WAS_CONNECTED, true)
            .putString("last_host", host)
            .putInt("last_port", port)
            .putString("last_call", call)
            .putInt("last_tg", tg)
            .apply();
    }

    public static void clearConnectionState(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Only the flag is cleared; the stored host, port, call and tg values stay in place.
        prefs.edit().putBoolean(PREF_WAS_CONNECTED, false).apply();
    }
}
