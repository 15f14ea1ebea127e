/*
 * Wraps a native echo-canceller handle and cancels echo in one frame of 16-bit little-endian PCM
 * at a time, in place. process decodes the byte frame into inputBuffer, runs the native step
 * against the reference samples and writes outputBuffer back over the input bytes. close zeroes
 * the handle first, so later process calls return false.
 */
package com.evvelin.xcertplay.media;

import java.io.Closeable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

public final class SpeexEchoCanceller implements Closeable {
	public final int frameLength;
	public final short[] inputBuffer;
	public final short[] outputBuffer;
	public long nativeHandle;

	public final boolean process(byte[] input, short[] reference) {
		// Locks on the instance like close, so the handle cannot be destroyed mid-frame.
		synchronized (this) {
			// The input needs two bytes per sample; for example, frameLength 160 requires at least
			// 320 bytes and 160 reference samples.
			if (nativeHandle == 0L || input.length < frameLength * 2 || reference.length < frameLength) return false;

			// Little-endian 16-bit PCM to samples
			for (int index = 0; index < frameLength; index++)
				inputBuffer[index] = (short) ((input[index * 2 + 1] << 8) | (input[index * 2] & 0xff));

			// On native failure, the input bytes are left unmodified.
			if (!nativeProcess(nativeHandle, inputBuffer, reference, outputBuffer)) return false;

			for (int index = 0; index < frameLength; index++) {
				input[index * 2] = (byte) outputBuffer[index];
				input[index * 2 + 1] = (byte) (outputBuffer[index] >> 8);
			}

			return true;
		}
	}

	@Override
	public synchronized void close() {
		long handle = nativeHandle;
		nativeHandle = 0L;

		// Zeroing before destroying makes a second close a no-op.
		if (handle != 0L) nativeDestroy(handle);
	}

	public static final Lazy<Unit> defaultFactory = LazyKt.lazy(new IndexedFactory(7));

	public static final native long nativeCreate(int frameLength, int filterLength, int sampleRate, int channels, int memoryLimitKb);

	public static final native boolean nativeProcess(long handle, short[] input, short[] reference, short[] output);

	public static final native void nativeDestroy(long handle);

	public SpeexEchoCanceller(int frameLength, long nativeHandle) {
		this.frameLength = frameLength;
		this.nativeHandle = nativeHandle;
		this.inputBuffer = new short[frameLength];
		this.outputBuffer = new short[frameLength];
	}
}
