package unnamed;

/**
 * Runs its factory once, on the first getValue, and then returns what it made.
 */
public final class LazyValue {
	private IndexedFactory factory;
	private Object value;

	public LazyValue(IndexedFactory factory) {
		this.factory = factory;
	}

	public synchronized Object getValue() {
		if (factory != null) {
			value = factory.create();
			// Dropped only once create has returned, so a failed load is tried again next time.
			factory = null;
		}

		return value;
	}
}
