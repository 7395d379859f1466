package com.miviren.mod.core;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the test board and a wait for the store's background thread. */
public final class TestSupport {
    public static final String ALICE = "1bce6c4e-8b58-4537-aad0-e2e0b4973304";

    private TestSupport() {
    }

    /** src/test/resources/snapshot.json: modes crystal and sword; Alice and Bob */
    public static Path board() throws URISyntaxException {
        return Path.of(TestSupport.class.getResource("/snapshot.json").toURI());
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
