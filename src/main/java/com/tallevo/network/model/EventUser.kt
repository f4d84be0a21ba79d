/*
 * User attached to an event: ID, first and last name, thumbnail.
 */
package com.tallevo.network.model

data class EventUser(
  val UserID: String?,
  val FirstName: String?,
  val LastName: String?,
  val thumbnail: String?,
)
