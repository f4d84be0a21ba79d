/*
 * Wraps each value in a LiveResult whose handled flag is set the first time it is read through the
 * shared mapper. observe and getValue therefore compete for a single delivery, and later readers
 * get null. Later readers include other observers and observers registered again after a lifecycle
 * restart.
 */
package com.tallevo.luna.commons.libextensions;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;

/**
 * A wrapper around LiveData whose emitted values are delivered only once.
 * Each emitted value carries an internal flag that is checked and set when the value is read,
 * so a value that has already been handled is not emitted again.
 * @see Transformations
 */
public class CheckedLiveResult<T> {
	/**
	 * Shared by every instance. Reading through it consumes the value, and a null wrapper, meaning
	 * nothing has been set yet, maps to null.
	 */
	private static final Function<LiveResult<Object>, Object> MAPPER =
			objectLiveResult -> objectLiveResult != null ? objectLiveResult.getIfNotHandled() :
			                     null;
	private final MutableLiveData<CheckedLiveResult.LiveResult<T>> delegate;
	public CheckedLiveResult() {
		this(new MutableLiveData<>());
	}
	public CheckedLiveResult(@NonNull final MutableLiveData<CheckedLiveResult.LiveResult<T>> liveData) {
		delegate = liveData;
	}

	/**
	 * Callable from any thread; LiveData keeps only the latest of several posts made before the
	 * main thread dispatches them.
	 */
	public void postValue(@NonNull final T value) {
		delegate.postValue(new CheckedLiveResult.LiveResult<>(value));
	}

	/**
	 * Must run on the main thread, as LiveData.setValue requires.
	 */
	public void setValue(@NonNull final T value) {
		delegate.setValue(new CheckedLiveResult.LiveResult<>(value));
	}
	public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<T> observer) {
		// Each call builds a new mapped LiveData, so with two observers only the one whose mapping
		// runs first gets the value; the other gets null and must accept it.
		final LiveData<T> liveData = Transformations.map(delegate, CheckedLiveResult.<T>getMapper()::apply);
		liveData.observe(owner, observer);
	}
	public T getValue() {
		// Consumes the value: once this returns it, observers see null for the same emission.
		return CheckedLiveResult.<T>getMapper().apply(delegate.getValue());
	}

	@SuppressWarnings("unchecked")
	private static <T> Function<CheckedLiveResult.LiveResult<T>, T> getMapper() {
		// The cast holds because MAPPER only forwards the wrapped value and never depends on its
		// type.
		return (Function) MAPPER;
	}

	public static class LiveResult<A> {
		private final A value;
		private boolean handled;
		public LiveResult(A value) {
			this.value = value;
			handled = false;
		}
		public boolean isHandled() {
			return handled;
		}
		public void setHandled() {
			handled = true;
		}
		public A get() {
			return value;
		}
		public A getIfNotHandled() {
			if (handled) {
				return null;
			}
			setHandled();
			return value;
		}
		/**
		 * Like get, reads the value without touching the handled flag.
		 */
		public A peek() {
			return value;
		}
	}
	@SuppressWarnings("unused")
	public static class LiveResultObserver<T> implements Observer<LiveResult<T>> {
		private final ContentNotHandled<T> observer;
		public LiveResultObserver(@NonNull ContentNotHandled<T> listener) {
			observer = listener;
		}
		@Override
		public void onChanged(LiveResult<T> event) {
			if (event != null) {
				T content = event.getIfNotHandled();
				if (content != null) {
					observer.onContentNotHandled(content);
				}
			}
		}
		public interface ContentNotHandled<T> {
			void onContentNotHandled(@NonNull T obj);
		}
	}
}
