package com.zenlano.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

/** Test helper: the backend stand-in on its port, and waiting for answers delivered on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startBackend() {
        try {
            BackendServer.start(BackendServer.DEFAULT_PORT);
        } catch (BindException e) {
            // already served by the copy another Robolectric sandbox started
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (its clock included) until the condition holds; false after 10 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
