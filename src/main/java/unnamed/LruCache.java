package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Performs Least Recently Used (LRU) caching of weighted key-value pairs.
 * While the total weight exceeds the maximum weight, the least recently used
 * entries are evicted.
 */
public class LruCache {

	private int maxWeight;

	private int currentWeight;

	private Hashtable map;

	/**
	 * A circular doubly linked list headed by sentinel. sentinel.next is the most recently used
	 * entry and sentinel.prev the least; when empty, the sentinel points at itself.
	 */
	private LinkedNode sentinel;

	public LruCache(final int maxWeight) {
		// Zero is allowed. Then every put with a positive weight is evicted at once.
		if (maxWeight < 0)
			throw new IllegalArgumentException();
		this.maxWeight = maxWeight;
		this.currentWeight = 0;
		this.map = new Hashtable();
		this.sentinel = new LinkedNode(null, null, 0);
		this.sentinel.prev = this.sentinel.next = this.sentinel;
	}

	/**
	 * Retrieves the current total weight of this cache.
	 * 
	 * @return the current total weight of this cache
	 */
	public final synchronized int getWeight() {
		return currentWeight;
	}

	/**
	 * Removes all entries from this cache and resets its total weight.
	 */
	public final synchronized void clear() {
		// Entries dropped here do not pass through onEvict.
		this.map.clear();
		this.currentWeight = 0;
		this.sentinel.prev = this.sentinel.next = this.sentinel;
	}

	/**
	 * Retrieves an object from the cache based on a certain key associated with
	 * it. The entry found becomes the most recently used one.
	 * 
	 * @param key
	 *            the key under which the object may be
	 * @return the object found under the given key, or null if it was evicted
	 *         or never placed in this cache
	 */
	public final synchronized Object get(final Object key) {
		final LinkedNode entry = (LinkedNode) this.map.get(key);
		if (entry != null) {
			entry.unlink();
			entry.linkAfter(this.sentinel);
			return entry.value;
		} else
			return null;
	}

	/**
	 * Places an association <code>key -> value</code> in the cache. If the
	 * given key is already present, its old value is updated and returned.
	 * Afterwards, least recently used entries are evicted while the total
	 * weight exceeds the maximum weight.
	 * 
	 * @param key
	 *            the key under which the object will be placed
	 * @param value
	 *            the object to be placed in the cache
	 * @param weight
	 *            the weight of the value about to be placed in cache
	 * @return the previous object found under the same key, or null if none
	 *         present
	 */
	public final synchronized Object put(final Object key, final Object value,
			final int weight) {
		Object result = null;
		LinkedNode entry = (LinkedNode) map.get(key);
		if (entry == null) {
			entry = new LinkedNode(key, value, weight);
			map.put(key, entry);
			entry.linkAfter(sentinel);
		} else {
			result = entry.value;
			// The old weight is taken out before the new one is added below, so replacing a value
			// does not count it twice.
			currentWeight -= entry.weight;
			entry.value = value;
			entry.weight = weight;
			entry.unlink();
			entry.linkAfter(sentinel);
		}
		currentWeight += weight;

		// Evicts from the tail. An entry heavier than maxWeight evicts everything, itself
		// included, so put can return with the new value already gone.
		for (; currentWeight > maxWeight;) {
			entry = (LinkedNode) map.remove(sentinel.prev.key);

			// A failing onEvict does not stop eviction, and its exception is dropped.
			try {
				onEvict(entry.value);
			} catch (final Throwable t) {
			}

			entry.unlink();
			currentWeight -= entry.weight;
		}
		return result;
	}

	/**
	 * This method is called whenever a value is evicted from the cache.
	 * 
	 * @param value
	 *            object about to be removed
	 */
	protected void onEvict(final Object value) {
	}

	/**
	 * Removes an object from the cache based on the value of the given key.
	 * 
	 * @param key
	 *            of the object to remove
	 * @return the value that has been just removed
	 */
	public final synchronized Object remove(final Object key) {
		// Removal does not call onEvict either.
		final LinkedNode entry = (LinkedNode) map.remove(key);
		if (entry != null) {
			entry.unlink();
			currentWeight -= entry.weight;
			return entry.value;
		} else
			return null;
	}

	/**
	 * Returns an enumeration over the entries list of this cache.
	 */
	public final synchronized Enumeration keys() {
		return new ListEnumerator(sentinel);
	}

	/**
	 * This method overrides the string translation for this object. Debugging
	 * tool.
	 */
	public final synchronized String toString() {
		final StringBuffer sb = new StringBuffer("{");
		for (LinkedNode entry = sentinel.next; entry != sentinel; entry = entry.next) {
			sb.append(entry.key).append('=').append(entry.value).append('(')
					.append(entry.weight).append(')');
			if (entry.next != sentinel)
				sb.append(", ");
		}
		return sb.append('}').toString();
	}

}
