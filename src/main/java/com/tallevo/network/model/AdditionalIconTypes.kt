/*
 * Declares one extra icon type, FACE, as a single enum constant.
 */
package com.tallevo.network.model

enum class AdditionalIconTypes {
    FACE;
}
