/*
 * Groups three Gson enums for a lock's volume, operating mode and language settings, each turning
 * a lowercase JSON string into a constant. The outer class has no fields or methods and only
 * serves to hold them.
 */
package com.tallevo.model.data.capabilities

import com.google.gson.annotations.SerializedName

class UnitySettingsResponse {

    enum class UnityVolume {
        @SerializedName("high")
        HIGH,

        @SerializedName("low")
        LOW,

        @SerializedName("silent")
        SILENT;
    }

    enum class UnityOperatingMode {
        @SerializedName("normal")
        NORMAL,

        @SerializedName("vacation")
        VACATION,

        @SerializedName("privacy")
        PRIVACY;
    }

    enum class UnityLanguage {
        @SerializedName("english")
        ENGLISH,

        @SerializedName("spanish")
        SPANISH,

        @SerializedName("french")
        FRENCH;
    }
}
