/*
 * Carries one required isOn flag as an immutable, value-compared holder.
 */
package com.galvavel.leafble

data class BtAdapterEvent(val isOn: Boolean)
