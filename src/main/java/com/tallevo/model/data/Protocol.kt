/*
 * Lists the two values NotificationChannelData.type can take; Gson matches them by constant name.
 */
package com.tallevo.model.data

enum class Protocol {
    PUBNUB,
    MQTT
}
