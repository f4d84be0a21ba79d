package com.tallevo.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Runs f on every element concurrently and waits for all results.
suspend fun <T, R> Iterable<T>.pmap(f: suspend (T) -> R): List<R> =
    coroutineScope {
        // Results keep input order; one failure cancels the others and rethrows.
        map { async { f(it) } }.awaitAll()
    }
