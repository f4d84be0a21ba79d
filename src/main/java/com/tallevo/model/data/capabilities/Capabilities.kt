/*
 * Declares a sealed class with no members; it cannot be instantiated directly.
 */
package com.tallevo.model.data.capabilities

sealed class Capabilities
