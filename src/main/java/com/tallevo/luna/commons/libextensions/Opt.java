/*
 * Wraps a possibly null value; of(null) and empty() both return one shared empty instance.
 */
package com.tallevo.luna.commons.libextensions;

// A minimal Optional-like container; a null value means empty.

public class Opt<T> {

	/**
	 * The unchecked cast in empty() holds for every T because this instance stores no value.
	 */
	private static final Opt<?> EMPTY = new Opt<>();
	private final T value;

	private Opt() {
		value = null;
	}

	private Opt(T value) {
		this.value = value;
	}

	public static <T> Opt<T> of(T o) {
		if (o == null) {
			return empty();
		}
		return new Opt<>(o);
	}

	@SuppressWarnings("unchecked")
	public static <T> Opt<T> empty() {
		return (Opt<T>) EMPTY;
	}

	public boolean isPresent() {
		return value != null;
	}

	public T get() {
		// Returns null when empty instead of throwing, so check isPresent first.
		return value;
	}

	@Override
	public String toString() {
		return "Opt:[" + (value != null ? value.toString() : "EMPTY") + "]";
	}
}
