/*
 * Carries three Long values from the final connection step, each zero until set.
 */
package com.tallevo.network.model

open class FinalizeSecureConnectionResponse {
    var lRand1: Long = 0
    var lRand2: Long = 0
    var slot: Long = 0
}
