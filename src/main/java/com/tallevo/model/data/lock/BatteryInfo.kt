/*
 * Battery snapshot whose every field is nullable; timestamps use Joda DateTime.
 */
package com.tallevo.model.data.lock

import org.joda.time.DateTime

data class BatteryInfo (
    val level : Double?,
    val warningState : String?,
    val infoUpdated : DateTime?,
    val lastChanged : DateTime?,
    val latestVoltage : Int?
){}
