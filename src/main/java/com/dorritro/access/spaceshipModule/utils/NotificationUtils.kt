/*
 * Registers the spaceship notification channel and builds notifications on it that open
 * MainActivity when tapped. Both functions share channelId, so the channel should be created
 * before notifications built here are posted.
 */
package com.dorritro.access.spaceshipModule.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dorritro.access.MainActivity
import com.dorritro.access.R

const val channelId = "spaceshipNotificationChannel"

fun createNotificationChannel(context: Context) {
  val name = "spaceshipNotification"
  val descriptionText = "channel for every notification related to spaceship"
  val importance = NotificationManager.IMPORTANCE_DEFAULT
  val channel = NotificationChannel(channelId, name, importance).apply { description = descriptionText }
  // The nullable cast lets a missing manager skip channel creation without throwing.
  val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
  notificationManager?.createNotificationChannel(channel)
}

fun createNotification(context: Context, title: String?, text: String?): Notification {
  val intent = Intent(context, MainActivity::class.java)
  // Request code 0 with the same intent means every notification reuses one PendingIntent;
  // FLAG_IMMUTABLE is required from Android 12 on, and older versions pass no flags.
  val pendingIntent: PendingIntent = PendingIntent.getActivity(
    context,
    0,
    intent,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
  )
  // The title doubles as ticker text, and a null title or text leaves those fields empty.
  return NotificationCompat.Builder(context, channelId)
    .setSmallIcon(R.mipmap.ic_spaceship)
    .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
    .setContentTitle(title)
    .setContentText(text)
   .        setColor( Color.argb(1, 0 , 200, 223))
    .setTicker(title)
    .setContentIntent(pendingIntent).build()
}
