/*
 * Watchdog receiver that turns each broadcast it receives into a CHECK_CONNECTION start command
 * for QsoLinkService.
 */
package peldalin.qsolink.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HeartbeatReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Watchdog: ask the service to check its connection
        Intent serviceIntent = new Intent(context, QsoLinkService.class);
        serviceIntent.setAction("CHECK_CONNECTION");
        // If Android refuses to start the service, for example under background-start limits, the
        // failure is only logged.
        try {
            context.startService(serviceIntent);
        } catch (Exception e) {
            Log.e("QSOLink_Lite_WD", "Watchdog failed to poke service");
        }
    }
}
