package unnamed;

public final class EnumEntriesSupport {
	private EnumEntriesSupport() {
	}

	/** Wraps values(), a fresh array that nothing else holds, so the list can't change. */
	public static <E extends Enum<E>> EnumEntryList<E> entriesOf(E[] entries) {
		return new EnumEntryList<>(entries);
	}
}
