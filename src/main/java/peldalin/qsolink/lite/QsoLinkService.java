/*
 * Keeps the NativeAudioIO engine alive as a sticky foreground service. onCreate builds the engine,
 * the heartbeat PendingIntent and the low-importance notification once. Every start command,
 * whether it comes from startService or from the watchdog, goes back to the foreground, starts the
 * engine and re-arms a fifteen-minute inexact repeating alarm that broadcasts to
 * HeartbeatReceiver. onDestroy cancels that alarm and then stops the engine.
 */
package peldalin.qsolink.lite;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

/**
 * The Lite Audio Service: runs the audio engine in the foreground, with a watchdog alarm that
 * reaches it again through HeartbeatReceiver's CHECK_CONNECTION.
 */
public class QsoLinkService extends Service {
    private static final String TAG = "QSOLink_Lite_Service";
    private static final String ACTION_CHECK_CONNECTION = "CHECK_CONNECTION";
    private static final String CHANNEL_ID = "qsolink_lite_audio";
    private static final int NOTIFICATION_ID = 1;

    private NativeAudioIO mAudio;
    private PendingIntent mHeartbeat;
    private Notification mNotification;

    public static void startService(Context context) {
        // The same entry point serves the first start and any later one; if the service is already
        // running, it just gets another onStartCommand.
        context.startForegroundService(new Intent(context, QsoLinkService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAudio = new NativeAudioIO(this);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps this a single PendingIntent across starts.
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android releases.
        mHeartbeat = PendingIntent.getBroadcast(this, 0, new Intent(this, HeartbeatReceiver.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Creating a channel that already exists changes nothing, so running onCreate again does
        // not add channels.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
            CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        mNotification = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_running))
            .setOngoing(true).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService call needs its own startForeground.
        startForeground(NOTIFICATION_ID, mNotification);

        // Only the watchdog's intent is logged; the engine start below runs for every command
        // either way.
        if (intent != null && ACTION_CHECK_CONNECTION.equals(intent.getAction())) {
            Log.i(TAG, "Watchdog: audio engine " + (mAudio.isRunning() ? "running" : "stopped, restarting it"));
        }
        // start() returns at once while the engine runs.
        mAudio.start();
        // Setting the same PendingIntent again replaces the alarm rather than adding one.
        getSystemService(AlarmManager.class).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES, mHeartbeat);
        // START_STICKY asks the system to recreate the service after it is killed and then call
        // onStartCommand with a null intent, which the null check above allows for.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The alarm is cancelled first so that the watchdog stops reaching the service once it is
        // gone.
        getSystemService(AlarmManager.class).cancel(mHeartbeat);
        mAudio.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
