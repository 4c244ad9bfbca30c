package com.sap.conn.jco.util;

import java.util.Arrays;

/**
 * A list that keeps at most getLimit() elements. Index 0 holds the oldest element, the end the
 * newest. Not synchronized; callers hold their own lock.
 */
public class LimitedList<T> implements Cloneable {

	private Object[] elements;
	private int size;
	private int limit;

	public LimitedList(int limit) {
		this.limit = limit < 0 ? 0 : limit;
		elements = new Object[this.limit];
	}

	public int getLimit() {
		return limit;
	}

	/**
	 * Changes the limit. The caller removes surplus elements before lowering it; elements beyond a
	 * lower limit are dropped from the oldest end.
	 */
	public void setLimit(int limit) {
		if (limit < 0)
			limit = 0;
		if (limit < size) {
			int drop = size - limit;
			System.arraycopy(elements, drop, elements, 0, limit);
			size = limit;
		}
		elements = Arrays.copyOf(elements, limit);
		this.limit = limit;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	@SuppressWarnings("unchecked")
	public T get(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		return (T) elements[index];
	}

	/**
	 * Removes and returns the element at index.
	 */
	public T remove(int index) {
		T element = get(index);
		System.arraycopy(elements, index + 1, elements, index, size - index - 1);
		elements[--size] = null;
		return element;
	}

	/**
	 * Removes the first element equal to obj and returns whether there was one.
	 */
	public boolean remove(Object obj) {
		int i = indexOf(obj);
		if (i < 0)
			return false;
		remove(i);
		return true;
	}

	public boolean contains(Object obj) {
		return indexOf(obj) >= 0;
	}

	private int indexOf(Object obj) {
		for (int i = 0; i < size; i++) {
			if (obj == null ? elements[i] == null : obj.equals(elements[i]))
				return i;
		}
		return -1;
	}

	/**
	 * Adds element as the newest one. Returns null if it was stored, otherwise the element that
	 * could not be kept: element itself when the limit is 0, else the oldest one, which is displaced.
	 */
	@SuppressWarnings("unchecked")
	public T push(T element) {
		if (limit == 0)
			return element;
		T displaced = null;
		if (size == limit) {
			displaced = (T) elements[0];
			System.arraycopy(elements, 1, elements, 0, size - 1);
			size--;
		}
		elements[size++] = element;
		return displaced;
	}

	/**
	 * Removes and returns the newest element, or returns null if the list is empty.
	 */
	@SuppressWarnings("unchecked")
	public T pop() {
		if (size == 0)
			return null;
		T element = (T) elements[--size];
		elements[size] = null;
		return element;
	}

	/**
	 * Returns a shallow copy.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public LimitedList<T> clone() {
		try {
			LimitedList<T> copy = (LimitedList<T>) super.clone();
			copy.elements = elements.clone();
			return copy;
		}
		catch (CloneNotSupportedException ex) {
			throw new InternalError(ex.toString());
		}
	}
}
