package com.bradalia.ble2.augustlockcomm;

public final class R {
    private R() {
        // no instances of this class
    }
}
