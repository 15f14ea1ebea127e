/*
 * JNI side of com.evvelin.xcertplay.media.SpeexEchoCanceller over libspeexdsp's echo canceller.
 */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex_echo.h>

typedef struct {
	SpeexEchoState *state;
	/* Samples of one frame over all channels, as the Java buffers hold them. */
	jint frameLength;
} EchoCanceller;

JNIEXPORT jlong JNICALL Java_com_evvelin_xcertplay_media_SpeexEchoCanceller_nativeCreate(
		JNIEnv *env, jclass type, jint frameLength, jint filterLength, jint sampleRate, jint channels,
		jint memoryLimitKb) {
	if (frameLength <= 0 || filterLength <= 0 || sampleRate <= 0 || channels <= 0 || memoryLimitKb <= 0) return 0;
	if (frameLength % channels != 0) return 0;

	/* The adaptive filter and its foreground copy for each microphone and speaker pair, and the
	 * far-end history, as floats. */
	long long needed = 4LL * 2 * filterLength * channels * (2LL * channels + 1);
	if (needed > (long long) memoryLimitKb * 1024) return 0;

	EchoCanceller *canceller = malloc(sizeof(EchoCanceller));
	if (canceller == NULL) return 0;

	canceller->state = speex_echo_state_init_mc(frameLength / channels, filterLength, channels, channels);
	if (canceller->state == NULL) {
		free(canceller);
		return 0;
	}

	canceller->frameLength = frameLength;
	speex_echo_ctl(canceller->state, SPEEX_ECHO_SET_SAMPLING_RATE, &sampleRate);
	return (jlong) (intptr_t) canceller;
}

JNIEXPORT jboolean JNICALL Java_com_evvelin_xcertplay_media_SpeexEchoCanceller_nativeProcess(
		JNIEnv *env, jclass type, jlong handle, jshortArray input, jshortArray reference, jshortArray output) {
	EchoCanceller *canceller = (EchoCanceller *) (intptr_t) handle;
	jint frameLength = canceller->frameLength;

	if ((*env)->GetArrayLength(env, input) < frameLength || (*env)->GetArrayLength(env, reference) < frameLength
			|| (*env)->GetArrayLength(env, output) < frameLength) return JNI_FALSE;

	jshort *in = (*env)->GetShortArrayElements(env, input, NULL);
	jshort *ref = (*env)->GetShortArrayElements(env, reference, NULL);
	jshort *out = (*env)->GetShortArrayElements(env, output, NULL);

	speex_echo_cancellation(canceller->state, in, ref, out);

	(*env)->ReleaseShortArrayElements(env, output, out, 0);
	(*env)->ReleaseShortArrayElements(env, reference, ref, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, input, in, JNI_ABORT);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evvelin_xcertplay_media_SpeexEchoCanceller_nativeDestroy(
		JNIEnv *env, jclass type, jlong handle) {
	EchoCanceller *canceller = (EchoCanceller *) (intptr_t) handle;
	speex_echo_state_destroy(canceller->state);
	free(canceller);
}
