// Stand-in for Ogury's error (com.ogury.core.OguryError, not served).
package com.ogury.core;

public class OguryError extends Exception {

    public OguryError(String message) {
        super(message);
    }
}
