/*
 * Open response type whose packet string field is initialized empty.
 */
package com.tallevo.network.model

open class BeginSecureConnectionResponse {
  val packet: String = ""
}
