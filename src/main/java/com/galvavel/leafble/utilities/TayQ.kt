package com.galvavel.leafble.utilities

/**
 * A bounded queue keeping the last `capacity` items, oldest first: pushing onto a full queue drops
 * the oldest. Scan callbacks push while the tracker's timer thread reads, so access is synchronized
 * and items is a copy.
 */
class TayQ<T>(private val capacity: Int) {
    private val queue = ArrayDeque<T>(capacity)

    @Synchronized
    fun push(item: T) {
        if (queue.size == capacity) queue.removeFirst()
        queue.addLast(item)
    }

    @Synchronized
    fun size(): Int = queue.size

    val items: List<T>
        @Synchronized get() = queue.toList()
}
