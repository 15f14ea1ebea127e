package unnamed;

/**
 * Work run once through LazyValue, chosen by index: 7 loads the echo canceller's JNI library.
 */
public final class IndexedFactory {
	private final int index;

	public IndexedFactory(int index) {
		this.index = index;
	}

	public Object create() {
		if (index == 7) System.loadLibrary("speexecho");
		return null;
	}
}
