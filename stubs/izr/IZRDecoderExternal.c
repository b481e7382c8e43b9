/*
 * Stand-in for the native IZR decoder library (libIZRDecoderExternal), built by scripts/android.sh
 * into target/native. It decodes the stand-in IZR format: after the 8 header bytes (which
 * IZRPlayer.SetStream skips) come 16-bit little-endian stereo PCM frames at 44.1 kHz. It implements
 * the natives that IZRPlayer calls.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define SAMPLE_RATE 44100
#define FRAME_BYTES 4

typedef struct {
    unsigned char carry[FRAME_BYTES];
    int carried;
} Decoder;

JNIEXPORT jlong JNICALL Java_com_ixlalor_IZR_Decoder_Create(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(Decoder));
}

JNIEXPORT void JNICALL Java_com_ixlalor_IZR_Decoder_Release(JNIEnv *env, jclass cls, jlong handle) {
    free((Decoder *) (intptr_t) handle);
}

JNIEXPORT jboolean JNICALL Java_com_ixlalor_IZR_Decoder_Reset(JNIEnv *env, jclass cls, jlong handle) {
    Decoder *decoder = (Decoder *) (intptr_t) handle;
    if (decoder == NULL) {
        return JNI_FALSE;
    }
    decoder->carried = 0;
    return JNI_TRUE;
}

/* Turns whole frames into floats from -1 to 1; a partial frame waits for the next chunk. */
JNIEXPORT jfloatArray JNICALL Java_com_ixlalor_IZR_Decoder_DecodeStream(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray input, jint length) {
    Decoder *decoder = (Decoder *) (intptr_t) handle;
    jint total = decoder->carried + length;
    unsigned char *bytes = malloc(total > 0 ? total : 1);
    for (int i = 0; i < decoder->carried; i++) {
        bytes[i] = decoder->carry[i];
    }
    (*env)->GetByteArrayRegion(env, input, 0, length, (jbyte *) bytes + decoder->carried);

    jint samples = total / FRAME_BYTES * 2;
    float *floats = malloc(sizeof(float) * (samples > 0 ? samples : 1));
    for (jint i = 0; i < samples; i++) {
        int16_t sample = (int16_t) (bytes[2 * i] | (bytes[2 * i + 1] << 8));
        floats[i] = sample / 32768.0f;
    }
    decoder->carried = total - samples * 2;
    for (int i = 0; i < decoder->carried; i++) {
        decoder->carry[i] = bytes[samples * 2 + i];
    }

    jfloatArray result = (*env)->NewFloatArray(env, samples);
    (*env)->SetFloatArrayRegion(env, result, 0, samples, floats);
    free(floats);
    free(bytes);
    return result;
}

/* The end of the stream in microseconds. */
JNIEXPORT jlong JNICALL Java_com_ixlalor_IZR_Decoder_QueryEndTimestamp(JNIEnv *env, jclass cls,
        jbyteArray content, jint length) {
    return (jlong) (length / FRAME_BYTES) * 1000000LL / SAMPLE_RATE;
}

/* The byte offset of a position in microseconds, or -1 when it lies at or past the end. */
JNIEXPORT jlong JNICALL Java_com_ixlalor_IZR_Decoder_SetStreamPosition(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray input, jint length, jlong position) {
    Java_com_ixlalor_IZR_Decoder_Reset(env, cls, handle);
    jlong offset = position * SAMPLE_RATE / 1000000LL * FRAME_BYTES;
    return offset < length ? offset : -1;
}
