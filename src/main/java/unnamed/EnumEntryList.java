package unnamed;

import java.util.AbstractList;

/**
 * An enum's entries as a read-only list in declaration order.
 */
public final class EnumEntryList<E> extends AbstractList<E> {
	private final E[] entries;

	EnumEntryList(E[] entries) {
		this.entries = entries;
	}

	@Override
	public E get(int index) {
		return entries[index];
	}

	@Override
	public int size() {
		return entries.length;
	}
}
