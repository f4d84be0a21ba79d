/*
 * Fetches the full record for one house by its id and appends it to the shared list; houses
 * without an id and failed lookups add nothing.
 */
package com.tallevo.data

import com.tallevo.Log
import com.tallevo.model.House
import com.tallevo.network.AuResult

internal suspend fun RemoteDataRepo.retrieveHouseDetails(house: House, combinedHouses: ArrayList<House>) {
    house.id?.let {
        Log.d(RemoteDataRepo.TAG, "Retrieving more information for $house from server")
        when (val houseResp = house(it)) {
            is AuResult.Success -> {
                Log.d(RemoteDataRepo.TAG, "Successfully retrieved more information for $house from server")
                // Adds the server's record, not the house passed in.
                combinedHouses.add(houseResp.value)
            }
            else -> {}
        }
    }
}
