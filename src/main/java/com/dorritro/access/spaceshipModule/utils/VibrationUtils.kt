package com.dorritro.access.spaceshipModule.utils

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Haptic feedback after an unlock: one short buzz. Nothing happens on a device without a vibrator.
 */
fun vibrate(context: Context) {
  val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
  vibrator?.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
}
