/*
 * Doorbell details of an event: recording ID, upload progress, video availability.
 */
package com.tallevo.network.model

data class EventDoorbell(
  val dvrID: String?,
  val videoUploadProgress: String?,
  val videoAvailable: Boolean?
)
