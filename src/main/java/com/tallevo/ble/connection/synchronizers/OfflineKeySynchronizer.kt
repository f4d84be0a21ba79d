package com.tallevo.ble.connection.synchronizers

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.Lock
import com.tallevo.network.AuResult
import com.tallevo.util.Data

class OfflineKeySynchronizer(private val lockConnection: Connection) {

    suspend fun updateOfflineKeys() {
        Log.d("LockConnection", "updateOfflineKeys")
        // Without a lock id, nothing is fetched or sent.
        val lockId = lockConnection.lock.id ?: return

        val lockResponse = August.remoteRepo.lock(lockId)
        if (lockResponse !is AuResult.Success) {
            Log.e("OfflineKeySynchronizer", "Failed to retrieve lock") // TODO how to properly reject here?
            return
        }

        val lock = lockResponse.value
        val offlineKeys = lock.offlineKeys
        Log.d("LockConnection", "deleted:${offlineKeys?.deleted?.size} created:${offlineKeys?.created?.size}")

        if (offlineKeys == null) {
            return
        }

        // Deletions run before creations, so a slot that is both deleted and created ends up
        // holding the new key.
        // The server is told only of what the lock did.
        offlineKeys.deleted?.forEach { deletedKey ->
            if (lockConnection.send(Command.DeleteHandshakeKey(deletedKey.slot)) is AuResult.Success)
                August.remoteRepo.putDidUpdateOfflineKeyAndWait(lockId, "deleted", deletedKey)
        }

        offlineKeys.created?.forEach { createdKey ->
            val key = Data.hexToBytes(createdKey.key)
            if (lockConnection.send(Command.WriteHandshakeKey(key, createdKey.slot)) is AuResult.Success)
                August.remoteRepo.putDidUpdateOfflineKeyAndWait(lockId, "loaded", createdKey)
        }
    }
}
