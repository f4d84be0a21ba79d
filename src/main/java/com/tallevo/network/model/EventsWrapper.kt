package com.tallevo.network.model

import android.net.Uri

class EventsWrapper(
  var endStr:String? = null,
  var events: List<Event>? = emptyList()
) {

  /**
   * Reads the end query parameter from endStr. A null, empty or missing end returns null, as does
   * a blank one.
   */
  fun getEndParameter(): String? {
    val startStr = endStr ?: return null
    if (startStr.isEmpty()) return null

    val startUri = Uri.parse(startStr)
    val params = startUri.getQueryParameter(QUERY_PARAMETER_END)

    return if (params.isNullOrBlank()) null else params
  }

  private companion object {
    private const val QUERY_PARAMETER_END = "end"
  }
}
