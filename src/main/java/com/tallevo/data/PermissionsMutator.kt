package com.tallevo.data

import com.tallevo.Log
import com.tallevo.model.Lock
import com.tallevo.model.User
import com.tallevo.model.supporting.credentials.schedule.Rule
import com.tallevo.network.AuResult
import com.tallevo.network.AugustRESTClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 *      SDK convenience methods for mapping client users to lock rules and setting lock access.
 *
 *      Dependencies:
 *          client: [AugustRESTClient]: Accepts updates to user permissions (user access to lock or users added to rule).
 */
@Suppress("CheckResult")
class PermissionsMutator(private val client: AugustRESTClient) {

    /**
     *      Map rules to users by comparing rule IDs on user to lock #ruleHash property.
     */
    fun mapRulesToLockUsers(lock: Lock):Lock {
        Log.d("PermissionsMutator", "Mapping rules to lock users for $lock.")
        lock.users?.forEach { user ->
            Log.d("PermissionsMutator", "Retrieving ${user.ruleIDs?.size ?: 0} rules for $user.")
            // Starts each user with a fresh list, so repeated mapping does not duplicate rules and
            // the ArrayList cast below holds.
            user.rules = arrayListOf()
            user.ruleIDs?.forEach { ruleId ->
                val rule = lock.ruleHash[ruleId]
                // The rule takes the ID it was stored under in ruleHash, and the same Rule object
                // can end up in several users' lists.
                rule?.id = ruleId
                // Rule IDs with no entry in ruleHash are skipped without error.
                rule?.let {
                    Log.d("PermissionsMutator", "Adding $it to $user rules.")
                    (user.rules as ArrayList<Rule>).add(it)
                }
            }
        }
        Log.d("PermissionsMutator", "Successfully mapped rules to lock users for $lock.")
        // The same lock is mutated in place and returned.
        return lock
    }

    /**
     *      Adds an existing [User] to a [Lock].
     */
    suspend fun addUserToLock(user: User, lock: Lock) : AuResult<Boolean> {
        // Only the client call runs on Dispatchers.IO, and the result comes back in the caller's
        // context.
        return withContext(Dispatchers.IO) {
            client.addUserToLock(user, lock)
        }
    }

    /**
     *      Removes an existing [User] from a [Lock].
     */
    suspend fun removeUserFromLock(user: User, lock: Lock) : AuResult<Boolean> {
        return withContext(Dispatchers.IO) {
            client.removeUserFromLock(user, lock)
        }
    }

    /**
     *      Create a rule for [lock]
     */
    suspend fun createRuleForLockUser(lock: Lock, user: User, rule: Rule): AuResult<String> {
        val body = rule.toBody(user.fullName()!!)
        // A null body fails locally without calling the client.
        return if (body != null) {
            client.createRuleForLockUser(lock, user, body)
        }
        else
            AuResult.Failure(Error("Unable to create json body for rule"))
    }

    /**
     *      Removes a [User] from a [Rule].
     */
    suspend fun removeUserFromRule(rule: Rule, user: User): AuResult<Boolean> {
        return client.removeUserFromRule(rule, user)
    }

    /**
     *      Set [UserType]  on [User] on [Lock].
     */
    suspend fun changeUserPermissionsForLock(lock: Lock, otherUser: User, type: User.UserType): AuResult<Boolean> {
        return client.changeUserAccessTypeForLock(lock, otherUser, type)
    }
}
