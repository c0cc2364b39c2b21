/*
 * Sends each status line to the log under its own tag. When MainActivity has set its instance, the
 * line also goes to that screen's verbose view through appendVerbose, which moves to the UI
 * thread.
 */
package peldalin.qsolink.lite;

import android.util.Log;

/**
 * The user-facing verbose channel: each status line is logged and shown on MainActivity's screen.
 * With no screen it is only logged.
 */
public class SppBluetoothManager {
    private static final String TAG = "QSOLink_Lite_SPP";

    private static SppBluetoothManager instance;

    public static synchronized SppBluetoothManager getInstance() {
        if (instance == null) instance = new SppBluetoothManager();
        return instance;
    }

    public void sendVerbose(String message) {
        Log.i(TAG, message);
        MainActivity activity = MainActivity.instance;
        if (activity != null) activity.appendVerbose(message);
    }
}
