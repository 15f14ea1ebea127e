package unnamed;

/**
 * Receives one value at a time, such as each steering-wheel command.
 */
public interface ValueListener {
	void onValue(Object value);
}
