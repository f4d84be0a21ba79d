/*
 * Declares a single class with no body, fields or methods, so it holds no state.
 */
package com.tallevo.ble.configurators.calibration

class MagnetometerCalibratorTest
