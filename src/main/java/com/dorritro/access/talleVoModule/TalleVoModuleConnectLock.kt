/*
 * Syncs lock data for RESIDENT and STAFF when online, and residents then also fetch the lock;
 * offline calls and other roles do nothing.
 */
package com.dorritro.access.talleVoModule

internal suspend fun TalleVoModule.connectLockForRole(role: String, offline: Boolean, lockId: String) {
    if (role == "RESIDENT" && !offline) {
        syncData(lockId, connection)
        getLock(reactContext, lockId, role, true)
    }
    if (role == "STAFF" && !offline) {
        syncData(lockId, connection)
    }
}
