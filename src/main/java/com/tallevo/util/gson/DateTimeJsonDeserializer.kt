/*
 * Gson deserializer that turns ISO-8601 date-time strings into Joda DateTime values in UTC.
 */
package com.tallevo.util.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import java.lang.reflect.Type

/**
 * Deserializes the API datetime to the joda datetime in UTC.
 */
class DateTimeJsonDeserializer : JsonDeserializer<DateTime> {
  /**
   * A null element gives null; otherwise the text is parsed and shifted to UTC, so 10:00+02:00
   * becomes 08:00Z.
   */
  override fun deserialize(
      json: JsonElement?,
      typeOfT: Type?,
      context: JsonDeserializationContext?
  ): DateTime? = json?.let {
    ISODateTimeFormat.dateTimeParser()
        .withZoneUTC()
        .parseDateTime(it.asString)
  }
}
