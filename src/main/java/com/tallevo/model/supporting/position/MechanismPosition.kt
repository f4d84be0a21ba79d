package com.tallevo.model.supporting.position

/**
 * Base type for the position of a lock mechanism
 */
sealed class MechanismPosition
