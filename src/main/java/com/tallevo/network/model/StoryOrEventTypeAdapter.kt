/*
 * Turns one JSON object into an Event in a single pass over its names. Recognised values go into
 * locals and unknown names are skipped, then the subtype is chosen from eventType at the end.
 * Nested user, doorbell and nest objects are read inline into their own models. Each entry of an
 * events array is read by a recursive call, so a story can hold events or further stories. Key
 * order does not matter, because nothing is built until the object is closed.
 */
package com.tallevo.network.model

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class StoryOrEventTypeAdapter : TypeAdapter<Event>() {
    /**
     * Expects the reader to be positioned at the start of an object and leaves it just past that
     * object's closing brace, which lets the events loop call it repeatedly on array elements.
     */
    override fun read(jsonReader: JsonReader): Event {
        jsonReader.beginObject()
        // The values from here through user are shared by both subtypes and are copied onto
        // whichever one is built.
        var id: String? = null
        var eventType: String? = null
        var timestamp: Long? = null
        var storyOrEventID: String? = null
        var title: String? = null
        var icon: String? = null
        var user: EventUser? = null
        var events: List<Event>? = null

        // These are used only for an EventData result; for a story they are parsed but discarded.
        var action: String? = null
        var deviceID: String? = null
        var deviceType: String? = null
        var attachment: String? = null
        var attachmentWidth: Int? = null
        var attachmentHeight: Int? = null
        var doorbell: EventDoorbell? = null
        var nest: Nest? = null

        // Each recognised name must hold the token kind its branch reads, such as a number for
        // timestamp or a boolean for videoAvailable; a mismatched token makes the Gson reader
        // throw and aborts the whole read.
        while (jsonReader.hasNext()) {
            when (jsonReader.nextName()) {
                "id" -> id = jsonReader.nextString()
                "eventType" -> eventType = jsonReader.nextString()
                "timestamp" -> timestamp = jsonReader.nextLong()
                "storyID" -> storyOrEventID = jsonReader.nextString()
                "title" -> title = jsonReader.nextString()
                "icon" -> icon = jsonReader.nextString()
                "user" -> {
                    // A user object always yields an EventUser, with null for any of its four
                    // fields that were absent.
                    jsonReader.beginObject()
                    var eventUserID: String? = null
                    var eventUserFirstName: String? = null
                    var eventUserLastName: String? = null
                    var eventUserThumbnail: String? = null
                    while (jsonReader.hasNext()) {
                        when (jsonReader.nextName()) {
                            "UserID" -> eventUserID = jsonReader.nextString()
                            "FirstName" -> eventUserFirstName = jsonReader.nextString()
                            "LastName" -> eventUserLastName = jsonReader.nextString()
                            "thumbnail" -> eventUserThumbnail = jsonReader.nextString()
                            else -> jsonReader.skipValue()
                        }
                    }
                    jsonReader.endObject()
                    user = EventUser(eventUserID, eventUserFirstName, eventUserLastName, eventUserThumbnail)
                }
                "events" -> {
                    // An empty array gives an empty list, and an absent key leaves events null; a
                    // story turns both into an empty list.
                    jsonReader.beginArray()
                    events = if (jsonReader.hasNext()) {
                        val list = mutableListOf<Event>()
                        while (jsonReader.hasNext()) {
                            // Each recursive call consumes one complete element, so
                            // [{"eventType":"story"},{"action":"open"}] yields a StoryData
                            // followed by an EventData.
                            list += read(jsonReader)
                        }
                        list
                    } else {
                        emptyList()
                    }
                    jsonReader.endArray()
                }
                "action" -> action = jsonReader.nextString()
                "deviceID" -> deviceID = jsonReader.nextString()
                "deviceType" -> deviceType = jsonReader.nextString()
                "attachment" -> attachment = jsonReader.nextString()
                "attachmentWidth" -> attachmentWidth = jsonReader.nextInt()
                "attachmentHeight" -> attachmentHeight = jsonReader.nextInt()
                "doorbell" -> {
                    jsonReader.beginObject()
                    var dvrID: String? = null
                    var videoUploadProgress: String? = null
                    var videoAvailable: Boolean? = null
                    while (jsonReader.hasNext()) {
                        when (jsonReader.nextName()) {
                            "dvrID" -> dvrID = jsonReader.nextString()
                            "videoUploadProgress" -> videoUploadProgress = jsonReader.nextString()
                            "videoAvailable" -> videoAvailable = jsonReader.nextBoolean()
                            else -> jsonReader.skipValue()
                        }
                    }
                    jsonReader.endObject()
                    doorbell = EventDoorbell(dvrID, videoUploadProgress, videoAvailable)
                }
                "nest" -> {
                    jsonReader.beginObject()
                    var deviceName: String? = null
                    // Unlike the other nest fields, this starts as an empty list, so Nest always
                    // receives a list even when activityZones is absent.
                    val activityZones = mutableListOf<String>()
                    var animatedURL: String? = null
                    var imageURL: String? = null
                    var startTime: String? = null
                    var endTime: String? = null
                    var appURL: String? = null
                    while (jsonReader.hasNext()) {
                        when (jsonReader.nextName()) {
                            "deviceName" -> deviceName = jsonReader.nextString()
                            "activityZones" -> {
                                // Every zone entry is read as a string, so the array must hold
                                // only strings.
                                jsonReader.beginArray()
                                while (jsonReader.hasNext()) {
                                    activityZones += jsonReader.nextString()
                                }
                                jsonReader.endArray()
                            }
                            "animatedURL" -> animatedURL = jsonReader.nextString()
                            "imageURL" -> imageURL = jsonReader.nextString()
                            "startTime" -> startTime = jsonReader.nextString()
                            "endTime" -> endTime = jsonReader.nextString()
                            "appURL" -> appURL = jsonReader.nextString()
                            else -> jsonReader.skipValue()
                        }
                    }
                    jsonReader.endObject()
                    nest = Nest(deviceName, activityZones, animatedURL, imageURL, startTime, endTime, appURL)
                }
                else -> jsonReader.skipValue()
            }
        }
        // Consumes the closing brace so that the caller, or the enclosing events loop, can
        // continue with the next token.
        jsonReader.endObject()

        // Only the exact value "story" selects StoryData; any other value, including a missing
        // eventType, falls through to EventData.
        return when (eventType) {
            "story" -> {
                // A story without an events key still gets a non-null, empty list.
                Event.StoryData(events ?: mutableListOf()).apply {
                    this.id = id
                    this.eventType = eventType
                    this.timestamp = timestamp
                    this.storyID = storyOrEventID
                    this.title = title
                    this.icon = icon
                    this.user = user
                }
            }
            else -> {
                // For example, {"eventType":"open","action":"x","attachmentWidth":640} gives an
                // EventData with action x, width 640 and null for the rest. The common fields are
                // then set from the shared locals.
                Event.EventData(action, deviceID, deviceType, attachment, attachmentWidth, attachmentHeight, doorbell, nest).apply {
                    this.id = id
                    this.eventType = eventType
                    this.timestamp = timestamp
                    this.storyID = storyOrEventID
                    this.title = title
                    this.icon = icon
                    this.user = user
                }
            }
        }
    }

    // Serialization is not supported; this adapter only reads events.
    override fun write(out: JsonWriter?, value: Event?) {
    }
}
