/*
 * Runs QsoLinkService's audio engine against Robolectric's fake microphone and speaker to check
 * the loopback during PTT. A custom AudioRecordSource hands out a fixed PCM buffer as mic input
 * and counts the bytes asked for. An AudioTrack listener collects everything played and records
 * the usage of the track that played it. Each case starts the service, waits until playback
 * catches up, then checks the bytes and the usage. The audio mode and the output devices are set
 * to steer that usage.
 */
package peldalin.qsolink.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static peldalin.qsolink.lite.MainActivityTest.waitUntil;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioIOTest {
    /**
     * Written by the audio thread and read by the test thread, so both sides lock on it.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final AtomicInteger playbackUsage = new AtomicInteger();
    private final AtomicInteger micReads = new AtomicInteger();
    private byte[] spoken = new byte[0];
    private ServiceController<QsoLinkService> service;

    @Before
    public void setUp() {
        MainActivity.audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        MainActivity.m_isPttActive = false;
        // The mic hands out `spoken` once, then nothing.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                // getAndAdd claims a byte range for this call. For example, with 3200 bytes spoken
                // and 640-byte reads, the fifth read gets bytes 2560 to 3199 and the sixth gets 0.
                // Reads past the end still add to the count.
                int start = micReads.getAndAdd(size);
                int n = Math.max(0, Math.min(size, spoken.length - start));
                // Clamping the start keeps arraycopy in range once reads run past the end, where n
                // is 0.
                System.arraycopy(spoken, Math.min(start, spoken.length), audioData, offset, n);
                return n;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            playbackUsage.set(track.getAudioAttributes().getUsage());
            synchronized (played) { played.write(data, 0, data.length); }
        });
    }

    @After
    public void tearDown() {
        // Stops a service that a test left running, so its audio threads do not carry into the
        // next case.
        if (service != null) service.destroy();
    }

    private int playedBytes() {
        synchronized (played) { return played.size(); }
    }

    /** Speaks while PTT is on and returns the usage of the track that played it back. */
    private int speakAndGetPlaybackUsage(byte[] pcm) throws Exception {
        spoken = pcm;
        MainActivity.m_isPttActive = true;
        service = Robolectric.buildService(QsoLinkService.class).create().startCommand(0, 1);
        // Waits in real time for the engine's threads to play back at least as many bytes as were
        // spoken.
        waitUntil(() -> playedBytes() >= pcm.length);
        service.destroy();
        service = null;
        // Holds the usage of the last track that played any data.
        return playbackUsage.get();
    }

    @Test
    public void micFramesDuringPttComeBackOutOfTheSpeaker() throws Exception {
        byte[] pcm = new byte[3200];
        // A pattern that changes, so a reordered or dropped chunk shows up in the array
        // comparison.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7 + 1);
        assertEquals(AudioAttributes.USAGE_MEDIA, speakAndGetPlaybackUsage(pcm));
        // The played output must equal the input exactly, with nothing added or lost.
        assertArrayEquals(pcm, played.toByteArray());
    }

    @Test
    public void withoutPttTheMicIsNotReadAndNothingPlays() throws Exception {
        spoken = new byte[640];
        service = Robolectric.buildService(QsoLinkService.class).create().startCommand(0, 1);
        // A fixed wait, since nothing happens that could be polled for. micReads counts even reads
        // past the buffer, so 0 means the mic was never read.
        Thread.sleep(300);
        assertEquals(0, micReads.get());
        assertEquals(0, playedBytes());
    }

    @Test
    public void communicationModeUsesTheVoicePathUnlessTheCarA2dpRouteIsOn() throws Exception {
        // In communication mode playback should use the voice-communication usage; an A2DP output
        // added later switches it back to media.
        MainActivity.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, speakAndGetPlaybackUsage(new byte[640]));
        // The read cursor and collected output are reset so the second run starts its buffer from
        // the beginning.
        micReads.set(0);
        synchronized (played) { played.reset(); }
        shadowOf(MainActivity.audioManager).setOutputDevices(
            List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
        assertEquals(AudioAttributes.USAGE_MEDIA, speakAndGetPlaybackUsage(new byte[640]));
    }
}
