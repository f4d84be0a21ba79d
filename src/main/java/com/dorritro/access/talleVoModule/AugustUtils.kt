/*
 * Bridges the lock SDK to a React Native module. It converts credential maps to WritableMaps for
 * JavaScript, loads a lock from the remote repo or from a JSON copy cached in the "react-native"
 * shared preferences, deletes a user's PIN codes, and syncs a connected lock. syncData calls
 * syncLockData, which checks TalleVoModule.syncingLocks, opens the connection and runs syncLock's
 * parallel steps, then clears the id. resolve unwraps AuResult and throws on failure, so most
 * callers wrap it in try blocks.
 */
package com.dorritro.access.talleVoModule

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.tallevo.August
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.TimeUpdater
import com.tallevo.ble.connection.synchronizers.CredentialsSynchronizer
import com.tallevo.ble.connection.synchronizers.LockLogSynchronizer
import com.tallevo.ble.connection.synchronizers.OfflineKeySynchronizer
import com.tallevo.ble.supporting.OfflineKey
import com.tallevo.ble.supporting.OfflineKeys
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.model.Lock
import com.tallevo.model.User
import com.tallevo.model.credentials.Credential
import com.tallevo.network.AuResult
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each key is a state name holding an array of credential maps, so a state with an empty list
 * still appears, with an empty array.
 */
fun Map<Credential.State, List<Credential>>.toMap(): WritableMap {

  val writableMap: WritableMap = Arguments.createMap()

  for((state, credentials) in this) {
    writableMap.putArray(state.name, Arguments.createArray().apply {
      credentials.forEach {
        pushMap(it.toMap())
      }
    })
  }

  return writableMap
}

/**
 * Only LOADED credentials are searched; the first one whose userId matches is returned, or null if
 * none does.
 */
fun Map<Credential.State, List<Credential>>.getLoadedEntryCode(userId: String): Credential? {
  return filter {
    it.key == Credential.State.LOADED
  }.values.flatten().find {
    it.userId == userId
  }
}

/**
 * A null receiver yields an empty map rather than null, so JavaScript always receives an object.
 */
fun Credential?.toMap(): WritableMap {

  val writableMap: WritableMap = Arguments.createMap()

  this?.let {

    writableMap.putString("augustUserId", userId)
    writableMap.putString("pin", pin)
    writableMap.putString("state", state?.toString())

  }

  return writableMap
}

/**
 * resolve throws on a failed fetch or delete, so once one deletion fails, the remaining
 * credentials are left in place.
 */
internal suspend fun deleteEntryCodes(lockId: String, userId: String, synchronizer: CredentialsSynchronizer) {
  return August.credentialsRepo.getCredentials(lockId, Credential.Type.Pin).resolve()
    .filter { it.key == Credential.State.LOADED }
    .values
    .flatten()
    .filter { it.userId == userId }
    .forEach {
      synchronizer.delete(it).resolve()
    }
}

/**
 * Any error, including the "Failed to sync lock" Error, is only printed, so callers never see a
 * sync failure.
 */
suspend fun syncData(lockId: String, connection: Connection) {
  try {
    syncLockData(connection)
  } catch (e: Throwable) {
    println(e.localizedMessage)
  }
}

/**
 * Fetches remotely when nothing is cached, the role is GUEST or STAFF, or remote is true;
 * otherwise it parses the cached JSON. Only RESIDENT fetches write the cache.
 */
suspend fun getLock(context: Context, lockId: String, role: String, remote: Boolean): GetLockResponse {

  val sharedPref = context.getSharedPreferences(
    "react-native", Context.MODE_PRIVATE
  )

  val dbLock = sharedPref.getString("lock-${lockId}", "")

  if (dbLock.isNullOrEmpty() || role == "GUEST" || role == "STAFF" || remote) {

    val lock = August.remoteRepo.lock(lockId).resolve()

    // STAFF and GUEST keep only the deleted offline keys, while other roles also keep created and
    // loaded ones; the fourth list is always empty.
    lock.offlineKeys = if (role == "STAFF") {
      OfflineKeys(emptyList(), emptyList(), updateOfflineKeys(lock.offlineKeys?.deleted), emptyList())
    } else if (role == "GUEST") {
      OfflineKeys(emptyList(), emptyList(), updateOfflineKeys(lock.offlineKeys?.deleted), emptyList())
    } else {
      OfflineKeys(
        updateOfflineKeys(lock.offlineKeys?.created),
        updateOfflineKeys(lock.offlineKeys?.loaded),
        updateOfflineKeys(lock.offlineKeys?.deleted),
        emptyList(),
      )
    }

    lock.users = updateUsers(lock.users)

    if (role == "RESIDENT") {
      val gson: Gson = GsonBuilder().serializeNulls().setPrettyPrinting().create()
      // createLock copies only eight fields, so the cached JSON holds just that subset of the
      // lock.
      val newDbLock = gson.toJson(createLock(lock))
      with (sharedPref.edit()) {
        putString("lock-${lockId}", newDbLock)
        apply()
      }
    }

    return GetLockResponse(lock)

  } else {

    val gson: Gson = GsonBuilder().serializeNulls().setPrettyPrinting().create()

    // The parsed Lock carries only the fields stored by the RESIDENT branch above.
    val tempLock = gson.fromJson(dbLock, Lock::class.java)

    return GetLockResponse(tempLock)

  }

}


