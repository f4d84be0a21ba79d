/*
 * IOException subtype whose one subclass signals an expired token.
 */
package com.tallevo.util

import java.io.IOException

/**
 * TokenExpiredError
 * */
sealed class TokenExpiredError: IOException() {
  class TokenExpiredException: TokenExpiredError()
}
