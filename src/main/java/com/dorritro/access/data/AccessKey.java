/*
 * Plain data holder for one access key: its property, who it is for, its validity window, its
 * weekly rules and its activation state, with enums for each category.
 */
package com.dorritro.access.data;

import java.util.ArrayList;

import org.joda.time.DateTime;

public final class AccessKey {
    public String accessKeyId;
    public String propertyId;
    public Type type;
    public Frequency accessFrequency;
    public DateTime activatesAt;
    public DateTime expiresAt;
    public DateTime revokedAt;
    public ArrayList<Rule> timetable;
    /**
     * Status of the key, tracked separately from the activatesAt, expiresAt and revokedAt
     * timestamps.
     */
    public ActivationStatus activationStatus;

    public enum Type {
        GUEST,
        RESIDENT,
        STAFF,
        TESTER,
        VENDOR
    }

    public enum Frequency {
        PERMANENT,
        TEMPORARY,
        RECURRING
    }

    public enum ActivationStatus {
        ACTIVATED,
        DEACTIVATED,
        EXPIRED,
        PENDING_ACTIVATION,
        PENDING_DEACTIVATION,
        REVOKED
    }
}
