package com.tallevo.model.data.lock

import com.tallevo.model.supporting.position.LockPosition
import org.joda.time.DateTime

/**
 * Mutable holder that starts all-null. Both flags default to false, so a fresh instance reads as
 * invalid and unchanged until set. The deprecated string time sits beside statusDateTime.
 */
class LockStatusDetails {

    /**
     * The lock state.
     * @see LockPosition
     */
    var status: LockPosition? = null

    /**
     * The date and time the lock state changed
     */
    @Deprecated("Use 'statusDateTime' instead", ReplaceWith("statusDateTime", "org.joda.time.DateTime"))
    var dateTime : String? = null

    /**
     * The date time the lock state changed
     */
    var statusDateTime: DateTime? = null

    /**
     * Whether the lock state has changed
     */
    var isLockStatusChanged: Boolean = false

    /**
     * Whether the status is valid
     */
    var isValid: Boolean = false

    /**
     * The door state.
     */
    var doorState: String? = null
}
