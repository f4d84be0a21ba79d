/*
 * Pairs a UiState with a list of nullable identifier strings.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities

import com.dorritro.access.chirpReaderSdkModule.UiState

data class UiEvent (
  val state: UiState,
  var rIdentifiers: List<String?> = emptyList()
)
