/*
 * Two-value enum marking whether data came from a remote source or a cache.
 */
package com.dorritro.access.talleVoModule

enum class DataLocation {
    REMOTE,
    CACHE
}
