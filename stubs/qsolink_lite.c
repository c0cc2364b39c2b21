/*
 * Stand-in for the native core (codec, network, the full program's own screens), which is not part
 * of this repository. It is a loopback, as an echo test would be: microphone frames are queued and
 * handed back to the speaker. A BLE button press/release sets MainActivity.m_isPttActive.
 */
#include <jni.h>
#include <pthread.h>

#define QUEUE_BYTES 64000 /* 2 s of 16-bit mono at 16 kHz */

static unsigned char queue[QUEUE_BYTES];
static int head, count;
/* The mic and speaker threads call in at once. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL
Java_peldalin_qsolink_lite_NativeAudioIO_onJavaMicrophoneData(JNIEnv *env, jobject self, jbyteArray data, jint len) {
    jbyte *frame = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&lock);
    /* What does not fit is dropped. */
    for (int i = 0; i < len && count < QUEUE_BYTES; i++, count++) {
        queue[(head + count) % QUEUE_BYTES] = (unsigned char) frame[i];
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, frame, JNI_ABORT);
}

JNIEXPORT jint JNICALL
Java_peldalin_qsolink_lite_NativeAudioIO_onJavaNeedSpeakerData(JNIEnv *env, jobject self, jbyteArray buffer, jint maxLen) {
    jbyte *out = (*env)->GetByteArrayElements(env, buffer, NULL);
    int n = 0;
    pthread_mutex_lock(&lock);
    for (; n < maxLen && count > 0; n++, count--) {
        out[n] = (jbyte) queue[head];
        head = (head + 1) % QUEUE_BYTES;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, buffer, out, 0);
    return n;
}

JNIEXPORT void JNICALL
Java_peldalin_qsolink_lite_BleBluetoothManager_notifyBlePttEvent(JNIEnv *env, jobject self, jboolean pressed) {
    /* Found through the caller's class loader, the one that loaded this library. */
    jclass main = (*env)->FindClass(env, "peldalin/qsolink/lite/MainActivity");
    jfieldID ptt = (*env)->GetStaticFieldID(env, main, "m_isPttActive", "Z");
    (*env)->SetStaticBooleanField(env, main, ptt, pressed);
}
