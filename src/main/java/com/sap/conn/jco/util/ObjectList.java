package com.sap.conn.jco.util;

import java.util.Arrays;

/**
 * An array-backed list that also serves as a stack. Not synchronized; callers hold their own lock.
 */
public class ObjectList<T> implements Cloneable {

	private Object[] elements;
	private int size;
	private final int increment;

	public ObjectList() {
		this(10, 0);
	}

	public ObjectList(int capacity) {
		this(capacity, 0);
	}

	/**
	 * A full list grows by increment elements, or doubles when increment is not positive.
	 */
	public ObjectList(int capacity, int increment) {
		elements = new Object[capacity < 1 ? 1 : capacity];
		this.increment = increment;
	}

	public void add(T element) {
		if (size == elements.length)
			elements = Arrays.copyOf(elements, size + (increment > 0 ? increment : size));
		elements[size++] = element;
	}

	@SuppressWarnings("unchecked")
	public T get(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		return (T) elements[index];
	}

	/**
	 * Removes the first element equal to obj and returns whether there was one.
	 */
	public boolean remove(Object obj) {
		for (int i = 0; i < size; i++) {
			if (obj == null ? elements[i] == null : obj.equals(elements[i])) {
				System.arraycopy(elements, i + 1, elements, i, size - i - 1);
				elements[--size] = null;
				return true;
			}
		}
		return false;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Appends element at the end.
	 */
	public void push(T element) {
		add(element);
	}

	/**
	 * Removes and returns the last element, or returns null if the list is empty.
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
	 * Returns the last element without removing it, or null if the list is empty.
	 */
	@SuppressWarnings("unchecked")
	public T last() {
		return size == 0 ? null : (T) elements[size - 1];
	}

	/**
	 * Returns a shallow copy.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ObjectList<T> clone() {
		try {
			ObjectList<T> copy = (ObjectList<T>) super.clone();
			copy.elements = elements.clone();
			return copy;
		}
		catch (CloneNotSupportedException ex) {
			throw new InternalError(ex.toString());
		}
	}
}
