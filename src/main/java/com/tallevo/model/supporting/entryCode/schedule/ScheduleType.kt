package com.tallevo.model.supporting.entryCode.schedule

/**
 * Types of schedules
 */
sealed class ScheduleType(val value: String) {

    /**
     * String values of the schedule types and parsing of a type from them
     */
    companion object {
        const val ALWAYS = "always"
        const val RECURRING = "recurring"
        const val TEMPORARY = "temporary"
        const val UNKNOWN = "unknown"
        /**
         * Matching ignores case, and anything unmatched, empty text included, maps to Unknown
         * instead of throwing.
         */
        fun valueOf(string: String): ScheduleType {
            return when (string.lowercase()) {
                TEMPORARY -> Temporary
                RECURRING -> Recurring
                ALWAYS -> Always
                else -> Unknown
            }
        }
    }

    /**
     * Schedules of the "always" type
     */
    object Always: ScheduleType(ALWAYS)

    /**
     * Schedules designed to be repeated
     */
    object Recurring : ScheduleType(RECURRING)

    /**
     * One-time access for a given period of time
     */
    object Temporary : ScheduleType(TEMPORARY)

    /**
     * Schedules of this type are unknown
     */
    object Unknown : ScheduleType(UNKNOWN)

}
