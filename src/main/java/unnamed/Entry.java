package unnamed;

/**
 * A bag stack: an item and how many of it. Meridian and skill lists use count as a level.
 */
public final class Entry {
	public Item item = null;
	public int count = 0;

	public Entry() {
	}

	/**
	 * Stores both values as given, with no check on a null item or the count's sign.
	 */
	public Entry(Item item, int count) {
		this.item = item;
		this.count = count;
	}
}
