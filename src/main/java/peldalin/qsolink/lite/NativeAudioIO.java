/*
 * Bridges the Android audio hardware and native code using 16 kHz mono 16-bit PCM in 640-byte
 * frames. start picks a voice or media route, builds an AudioRecord and an AudioTrack, and
 * launches two urgent-audio threads. The mic thread records only while MainActivity.m_isPttActive
 * is true and passes frames to onJavaMicrophoneData. The speaker thread pulls frames from
 * onJavaNeedSpeakerData and writes them to the track. Both loop on the volatile isRunning flag;
 * stop clears it, waits briefly for each thread and releases the hardware.
 */
package peldalin.qsolink.lite;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

public class NativeAudioIO {
    private static final String TAG = "QSOLINK_IO_LITE";
    private static final int SAMPLE_RATE = 16000;
    /**
     * 16000 samples/s × 2 bytes × 0.02 s = 640, so one frame holds 320 samples, or 20 ms of audio.
     */
    private static final int FRAME_SIZE_BYTES = 640;
    
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private Thread recordThread, playThread;
    /**
     * Volatile so that both worker threads see stop clearing the flag without any locking.
     */
    private volatile boolean isRunning = false;
    private final Context mContext;

    public NativeAudioIO(Context context) {
        mContext = context;
    }

    @SuppressWarnings("deprecation")
    public synchronized void start() {
        if (isRunning) return;

        try {
            // Route detection
            boolean isVoipMode = MainActivity.audioManager != null && 
                                 MainActivity.audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
            
            // Car A2DP route: always use the media path
            if (MainActivity.isCurrentRouteCarA2dp()) {
                isVoipMode = false;
            }

            // The voice-communication source is used in voice mode and the plain mic otherwise, so
            // capture matches the playback usage chosen below.
            final int currentAudioSource = isVoipMode ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;
            int internalMinMic = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is the platform minimum or 10 frames (6400 bytes, 200 ms), whichever is
            // larger.
            audioRecord = new AudioRecord(currentAudioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(internalMinMic, FRAME_SIZE_BYTES * 10));

            // Voice mode plays as voice communication and speech; otherwise it plays as media and
            // music.
            int usage = isVoipMode ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA;
            int content = isVoipMode ? AudioAttributes.CONTENT_TYPE_SPEECH : AudioAttributes.CONTENT_TYPE_MUSIC;
            
            AudioAttributes attrs = new AudioAttributes.Builder().setUsage(usage).setContentType(content).build();
            AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();
            
            int internalMinSpk = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(format)
                    .setBufferSizeInBytes(Math.max(internalMinSpk, FRAME_SIZE_BYTES * 10)).setTransferMode(AudioTrack.MODE_STREAM).build();

            // If either fails to initialize, both are released, isRunning stays false and no
            // thread is started.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED || 
                audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "Erreur initialisation matérielle");
                audioRecord.release();
                audioTrack.release();
                return;
            }

            // isRunning must be true before the threads start, because their loops exit at once
            // when it is false.
            isRunning = true;
            // Playback starts before the first write, so the blocking writes in the speaker thread
            // begin playing as soon as they arrive.
            audioTrack.play(); 
            startRecordThread(); 
            startPlayThread();
            
            Log.i(TAG, "Moteur Audio Lite opérationnel (Mode: " + (isVoipMode ? "VOIP/VOITURE" : "MUSIC/RADIO") + ")");
        } catch (Exception e) {
            Log.e(TAG, "Échec démarrage audio: " + e.getMessage());
            // Whatever was created before the exception is released, and isRunning stays false.
            isRunning = false;
            if (audioRecord != null) audioRecord.release();
            if (audioTrack != null) audioTrack.release();
        }
    }

    private void startRecordThread() {
        recordThread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] buffer = new byte[FRAME_SIZE_BYTES];
            boolean isHardwareRecording = false;
            
            // The mic is started on the first loop with PTT active and stopped on the first loop
            // without it. While idle, the loop polls every 20 ms.
            while (isRunning) {
                if (MainActivity.m_isPttActive) {
                    if (!isHardwareRecording) {
                        try { 
                            audioRecord.startRecording(); 
                            isHardwareRecording = true; 
                            Log.i(TAG, "Mic Hardware: STARTED");
                        } catch (Exception e) { Log.e(TAG, "Erreur démarrage micro", e); }
                    }
                    // Only a positive read count is passed on, along with its length; a partial
                    // frame is forwarded as it is.
                    int read = audioRecord.read(buffer, 0, FRAME_SIZE_BYTES);
                    if (read > 0) onJavaMicrophoneData(buffer, read);
                } else {
                    if (isHardwareRecording) {
                        try { 
                            audioRecord.stop(); 
                            isHardwareRecording = false; 
                            Log.i(TAG, "Mic Hardware: STOPPED");
                        } catch (Exception e) { Log.e(TAG, "Erreur arrêt micro", e); }
                    }
                    SystemClock.sleep(20);
                }
            }
        }, "QSOLink_Mic_Thread");
        recordThread.start();
    }

    private void startPlayThread() {
        playThread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] buffer = new byte[FRAME_SIZE_BYTES];
            while (isRunning) {
                // Native code fills up to one frame and returns its length. Zero or less means no
                // data, so the thread sleeps 2 ms before polling again.
                int len = onJavaNeedSpeakerData(buffer, FRAME_SIZE_BYTES);
                if (len > 0) {
                    // The blocking write paces this loop to the playback rate once the track
                    // buffer is full.
                    audioTrack.write(buffer, 0, len, AudioTrack.WRITE_BLOCKING);
                } else {
                    try { Thread.sleep(2); } catch (Exception ignored) {}
                }
            }
        }, "QSOLink_Spk_Thread");
        playThread.start();
    }

    public synchronized void stop() {
        isRunning = false;
        try {
            // Each join waits at most 300 ms, so stop then goes on to release the hardware even if
            // a thread is still blocked.
            if (recordThread != null) recordThread.join(300);
            if (playThread != null) playThread.join(300);
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

        if (audioRecord != null) {
            try { audioRecord.stop(); audioRecord.release(); } catch (Exception ignored) {}
            // The fields are nulled so that a later start builds fresh objects.
            audioRecord = null;
        }
        if (audioTrack != null) {
            try { audioTrack.stop(); audioTrack.release(); } catch (Exception ignored) {}
            audioTrack = null;
        }
        Log.i(TAG, "Moteur Audio Lite arrêté");
    }

    public boolean isRunning() { return isRunning; }
    /**
     * Implemented in native code: the first takes captured frames, and the second fills the
     * speaker buffer and returns its length.
     */
    public native void onJavaMicrophoneData(byte[] data, int len);
    public native int onJavaNeedSpeakerData(byte[] buffer, int maxLen);
}
