/*
 * Holds either a success value or a failure throwable.
 */
package com.tallevo.network

sealed class AuResult<out V> {
    data class Success<out V>(val value: V) : AuResult<V>()
    data class Failure<out E : Throwable>(val error: E) : AuResult<Nothing>()

    /**
     * Calls exactly one callback, chosen by which subclass this instance is.
     */
    fun operate(onSuccess: (V) -> Unit, onError: (Throwable) -> Unit) {
        when (this) {
            is Success<V> -> {
                onSuccess.invoke(value)
            }
            is Failure<*> -> {
                onError.invoke(error)
            }
        }
    }
}
