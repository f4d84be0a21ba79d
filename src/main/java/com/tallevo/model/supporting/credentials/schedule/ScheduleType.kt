/*
 * Closed set of schedule kinds, each a singleton carrying its lowercase string. valueOf maps text
 * to a kind, ignoring case.
 */
package com.tallevo.model.supporting.credentials.schedule

sealed class ScheduleType(val value: String) {
    companion object {
        /**
         * Case is ignored, so "RECURRING" gives Recurring; any other text, including "unknown"
         * itself, gives Unknown.
         */
        fun valueOf(string: String) = when (string.lowercase()) {
            TEMPORARY -> Temporary
            RECURRING -> Recurring
            ALWAYS -> Always
            else -> Unknown
        }

        const val UNKNOWN= "unknown"
        const val TEMPORARY = "temporary"
        const val RECURRING = "recurring"
        const val ALWAYS = "always"
    }

    object Temporary : ScheduleType(TEMPORARY)
    object Recurring : ScheduleType(RECURRING)
    object Always : ScheduleType(ALWAYS)
    object Unknown : ScheduleType(UNKNOWN)
}
