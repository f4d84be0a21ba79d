/*
 * Turns raw schedule data for one house user into Rule lists, grouped as lock PIN credential,
 * window system, alarm and other schedules. Each secondary constructor sends the raw data through
 * private converters. Each converter maps with the matching Rule factory and replaces a null list
 * with one shared empty list. The alarm-only constructor leaves every list empty.
 */
package com.tallevo.network.model

import com.tallevo.model.credentials.Credential
import com.tallevo.model.data.HouseUserRulesData
import com.tallevo.model.data.RuleScheduleData
import com.tallevo.model.supporting.credentials.schedule.Rule
import com.google.gson.annotations.SerializedName

data class HouseUserRules(
    @SerializedName("lockPinCredentialsSchedule")
    val lockPinCredentialsSchedule: List<Rule>,
    @SerializedName("waSystemSchedules")
    val waSystemSchedules: List<Rule>,
    @SerializedName("alarmSchedule")
    val alarmSchedules: Rule?,
    @SerializedName("otherSchedules")
    val otherSchedules: List<Rule>
) {
    private companion object {
        private val EMPTY_RULES_LIST = emptyList<Rule>()

        // Drops "always" schedules unless they are being deleted
        private fun validateAndSiftCredential(
            rules: List<RuleScheduleData.LockPinCredentialSchedules>?
        ): List<Rule> {
            // Of two "always" entries, one DELETING and one not, only the DELETING one reaches
            // Rule.fromCredentialSchedules. Entries with any other accessType always pass.
            return rules
                    ?.filterNot {
                        it.accessType == "always"
                            && it.state != Credential.State.DELETING
                    }
                    ?.map { Rule.fromCredentialSchedules(it) }
                    ?: EMPTY_RULES_LIST
        }

        /**
         * Window system schedules use the same OtherSchedules type and Rule.fromOtherSchedule
         * mapping as the other-schedule group.
         */
        private fun validateAndSiftWindowSystem(rules: List<RuleScheduleData.OtherSchedules>?): List<Rule> {
            return rules?.map { Rule.fromOtherSchedule(it) } ?: EMPTY_RULES_LIST
        }

        private fun validateAndSiftAlarmSystem(rules: RuleScheduleData.AlarmSchedule?): Rule? {
            return rules?.let { Rule.fromAlarmSchedule(it) }
        }

        private fun validateAndSiftOther(rules: List<RuleScheduleData.OtherSchedules>?): List<Rule> {
            return rules?.map { Rule.fromOtherSchedule(it) } ?: EMPTY_RULES_LIST
        }
    }

    constructor(data: HouseUserRulesData) : this(
            lockPinCredentialsSchedule = validateAndSiftCredential(data.lockPinCredentialsSchedule),
            waSystemSchedules = validateAndSiftWindowSystem(data.waSystemSchedules),
            alarmSchedules = validateAndSiftAlarmSystem(data.alarmSchedules),
            otherSchedules = validateAndSiftOther(data.otherSchedules)
    )

    /**
     * Used when only an alarm schedule is known. A null argument gives a rules object with no
     * schedules at all.
     */
    constructor(alarmRulesData: RuleScheduleData.AlarmSchedule?) : this(
        lockPinCredentialsSchedule = EMPTY_RULES_LIST,
        waSystemSchedules = EMPTY_RULES_LIST,
        alarmSchedules = validateAndSiftAlarmSystem(alarmRulesData),
        otherSchedules = EMPTY_RULES_LIST
    )
}
