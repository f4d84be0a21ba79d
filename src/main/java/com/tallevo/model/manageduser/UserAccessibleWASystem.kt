/*
 * Holds one hub system that a managed user can reach. The secondary constructor builds it from a
 * data-layer record by wrapping the rules in HouseUserRules and mapping the access level through
 * AccessLevel.translate.
 */
package com.tallevo.model.manageduser

import com.tallevo.model.data.manageduser.UserAccessibleWASystemData
import com.tallevo.network.model.HouseUserRules

data class UserAccessibleWASystem (
   val systemID: String,
   val hubName: String,
   val rules: HouseUserRules,
   val accessLevel: AccessLevel,
   val userIdOrInvitedUserId: String
) {
   constructor(
      waSystemData: UserAccessibleWASystemData,
      userIdOrInvitedUserId: String
   ): this (
      waSystemData.systemId,
      waSystemData.hubName,
      HouseUserRules(waSystemData.rules),
      AccessLevel.translate(waSystemData.accessLevel),
      userIdOrInvitedUserId
   )
}
