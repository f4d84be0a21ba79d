/*
 * Turns Credential properties into vars so holders can edit them in place. createdAt, updatedAt,
 * loadedDate and unverified stay read-only.
 */
package com.tallevo.model.credentials

import com.tallevo.model.supporting.credentials.schedule.AccessSchedule

interface MutableCredential : Credential {
    override var slot: Int
    override var id: String
    override var type: Credential.Type?
    override var lockId: String
    override var userId: String
    override var firstName: String
    override var lastName: String
    override var pin: String?
    override var state: Credential.State?
    override var accessSchedule: AccessSchedule
    override var hasRFID2FACode: Boolean
}
