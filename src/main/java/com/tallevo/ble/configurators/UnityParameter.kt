/*
 * Pairs a protocol index with a typed setting value; GNPVolume implements it.
 */
package com.tallevo.ble.configurators

import com.tallevo.ble2.proto.UnityParameterIndex
import com.tallevo.ble2.proto.UnitySettings.UnitySettingValue

interface UnityParameter<PV: UnitySettingValue> {
    val parameterIndex: UnityParameterIndex
    var parameterValue : PV
}
