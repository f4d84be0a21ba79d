package com.tallevo.model.data.capabilities

/**
 * Links to walk through the steps of installation
 *
 * @property host Instructions to install the device
 * @property module Instructions to install the module
 * @property magnet Instructions to install the magnet
 */
data class InstallInstructions(
        val host: String?,
        val module: String?,
        val magnet: String?)
