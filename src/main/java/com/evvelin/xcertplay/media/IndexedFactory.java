package com.evvelin.xcertplay.media;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Work run once through kotlin.Lazy, chosen by index: 7 loads the echo canceller's JNI library.
 */
public final class IndexedFactory implements Function0<Unit> {
	private final int index;

	public IndexedFactory(int index) {
		this.index = index;
	}

	@Override
	public Unit invoke() {
		if (index == 7) System.loadLibrary("speexecho");
		return Unit.INSTANCE;
	}
}
