/*
 * Popup content: a non-null state, LOW or NONE, with an optional title and message.
 */
package com.tallevo.model.data.lock

class BatteryWarningPopup (
    val state: State,
    val title: String?,
    val message: String?
) {
    enum class State {
        LOW,
        NONE
    }
}
