/*
 * Defines the credential model that every implementation shares: a mostly read-only property
 * interface, a State enum, and a sealed Type hierarchy. State values are read from lowercase or
 * uppercase JSON names and written in lowercase. A state command and its phase (intent or commit)
 * map to either an in-progress state or a settled state. Type strings come in through fromString,
 * from JSON or elsewhere, and become singleton objects, or Other for unknown strings. They go back
 * out as typeStr through the Retrofit converter and the Gson adapter, so unknown strings survive a
 * round trip unchanged.
 */
package com.tallevo.model.credentials

import com.tallevo.Log
import com.tallevo.model.supporting.credentials.StateCommand
import com.tallevo.model.supporting.credentials.StateCommandAction
import com.tallevo.model.supporting.credentials.schedule.AccessSchedule
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.SerializedName
import kotlin.annotation.AnnotationRetention
import org.joda.time.DateTime
import retrofit2.Converter

interface Credential {
    val slot: Int
    val id: String
    val type: Type?
    val lockId: String
    val userId: String
    val firstName: String
    val lastName: String
    /**
     * The only var in this interface, so every implementation must let the pin be reassigned even
     * when its other properties are fixed.
     */
    var pin: String?
    val state: State?
    val accessSchedule: AccessSchedule
    val createdAt: DateTime?
    val updatedAt: DateTime?
    val loadedDate: DateTime?
    val unverified: Boolean
    val hasRFID2FACode: Boolean

    enum class State {
        /**
         * Gson writes the lowercase value and also accepts the uppercase alternate when reading,
         * so both "loaded" and "LOADED" parse to LOADED.
         */
        @SerializedName(value = "created", alternate = ["CREATED"]) CREATED,
        @SerializedName(value = "loaded", alternate = ["LOADED"]) LOADED,
        @SerializedName(value = "deleting", alternate = ["DELETING"]) DELETING,
        @SerializedName(value = "disabling", alternate = ["DISABLING"]) DISABLING,
        @SerializedName(value = "disabled", alternate = ["DISABLED"]) DISABLED,
        @SerializedName(value = "updating", alternate = ["UPDATING"]) UPDATING,
        @SerializedName(value = "enabling", alternate = ["ENABLING"]) ENABLING;

        companion object {

            /**
             * INTENT yields the transitional state shown while a command runs, and COMMIT yields
             * the state it settles into. Null means no state applies. For example, DISABLE gives
             * DISABLING on INTENT and DISABLED on COMMIT, while DELETE gives DELETING and then
             * null.
             */
            fun fromStateCommand(command: StateCommand, intention: StateCommandAction): State? {
                return when (intention) {

                    StateCommandAction.INTENT -> when (command) {
                        StateCommand.LOAD -> CREATED
                        StateCommand.ENABLE -> ENABLING
                        StateCommand.DISABLE -> DISABLING
                        StateCommand.UPDATE -> UPDATING
                        StateCommand.DELETE -> DELETING
                        StateCommand.LOAD_EXISTING -> LOADED
                        StateCommand.NO_OP -> null
                    }

                    StateCommandAction.COMMIT -> when (command) {
                        StateCommand.LOAD, StateCommand.ENABLE, StateCommand.UPDATE -> LOADED
                        StateCommand.DISABLE -> DISABLED
                        StateCommand.DELETE -> null
                        StateCommand.LOAD_EXISTING -> null
                        StateCommand.NO_OP -> null
                    }
                }
            }

            /**
             * Collapses any state to its settled form. Unlike the COMMIT branch of
             * fromStateCommand, DELETING stays DELETING here instead of becoming null.
             */
            fun asCompletedState(original: State): State {
                return when (original) {
                    CREATED, LOADED, UPDATING, ENABLING -> LOADED
                    DISABLING, DISABLED -> DISABLED
                    DELETING -> DELETING
                }
            }

        }
    }

    /**
     * The sealed hierarchy lets when-expressions over the known objects be exhaustive, with Other
     * catching every unrecognised string.
     */
    sealed class Type(val typeStr: String) {
        object Pin : Type("pin")
        object Rfid : Type("rf")
        object RfidHid : Type("rfid_hid")
        object AssociatedPin : Type("associated_pin")
        object Fingerprint : Type("finger")
        object Face : Type("face")
        /**
         * Other is a plain class, not a data class, so two Other instances with the same string
         * are not equal under ==.
         */
        class Other(typeStr: String) : Type(typeStr)

        /**
         * Lets Retrofit turn a Type into its raw string, for example "rfid_hid" for RfidHid.
         */
        class CredentialTypeStringConverter : Converter<Type, String> {
            override fun convert(value: Type): String {
                return value.typeStr
            }
        }

        /**
         * Deserialization goes through fromString, so an unrecognised JSON string becomes Other
         * rather than an error.
         */
        class CredentialTypeJsonSerializer : JsonSerializer<Type>, JsonDeserializer<Type> {
            override fun deserialize(json: JsonElement, typeOfT: java.lang.reflect.Type, context: JsonDeserializationContext): Type =
                    fromString(json.asString)

            override fun serialize(src: Type, typeOfSrc: java.lang.reflect.Type, context: JsonSerializationContext): JsonElement =
                    JsonPrimitive(src.typeStr)
        }

        companion object {

            private val TAG = Type::class.java.simpleName

            /**
             * SOURCE retention means this marker exists only in source and has no effect at
             * runtime.
             */
            @Retention(AnnotationRetention.SOURCE)
            annotation class CredentialTypeString

            /**
             * Matching is exact and case-sensitive: "rf" gives Rfid, but "RF" gives Other("RF").
             */
            fun fromString(@CredentialTypeString credentialTypeStr: String): Type {
                val type = when (credentialTypeStr) {
                    "pin" -> Pin
                    "rf" -> Rfid
                    "rfid_hid" -> RfidHid
                    "associated_pin" -> AssociatedPin
                    "finger" -> Fingerprint
                    "face" -> Face
                    else -> Other(credentialTypeStr)
                }

                // Logs every parse, including unknown types, at debug level.
                Log.d(TAG, "fromString: $type")
                return type
            }
        }

        /**
         * Prints the class simple name and the string, for example "Pin(pin)" or "Other(card)".
         */
        override fun toString(): String {
            return "${this::class.java.simpleName}($typeStr)"
        }
    }
}
