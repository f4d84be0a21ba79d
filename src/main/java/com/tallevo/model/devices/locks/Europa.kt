/*
 * Declares Europa as a Lock subclass that adds no properties or behavior.
 */
package com.tallevo.model.devices.locks

import com.tallevo.model.Lock

class Europa(
) : Lock()
