/*
 * Declares Callisto as an empty class that, unlike the other lock classes here, extends nothing.
 */
package com.tallevo.model.devices.locks

class Callisto(
)
