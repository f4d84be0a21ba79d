/*
 * Maps chipset strings from JSON onto enum constants, using each SerializedName value as the
 * matching text.
 */
package com.tallevo.model.data.capabilities

import com.google.gson.annotations.SerializedName

/**
 * Response value of Chipset used
 */
enum class ChipsetResponse {
    @SerializedName("arm") ARM,
    @SerializedName("ti") TI,
    @SerializedName("bcm") BCM,
    @SerializedName("st") ST,
    @SerializedName("dlg") DLG,
    @SerializedName("sd") SD,
    @SerializedName("yale") YALE,
    @SerializedName("pkg") PKG,
    /**
     * UNKNOWN has no SerializedName, so Gson reads and writes it as UNKNOWN.
     */
    UNKNOWN
}
