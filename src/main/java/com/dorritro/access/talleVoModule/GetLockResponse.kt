/*
 * Wraps a single Lock in a data class, giving it value equality and copy.
 */
package com.dorritro.access.talleVoModule

import com.tallevo.model.Lock

data class GetLockResponse (
  val lock: Lock
)
