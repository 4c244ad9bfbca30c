package com.sap.conn.jco.util;

/**
 * A hash table with primitive int keys. Not synchronized; callers hold their own lock.
 */
public final class IntHashTable<V> {

	private static final class Entry<V> {
		final int key;
		V value;
		Entry<V> next;

		Entry(int key, V value, Entry<V> next) {
			this.key = key;
			this.value = value;
			this.next = next;
		}
	}

	private Entry<V>[] table;
	private int count;
	private final int growth;

	/**
	 * Creates a table with initialCapacity buckets. When the count of entries exceeds the number of
	 * buckets, the table grows to growth times its size plus one.
	 */
	@SuppressWarnings("unchecked")
	public IntHashTable(int initialCapacity, int growth) {
		table = new Entry[initialCapacity < 1 ? 1 : initialCapacity];
		this.growth = growth < 2 ? 2 : growth;
	}

	private static int index(int key, int length) {
		return (key & 0x7fffffff) % length;
	}

	public V get(int key) {
		for (Entry<V> e = table[index(key, table.length)]; e != null; e = e.next) {
			if (e.key == key)
				return e.value;
		}
		return null;
	}

	/**
	 * Stores value under key and returns the value it replaced, or null.
	 */
	public V put(int key, V value) {
		int i = index(key, table.length);
		for (Entry<V> e = table[i]; e != null; e = e.next) {
			if (e.key == key) {
				V old = e.value;
				e.value = value;
				return old;
			}
		}
		if (count >= table.length) {
			rehash();
			i = index(key, table.length);
		}
		table[i] = new Entry<V>(key, value, table[i]);
		count++;
		return null;
	}

	/**
	 * Removes the entry of key and returns its value, or null if there was none.
	 */
	public V remove(int key) {
		int i = index(key, table.length);
		Entry<V> prev = null;
		for (Entry<V> e = table[i]; e != null; prev = e, e = e.next) {
			if (e.key == key) {
				if (prev == null)
					table[i] = e.next;
				else
					prev.next = e.next;
				count--;
				return e.value;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void rehash() {
		Entry<V>[] old = table;
		Entry<V>[] newTable = new Entry[old.length * growth + 1];
		for (int i = 0; i < old.length; i++) {
			Entry<V> e = old[i];
			while (e != null) {
				Entry<V> next = e.next;
				int j = index(e.key, newTable.length);
				e.next = newTable[j];
				newTable[j] = e;
				e = next;
			}
		}
		table = newTable;
	}
}
