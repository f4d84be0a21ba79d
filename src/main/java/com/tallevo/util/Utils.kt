package com.tallevo.util

import android.util.Base64
import com.tallevo.Logger
import com.tallevo.LoggerFactory
import com.github.mangstadt.vinnie.Utils
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import java.io.UnsupportedEncodingException

/**
 * log
 * */
private val LOG: Logger = LoggerFactory.getLogger(Utils::class.java)

/**
 * get string from response
 * */
@Suppress("unused")
fun getStringFromResponse(response: Response<ResponseBody?>?): String? {
  if (response == null || !response.isSuccessful || response.body() == null) {
    throw HttpException(response!!)
  }
  return getStringFromResponse(response.body())
}

/**
 * get stream from response body
 * */
fun getStringFromResponse(body: ResponseBody?): String? {
  var s: String? = null
  try {
    if (body != null) {
      // A failure while reading the body is logged, and null is returned.
      s = body.string()
    }
  } catch (exp: Exception) {
    LOG.error("Error getting string from response: {}", body, exp)
  }
  return s
}

/**
 * decode the part of the access token between the first and the last dot
 */
fun parseAccessTokenToJson(accessToken: String): String? {
  // indexOf returns -1 when there is no dot, so start becomes 0 and null is returned.
  val start = accessToken.indexOf(".") + 1
  if (start <= 0) {
    return null
  }
  val end = accessToken.lastIndexOf(".")
  // A single dot gives end below start. For example, "a.b" gives start 2 and end 1.
  if (end < start) {
    return null
  }
  val substring = accessToken.substring(start, end)
  try {
    // The payload uses the URL-safe alphabet. For "h.p.s", only "p" is decoded.
    val decoded = Base64.decode(substring, Base64.URL_SAFE)
    return String(decoded, Charsets.UTF_8)
  } catch (e: UnsupportedEncodingException) {
    LOG.error("parse json","parse json error")
  } catch (e: IllegalArgumentException) {
    LOG.error("parse json","parse json error")
  }
  return null
}
