package com.dorritro.access.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Checks only LOCATION_HARDWARE, not fine or coarse location.
 */
fun isLocationPermitted(context: Context): Boolean {
  return ContextCompat.checkSelfPermission(
      context, Manifest.permission.LOCATION_HARDWARE) == PackageManager.PERMISSION_GRANTED
}
