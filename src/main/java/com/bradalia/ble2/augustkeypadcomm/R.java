package com.bradalia.ble2.augustkeypadcomm;

public final class R {
    private R() {
        // no instances of this class
    }
}
