/*
 * Given with PASSWORDVALIDATING; calling getPassword lets the waiting connection continue.
 */
package com.melrelix.beaconplus.sdk.interfaces;

public interface GetPasswordListener {
    void getPassword(String password);
}
