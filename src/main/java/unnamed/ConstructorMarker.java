package unnamed;

/**
 * Marks a synthetic constructor, such as the Companion's, apart from the private one it calls.
 */
public final class ConstructorMarker {
	private ConstructorMarker() {
	}
}
