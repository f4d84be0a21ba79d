/*
 * Holds two optional install-instruction strings, a primary one and a magnet one.
 */
package com.tallevo.model.data.capabilities

data class InstallInstructionsResponse(
    val primary: String?,
    val magnet: String?,
)
