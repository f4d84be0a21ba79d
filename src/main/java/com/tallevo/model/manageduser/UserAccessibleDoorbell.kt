/*
 * Pairs one doorbell's id and name with its parsed access level and the id of the user it belongs
 * to.
 */
package com.tallevo.model.manageduser

import com.tallevo.model.data.manageduser.UserAccessibleDoorbellData

data class UserAccessibleDoorbell (
    val doorbellId: String,
    val doorbellName: String,
    val accessLevel: AccessLevel,
    val userIdOrInvitedUserId: String
) {
    /**
     * The input is non-null here, and an unrecognised accessLevel string becomes UNKNOWN rather
     * than raising an error.
     */
    constructor (doorbellData: UserAccessibleDoorbellData, userIdOrInvitedUserId: String) : this(
        doorbellId = doorbellData.doorbellId,
        doorbellName = doorbellData.doorbellName,
        accessLevel = AccessLevel.translate(str = doorbellData.accessLevel),
        userIdOrInvitedUserId = userIdOrInvitedUserId
    )
}
