/*
 * Flattens one user's alarm data, which may be null, into non-null fields. Defaults fill in what
 * is missing, and the raw access string becomes an AccessLevel.
 */
package com.tallevo.model.manageduser

import com.tallevo.model.data.manageduser.UserAccessibleAlarmCredentials
import com.tallevo.model.data.manageduser.UserAccessibleAlarmData
import com.tallevo.network.model.HouseUserRules

data class UserAccessibleAlarm (
    val alarmId: String,
    val rules: HouseUserRules?,
    val accessLevel: AccessLevel,
    val userIdOrInvitedUserId: String,
    val areaDisarm: List<String>,
    val areaArm: List<String>,
    val credentials: List<UserAccessibleAlarmCredentials>
) {
    /**
     * With null alarmData, rules is null, accessLevel is NONE and every list is empty. Area lists
     * take the top-level value first and fall back to the one held in rules.
     */
    constructor (alarmData: UserAccessibleAlarmData?, userIdOrInvitedUserId: String) : this(
        alarmId = alarmData?.alarmId ?: "",
        rules = alarmData?.let {
            // Wraps rules whenever alarmData exists, so only a null alarmData leaves rules null.
            HouseUserRules(alarmRulesData = alarmData.rules)
        },
        accessLevel = AccessLevel.translate(str = alarmData?.accessLevel ?: AccessLevel.NONE_STR),
        userIdOrInvitedUserId = userIdOrInvitedUserId,
        areaDisarm = alarmData?.areaDisarm ?: alarmData?.rules?.areaDisarm ?: listOf(),
        areaArm = alarmData?.areaArm ?: alarmData?.rules?.areaArm ?: listOf(),
        credentials = alarmData?.credentials ?: listOf()
    )
}
