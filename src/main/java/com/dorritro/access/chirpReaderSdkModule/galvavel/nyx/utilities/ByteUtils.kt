/*
 * Converts between bytes and hex text. Each byte becomes two uppercase digits, high nibble first,
 * so -1 becomes "FF". Parsing reads digit pairs of either case, so "3f" becomes (3 shl 4) + 15 =
 * 63.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities

private val hexArray = "0123456789ABCDEF".toCharArray()

fun ByteArray.toHexString(): String {
    val hexChars = CharArray(this.size * 2)
    for (j in this.indices) {
        // Masking turns a negative byte into 0..255 before the nibble is split, so the hexArray
        // index is always 0..15.
        val v = this[j].toInt() and 0xFF
        hexChars[j * 2] = hexArray[v ushr 4]
        hexChars[j * 2 + 1] = hexArray[v and 0x0F]
    }
    return String(hexChars)
}

fun String.toHexByteArray(): ByteArray {
    val len = this.length
    val data = ByteArray(len / 2)
    var i = 0
    while (i < len) {
        data[i / 2] = ((Character.digit(this[i], 16) shl 4)
                + Character.digit(this[i + 1], 16)).toByte()
        i += 2
    }
    return data
}
