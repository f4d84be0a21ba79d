/*
 * Holds one page of events plus endStr, a next-page URL; getEndParameter parses it and returns its
 * "end" query value, or null when the URL or value is null, empty or blank.
 */
package com.tallevo.network.model

import android.net.Uri

class EventsWrapper(
  var endStr:String? = null,
  var events: List<Event>? = emptyList()
) {

  fun getEndParameter(): String? {
    val nextPageUrl = endStr ?: return null
    if (nextPageUrl.isEmpty()) return null

    val nextPageUri = Uri.parse(nextPageUrl)
    val endParameter = nextPageUri.getQueryParameter(QUERY_PARAMETER_END)

    return if (endParameter.isNullOrBlank()) null else endParameter
  }

  private companion object {
    private const val QUERY_PARAMETER_END = "end"
  }
}
