/*
 * Models activity-feed entries as a sealed hierarchy: the base class carries mutable fields shared
 * by all entries, EventData overrides the device and attachment fields through its constructor,
 * and the deprecated StoryData groups a list of events. The companion object turns an action key
 * string into an EventAction constant.
 */
package com.tallevo.network.model

import android.text.Spanned
import androidx.core.text.HtmlCompat

sealed class Event {
  /**
   * These base fields live outside the data-class constructors, so equality, hashing and copy of
   * EventData and StoryData ignore them.
   */
  var id: String? = null

  /**
   * Used for Activity Feed V3 implementation; this will always be null when targeting version 4
   */
  @Deprecated("Used for Activity Feed V3 implementation; this will always be null when targeting version 4")
  var eventType: String? = null

  var timestamp: Long? = null

  /**
   * Used for Activity Feed V3 implementation; this will always be null when targeting version 4
   */
  @Deprecated("Used for Activity Feed V3 implementation; this will always be null when targeting version 4")
  var storyID: String? = null

  var title: String? = null
  
  /**
   * Parses title as HTML on every read, building a new Spanned each time; null when title is null.
   */
  val prettyTitle: Spanned?
    get() = title?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }

  var icon: String? = null
  var user: EventUser? = null

  /**
   * Base defaults are null; StoryData does not override them, so on a story these stay null unless
   * action is assigned.
   */
  open var action: String? = null
  open val deviceID: String? = null
  open val deviceType: String? = null
  open val attachment: String? = null
  open val attachmentWidth: Int? = null
  open val attachmentHeight: Int? = null
  open val eventDoorbell: EventDoorbell? = null
  open val nest: Nest? = null

  companion object {
    /**
     * Compares key against each listed constant's key; null or unmatched keys, and "unknown"
     * itself, yield UNKNOWN, e.g. "pin_unlock" gives KEYPAD_UNLOCK.
     */
    fun getByKey(key: String?): EventAction {
      return when (key) {
        EventAction.APP_UNLOCK.key -> EventAction.APP_UNLOCK
        EventAction.APP_LOCK.key -> EventAction.APP_LOCK
        EventAction.MANUAL_UNLOCK.key -> EventAction.MANUAL_UNLOCK
        EventAction.MANUAL_LOCK.key -> EventAction.MANUAL_LOCK
        EventAction.KEYPAD_UNLOCK.key -> EventAction.KEYPAD_UNLOCK
        EventAction.ADD_PIN.key -> EventAction.ADD_PIN
        EventAction.REMOVE_PIN.key -> EventAction.REMOVE_PIN
        EventAction.INVALID_PIN.key -> EventAction.INVALID_PIN
        EventAction.ADD_USER.key -> EventAction.ADD_USER
        EventAction.REMOVE_USER.key -> EventAction.REMOVE_USER
        EventAction.CHANGE_ROLE.key -> EventAction.CHANGE_ROLE
        else -> EventAction.UNKNOWN
      }
    }
  }

  /**
   * Represents an actual Event
   */
  data class EventData(
    override var action: String?,
    override val deviceID: String?,
    override val deviceType: String?,
    override val attachment: String?,
    override val attachmentWidth: Int?,
    override val attachmentHeight: Int?,
    override val eventDoorbell: EventDoorbell?,
    override val nest: Nest?,
  ) : Event()

  /**
   * Represents multiple Events grouped into one "snapshot".
   */
  @Deprecated("As part of the scrapped Activity Feed V3, this is no longer a thing.  Activity Feed V4 has no notions of Stories and thus is no longer needed.")
  data class StoryData(
    var events: List<Event>
  ) : Event()
}
