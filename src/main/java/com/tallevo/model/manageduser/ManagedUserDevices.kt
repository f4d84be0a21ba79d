/*
 * Groups everything one managed user can reach into one value: locks, doorbells, WA systems and a
 * single alarm, each wrapped from raw data and tagged with the same user or invited-user id.
 */
package com.tallevo.model.manageduser

import com.tallevo.model.data.manageduser.ManagedUserData

data class ManagedUserDevices (
    val locks: List<UserAccessibleLock>,
    val doorbells: List<UserAccessibleDoorbell>,
    val waSystems: List<UserAccessibleWASystem>,
    val alarm: UserAccessibleAlarm
) {
    /**
     * Each list keeps the order and length of its source list. The alarm is always built, because
     * UserAccessibleAlarm's constructor also accepts null data and fills in defaults.
     */
    constructor (managedUserData: ManagedUserData, userIdOrInvitedUserId: String) : this(
        locks = managedUserData.locks.map { UserAccessibleLock(
            lockData = it,
            userIdOrInvitedUserId = userIdOrInvitedUserId
        ) },
        doorbells = managedUserData.doorbells.map { UserAccessibleDoorbell(
            doorbellData = it,
            userIdOrInvitedUserId = userIdOrInvitedUserId
        ) },
        waSystems = managedUserData.waSystems.map { UserAccessibleWASystem(
            waSystemData = it,
            userIdOrInvitedUserId = userIdOrInvitedUserId
        ) },
        alarm = UserAccessibleAlarm(
            alarmData = managedUserData.alarm,
            userIdOrInvitedUserId = userIdOrInvitedUserId
        )
    )
}
