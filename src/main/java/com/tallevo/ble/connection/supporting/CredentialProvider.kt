/*
 * Marks commands that carry a Credential and exposes it uniformly.
 */
package com.tallevo.ble.connection.supporting

import com.tallevo.model.credentials.Credential

interface CredentialProvider {
    val credential: Credential
}
