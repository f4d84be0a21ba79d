/*
 * Reads an events page from JSON token by token. The factory gives Gson a custom adapter only for
 * EventsWrapper. That adapter collects the next-page string and hands each element of the events
 * array to StoryOrEventTypeAdapter.
 */
package com.tallevo.network.model

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class EventsWrapperTypeAdapterFactory : TypeAdapterFactory {
    override fun <T : Any?> create(gson: Gson?, type: TypeToken<T>): TypeAdapter<T>? {
        // Only the exact raw class matches, so every other type returns null and Gson moves on to
        // its other factories. The unchecked cast holds because T is EventsWrapper on this path.
        if (type.rawType == EventsWrapper::class.java) return EventsWrapperTypeAdapter(StoryOrEventTypeAdapter()) as TypeAdapter<T>
        return null
    }

    private class EventsWrapperTypeAdapter(val storyOrEventTypeAdapter: StoryOrEventTypeAdapter) : TypeAdapter<EventsWrapper>() {
        override fun read(jsonReader: JsonReader): EventsWrapper {
            jsonReader.beginObject()
            var nextPage: String? = null
            var events: List<Event>? = null
            while (jsonReader.hasNext()) {
                when (jsonReader.nextName()) {
                    "nextPage" -> nextPage = jsonReader.nextString()
                    "events" -> {
                        jsonReader.beginArray()
                        // An empty array gives an empty list, while a missing events key leaves
                        // the field null.
                        events = if (jsonReader.hasNext()) {
                            buildList {
                                while (jsonReader.hasNext()) {
                                    add(storyOrEventTypeAdapter.read(jsonReader))
                                }
                            }
                        } else emptyList()
                        jsonReader.endArray()
                    }
                    else -> jsonReader.skipValue()
                }
            }
            jsonReader.endObject()

            return EventsWrapper(
                    endStr = nextPage,
                    events = events
            )
        }

        override fun write(out: JsonWriter, value: EventsWrapper) {
            // no-op
        }
    }
}
