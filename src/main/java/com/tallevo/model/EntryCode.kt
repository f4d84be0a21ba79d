/*
 * Builds the mutable EntryCode model and maps it from parsed EntryCodeData records. fromData
 * copies the record's fields, builds a User from the record's user id and names, and picks a
 * schedule from accessType. mapEntryCodeDataToEntryCodes runs fromData over every list in a map
 * keyed by state. The copy constructors assign the same user, state and schedule references as the
 * source, and one of them can also replace the state.
 */
package com.tallevo.model

import com.tallevo.model.data.EntryCodeData
import com.tallevo.model.supporting.entryCode.EntryCodeState
import com.tallevo.model.supporting.entryCode.schedule.EntryCodeSchedule
import com.tallevo.model.supporting.entryCode.schedule.ScheduleType

/**
 * Entry codes (pin codes) are the keys that control access to locks.
 *
 * @property id entry ID
 * @property code pin code number
 * @property slot slot position in lock
 * @property user user associated with this entry code
 * @property state current state of entry code on lock
 * @property schedule time schedule associated with entry code
 */
class EntryCode {
    var id: String? = null
    var code: String? = null
    var slot: Int? = null
    var user: User? = null
    var state: EntryCodeState? = null
    var schedule: EntryCodeSchedule? = null

    internal constructor()

    /**
     * Object fields are assigned by reference, so the copy and the original share the same User,
     * state and schedule objects.
     */
    internal constructor(copy: EntryCode) {
        this.id = copy.id
        this.code = copy.code
        this.slot = copy.slot
        this.user = copy.user
        this.state = copy.state
        this.schedule = copy.schedule
    }

    override fun toString(): String {
        // The name part is empty when user is null, so code "1234", no user and id "a1" gives
        // "EntryCode[1234::::a1]".
        return "EntryCode[$code::${user?.fullName() ?: ""}::${id}]"
    }

    /**
     * The state from the source is replaced by update, and passing null clears it.
     */
    internal constructor(copy: EntryCode, update: EntryCodeState?) : this(copy) {
        this.state = update
    }

    internal companion object Factory {
        fun fromData(entryCodeData: EntryCodeData): EntryCode {
            val entryCode = EntryCode()
            entryCode.id = entryCodeData._id
            entryCode.code = entryCodeData.pin
            entryCode.slot = entryCodeData.slot
            entryCode.user = userFromData(entryCodeData)
            entryCode.state = entryCodeData.state
            // A null accessType leaves schedule null. The Always value gives a default schedule.
            // Any other type needs accessTimes, and the !! throws a NullPointerException if it is
            // null.
            entryCodeData.accessType?.let { type ->
                if (type == ScheduleType.Always.value) {
                    entryCode.schedule = EntryCodeSchedule()
                } else {
                    entryCode.schedule = EntryCodeSchedule(
                        type,
                        entryCodeData.accessTimes!!,
                        entryCodeData.accessRecurrence,
                        null
                    )
                }
            }

            return entryCode
        }

        /**
         * A User object is always created, even when the id and both names are null.
         */
        private fun userFromData(entryCodeData: EntryCodeData): User {
            val user = User()
            user.id = entryCodeData.userID
            user.firstName = entryCodeData.firstName
            user.lastName = entryCodeData.lastName
            return user
        }

        fun mapEntryCodeDataToEntryCodes(
            entryCodeDataMap: Map<EntryCodeState, List<EntryCodeData>>
        ): Map<EntryCodeState, List<EntryCode>> {
            val entryCodeMap = mutableMapOf<EntryCodeState, List<EntryCode>>()
            // Every state key in the input becomes a key in the output, and its records are
            // converted in list order.
            entryCodeDataMap.keys.forEach { entryCodeState ->
                val entryCodeList = mutableListOf<EntryCode>()
                entryCodeDataMap[entryCodeState]?.iterator()?.forEach { entryCodeData ->
                    entryCodeList.add(fromData(entryCodeData))
                }
                entryCodeMap[entryCodeState] = entryCodeList
            }

            return entryCodeMap
        }
    }
}
