package com.evvelin.xcertplay.transport;

import java.io.Closeable;
import java.io.IOException;

/**
 * A byte stream to a peer: send writes all of bytes, recv returns at most maxBytes, or null when
 * timeoutMillis passes with nothing to read.
 */
public interface Transport extends Closeable {
	void send(byte[] bytes) throws IOException;

	byte[] recv(int maxBytes, long timeoutMillis) throws IOException;
}
