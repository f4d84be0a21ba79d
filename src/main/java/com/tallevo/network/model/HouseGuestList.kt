/*
 * Splits one map of house users into named categories. Each getter reads its key on every access
 * and returns an empty list when the key is absent.
 */
package com.tallevo.network.model

data class HouseGuestList(val mappedUserLists: Map<String, List<HouseUser>>) {
    val owners: List<HouseUser> get() = mappedUserLists["owners"].orEmpty()
    val guests: List<HouseUser> get() = mappedUserLists["guests"].orEmpty()
    val pinOnly: List<HouseUser> get() = mappedUserLists["pinOnly"].orEmpty()
    val rfidOnly: List<HouseUser> get() = mappedUserLists["rfidOnly"].orEmpty()
    /**
     * The map key here is "fingerOnly", not the property name.
     */
    val fingerprintOnly: List<HouseUser> get() = mappedUserLists["fingerOnly"].orEmpty()
    val invitations: List<HouseUser> get() = mappedUserLists["invitations"].orEmpty()
    val associatedPinToFingerOnly: List<HouseUser> get() = mappedUserLists["associatedPinToFingerOnly"].orEmpty()
}