/**
 * Keeps UserID, slot and key and passes null for the last two constructor arguments; a null list
 * becomes an empty list.
 */
fun updateOfflineKeys(offlineKeys: List<OfflineKey>?): List<OfflineKey> {
  return offlineKeys?.map {
    OfflineKey(it.UserID, it.slot, it.key, null, null)
  } ?: emptyList()
}

/**
 * Each user is replaced by a new User carrying only its id; a null list stays null.
 */
fun updateUsers(users: List<User>?): List<User>? {
  return users?.map { user ->
    User().apply {
      id = user.id
    }
  }
}

suspend fun syncLockData(connection: Connection): Boolean {

  return try {
    // An id already in syncingLocks means a sync is running, so this returns true at once without
    // opening the connection; syncLock adds the id and it is removed once that sync ends.
    if(TalleVoModule.syncingLocks.contains(connection.lock.id)) {
      return true
    }

    // A failure to open is caught below and rethrown as the generic Error.
    connection.open().resolve()
    try {
      syncLock(connection)
    } finally {
      // Removing the id in finally clears the guard even when syncLock throws.
      TalleVoModule.syncingLocks.remove(connection.lock.id)
    }
    true
  } catch (e: Throwable) {
    // The caught exception's message and cause are not passed on, so callers see only this fixed
    // text.
    throw Error("Failed to sync lock")
  }

}

suspend fun syncLock(connection: Connection) {
  withContext(Dispatchers.IO) {

    // A null id is never added, so such a lock gets no guard against concurrent syncs.
    connection.lock.id?.let { TalleVoModule.syncingLocks.add(it) }

    // Each step runs on its own; a failing step is ignored so the others still complete
    listOf(

      launch {
        try {
          val offlineKeySynchronizer = OfflineKeySynchronizer(connection)
          offlineKeySynchronizer.updateOfflineKeys()
        } catch (e: Throwable) {
        }
      },


      launch {
        try {
          val lockLogSynchronizer = LockLogSynchronizer(connection)
          lockLogSynchronizer.uploadLockEvents()
        } catch (e: Throwable) {
        }
      },

      launch {
        try {
          val timeUpdater = TimeUpdater(connection)
          timeUpdater.sync()
        } catch (e: Throwable) {
        }
      },

      launch {
        try {
          val credentialSynchronizer = CredentialsSynchronizer(connection)
          credentialSynchronizer.sync().resolve()
        } catch (e: Throwable) {
        }
      },

      launch {
        try {
          August.provisioningManager.finalizeModuleRegistration(connection)
        } catch (e: Throwable) {
        }
      },

    ).joinAll()
  }
}


/**
 * Success returns its value, and Failure throws its stored error.
 */
fun <V : Any?> AuResult<V>.resolve(): V {
  return when (this) {
    is AuResult.Success -> this.value
    is AuResult.Failure<*> -> throw this.error
  }
}


fun createLock(lock: Lock): Lock {
  return Lock().also {
    it.id = lock.id
    it.name = lock.name
    it.macAddress = lock.macAddress
    it.serial = lock.serial
    it.firmwareVersions = lock.firmwareVersions
    it.offlineKeys = lock.offlineKeys
    it.hostLockInfo = lock.hostLockInfo
    it.users = lock.users
  }
}



/**
 * Only Connected_Authorized counts; any other manager state returns false.
 */
fun isConnectedToPeripheral(): Boolean {
  val augustBluetoothManager = AugustBluetoothManager.getInstance()
  return augustBluetoothManager.state == AugustBluetoothManager.State.Connected_Authorized
}


/**
 * Online means the active network reports a cellular, Wi-Fi or Ethernet transport; no active
 * network gives null capabilities and so false.
 */
fun isOnline(context: Context): Boolean {

  val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  val actNw = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

  if (actNw != null) {

    return when {
      actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
      actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
      actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
      else -> false
    }

  }

  return false
  
}
