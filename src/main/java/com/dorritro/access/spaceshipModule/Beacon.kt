package com.dorritro.access.spaceshipModule

import com.dorritro.access.data.DataUtils
import com.dorritro.access.data.Rule
import java.io.Serializable

data class Beacon (
  val uuid:String,
  val major:Int,
  val minor:Int,
  val accessPointId:String, //Access point this beacon is associated to
  val timetable: List<Rule>?,
  val timezone: String,
  val has247StaffAccess: Boolean
) : Serializable {

  companion object {
    /**
     * major and minor are read as Double and truncated to Int; a missing or mistyped required key
     * throws.
     */
    fun from(obj: HashMap<*, *>):Beacon{
      return Beacon(
        uuid = obj["uuid"] as String,
        major = (obj["major"] as Double).toInt(),
        minor = (obj["minor"] as Double).toInt(),
        accessPointId = obj["accessPointId"] as String,
        timezone = obj["timezone"] as String,
        has247StaffAccess = obj["has247StaffAccess"] as Boolean,
        timetable = if(obj["timetable"] != null) {
          // The timetable value (lists and maps from the bridge) is written as JSON and read back by
          // Gson as an array of Rule.
          DataUtils.getGson().fromJson(
            DataUtils.getGson().toJson(obj["timetable"]),
            Array<Rule>::class.java
          ).toList()
        }else{
          // An absent timetable gives null, not an empty list.
          null
        }
      )
    }
  }

}
