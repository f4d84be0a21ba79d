package com.galvavel.leafble.utilities

/**
 * "0A1b" gives [0x0A, 0x1B]. An odd length or a character that is not a hex digit throws
 * IllegalArgumentException.
 */
fun hexStringToByteArray(hex: String): ByteArray {
    require(hex.length % 2 == 0) { "odd hex length ${hex.length}" }
    return ByteArray(hex.length / 2) { i ->
        val high = Character.digit(hex[2 * i], 16)
        val low = Character.digit(hex[2 * i + 1], 16)
        require(high >= 0 && low >= 0) { "not hex at ${2 * i}" }
        ((high shl 4) or low).toByte()
    }
}
