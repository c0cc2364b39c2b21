/*
 * Checks the service lifecycle and the two receivers that start it again. After a start the engine
 * runs, a foreground notification exists, and a fifteen-minute heartbeat alarm is set. Firing that
 * alarm sends CHECK_CONNECTION and restarts a stopped engine, and destroying the service stops the
 * engine and cancels the alarm. Boot starts depend on a saved connection state, and the heartbeat
 * receiver only logs when a start is refused.
 */
package peldalin.qsolink.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QsoLinkServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static NativeAudioIO engine(QsoLinkService service) throws Exception {
        // Reads the private engine field by reflection, so the test sees the same NativeAudioIO
        // instance the service drives.
        Field audio = QsoLinkService.class.getDeclaredField("mAudio");
        audio.setAccessible(true);
        return (NativeAudioIO) audio.get(service);
    }

    @Test
    public void serviceRunsEngineAndHeartbeatRestartsItUntilDestroyed() throws Exception {
        ServiceController<QsoLinkService> controller = Robolectric.buildService(QsoLinkService.class).create().startCommand(0, 1);
        NativeAudioIO audio = engine(controller.get());
        assertTrue(audio.isRunning());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm heartbeat = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, heartbeat.interval);

        // The engine is stopped by hand so the heartbeat's start has something to restore.
        audio.stop();
        // Sending the alarm's PendingIntent runs HeartbeatReceiver, which asks for the service
        // with CHECK_CONNECTION.
        heartbeat.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("CHECK_CONNECTION", check.getAction());
        // Robolectric only records started intents, so the test hands this one to the controller
        // itself.
        controller.withIntent(check).startCommand(0, 2);
        assertTrue(audio.isRunning());

        controller.destroy();
        // Destroying the service must both stop the engine and cancel the alarm.
        assertFalse(audio.isRunning());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private boolean bootStartsService(String action) {
        // setPackage makes the broadcast explicit to this app, so its registered receivers get it.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        return started != null && started.getComponent().getClassName().equals(QsoLinkService.class.getName());
    }

    @Test
    public void bootRestartsServiceOnlyAfterAConnectedSession() {
        // With no saved session, a boot starts nothing.
        assertFalse(bootStartsService(Intent.ACTION_BOOT_COMPLETED));
        BootReceiver.saveConnectionState(app, "host", 5000, "F4ABC", 208);
        // The locked-boot action starts nothing, even with a saved session.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(bootStartsService(Intent.ACTION_BOOT_COMPLETED));
        // The quick-boot power-on action is treated like a normal boot.
        assertTrue(bootStartsService("android.intent.action.QUICKBOOT_POWERON"));
        // Clearing the saved state stops boot starts again.
        BootReceiver.clearConnectionState(app);
        assertFalse(bootStartsService(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void heartbeatOnlyLogsWhenServiceStartIsRefused() {
        // A context whose startService throws, as Android does for some background starts, checks
        // that the receiver catches the exception and logs under its own tag.
        new HeartbeatReceiver().onReceive(new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) { throw new IllegalStateException("background start"); }
        }, new Intent());
        assertEquals("Watchdog failed to poke service", ShadowLog.getLogsForTag("QSOLink_Lite_WD").get(0).msg);
        // Nothing reached the real application's list of started services.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
