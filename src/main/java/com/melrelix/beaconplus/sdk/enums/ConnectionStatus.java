package com.melrelix.beaconplus.sdk.enums;

/**
 * The steps of a connection, passed to ConnectionStatueListener in the order they happen.
 */
public enum ConnectionStatus {
    CONNECTING,
    CONNECTED,
    CONNECTFAILED,
    READINGINFO,
    DEVICEVALIDATING,
    PASSWORDVALIDATING,
    SYNCHRONIZINGTIME,
    READINGCONNECTABLE,
    DISCONNECTED,
    READINGFEATURE,
    READINGFRAMES,
    READINGTRIGGERS,
    READINGSENSORS,
    COMPLETED
}
