/*
 * String keys naming the kinds of house user access, such as owners, guests, invitations and
 * single-credential users.
 */
package com.tallevo.model.supporting.house

object HouseUserAccessTypes {
    const val TYPE_OWNERS = "owners"
    const val TYPE_GUESTS = "guests"
    const val TYPE_PIN_ONLY = "pinOnly"
    const val TYPE_FINGERPRINT_ONLY = "fingerOnly"
    const val TYPE_ASSOCIATED_PIN_TO_FINGER_ONLY = "associatedPinToFingerOnly"
    const val TYPE_INVITATIONS = "invitations"
    const val TYPE_RFID_ONLY = "rfidOnly"
}
