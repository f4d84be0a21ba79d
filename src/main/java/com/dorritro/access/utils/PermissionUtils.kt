package com.dorritro.access.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Checks fine location, the permission the app asks for.
 */
fun isLocationPermitted(context: Context): Boolean {
  return ContextCompat.checkSelfPermission(
      context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
