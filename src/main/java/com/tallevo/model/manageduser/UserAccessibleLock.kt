/*
 * Holds one lock that a managed user can reach, along with the access level and the setup state of
 * each credential type. The secondary constructor builds it from a data-layer record by wrapping
 * the raw rules in HouseUserRules and mapping the access level and the five credential fields
 * through translate.
 */
package com.tallevo.model.manageduser

import com.tallevo.model.data.manageduser.UserAccessibleLockData
import com.tallevo.network.model.HouseUserRules

data class UserAccessibleLock(
   val lockId: String,
   val lockName: String,
   val rules: HouseUserRules,
   val accessLevel: AccessLevel,
   val entryCode: ConfiguredValue,
   val rfidAccess: ConfiguredValue,
   val fingerprintAccess: ConfiguredValue,
   val face: ConfiguredValue,
   val associatedPinToFinger: ConfiguredValue,
   val uiWarning: String?,
   val userIdOrInvitedUserId: String
) {
   /**
    * The data record carries no user id, so the caller supplies it; uiWarning is passed through
    * unchanged.
    */
   constructor(lockData: UserAccessibleLockData, userIdOrInvitedUserId: String) : this(
      lockData.lockId,
      lockData.lockName,
      HouseUserRules(lockData.rules),
      AccessLevel.translate(lockData.accessLevel),
      ConfiguredValue.translate(lockData.entryCode),
      ConfiguredValue.translate(lockData.rfidAccess),
      ConfiguredValue.translate(lockData.fingerprintAccess),
      ConfiguredValue.translate(lockData.face),
      ConfiguredValue.translate(lockData.associatedPinToFinger),
      lockData.uiWarning,
      userIdOrInvitedUserId
   )
}
