/*
 * Describes the running app and device as a DeviceInfo serialized to JSON with Gson, and reads the
 * ANDROID_ID secure setting as a device fingerprint.
 */
package com.dorritro.access.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.gson.Gson

fun getDeviceInfoStringified(context: Context): String {
  // Gson skips null fields by default, so a null appVersion leaves that key out of the JSON.
  return Gson().toJson(getDeviceInfo(context))
}

private fun getDeviceInfo(context: Context): DeviceInfo {
  val appVersion = getAppVersion(context)
  val brand = Build.BRAND
  val model = Build.MODEL
  val system = "Android"
  val systemVersion = Build.VERSION.RELEASE
  return DeviceInfo(appVersion, brand, model, system, systemVersion)
}

private fun getAppVersion(context: Context): String? {
  return try {
    context.packageManager.getPackageInfo(context.packageName, 0).versionName
  } catch (e: Error) {
    null
  }
}

fun getDeviceFingerprint(context: Context): String? {
  return try {
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
  } catch (e: Error) {
    null
  }
}
