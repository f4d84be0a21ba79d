/*
 * Open IllegalArgumentException subtype for server errors, constructible only within this module.
 */
package com.tallevo.network

open class ServerException : IllegalArgumentException {
    internal constructor()
    internal constructor(message: String?) : super(message)
    internal constructor(code: Int, message: String) : super(message)
}
