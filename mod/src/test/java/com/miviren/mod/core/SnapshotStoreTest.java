/*
 * Tests SnapshotStore in two ways: against a local TierApiServer through the real create path, and
 * through the constructor with a fake fetcher and a clock the test moves by hand. The fake pops
 * scripted answers, either Results or exceptions to throw, from a queue and records every ETag it
 * is sent. Calling fetchOnce directly lets each test check the returned delay as a multiple of
 * MINUTE and read the outcome right after. The last test uses a real worker thread and a clock
 * that can stall, so a manual refresh can meet an automatic fetch that has already started.
 */
package com.miviren.mod.core;

import static com.miviren.mod.core.SnapshotStore.MINUTE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miviren.mod.core.SnapshotStore.Outcome;
import com.miviren.mod.core.SnapshotStore.Refresh;
import com.miviren.stubs.TierApiServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotStoreTest {
    @TempDir
    Path dir;

    /**
     * Only the test moves this clock, so every wait and delay below is exact.
     */
    private long now = 1_000_000_000L;
    /** what the fake API answers, in order: a Result or an Exception to throw */
    private final Deque<Object> answers = new ArrayDeque<>();
    private final List<String> sentEtags = new ArrayList<>();

    private SnapshotStore store(BvpConfig config) {
        // pop throws when the queue is empty, so a fetch beyond the scripted answers fails the
        // test.
        Fetcher fake = (url, etag) -> {
            sentEtags.add(etag);
            Object answer = answers.pop();
            if (answer instanceof Exception e) {
                throw e;
            }
            return (Fetcher.Result) answer;
        };
        return new SnapshotStore(dir, config, () -> fake, () -> now);
    }

    private static Fetcher.Result answer(int status, String body, String etag, long retryAfter) {
        return new Fetcher.Result(status, body, etag, retryAfter, 0L);
    }

    @Test
    void fetchesOverHttpGets304ForItsEtagAndReloadsTheDiskCache() throws Exception {
        TierApiServer api = new TierApiServer(0, TestSupport.board());
        api.start();
        try {
            BvpConfig config = new BvpConfig();
            // The trailing slash checks that the base is trimmed before the snapshot path is
            // added.
            config.apiBase = "http://127.0.0.1:" + api.port() + "/";
            SnapshotStore store = SnapshotStore.create(dir, config, "test");
            store.setActive(true);
            store.start();
            TestSupport.await(() -> store.status().outcome() == Outcome.OK);
            assertEquals(2, store.snapshot().size());

            // The second fetch sends the ETag from the first, and the server answers 304 for it.
            assertTrue(store.refreshNow().started());
            TestSupport.await(() -> store.status().outcome() == Outcome.NOT_MODIFIED);
            store.stop();

            // A new store over the same directory that is never made active still loads the disk
            // cache, and with it the saved ETag.
            SnapshotStore restarted = SnapshotStore.create(dir, config, "test");
            restarted.start();
            TestSupport.await(() -> restarted.status().outcome() == Outcome.CACHE);
            assertEquals(2, restarted.snapshot().size());
            assertEquals(store.etag(), restarted.etag());
            restarted.stop();
        } finally {
            api.stop();
        }
    }

    @Test
    void failuresBackOffRetryAfterSetsAFloorAndManualRefreshWaits() throws Exception {
        SnapshotStore store = store(new BvpConfig());
        String board = Files.readString(TestSupport.board());
        answers.addAll(List.of(new IOException("down"), answer(200, "<html>", null, 0),
                answer(429, null, null, 300), answer(200, board, "e1", 0)));

        // The failure ladder doubles: an IOException waits one minute and an unreadable body two.
        // For the 429, the ladder's four minutes lose to the server's 300 s, which sets a floor of
        // five minutes.
        assertEquals(MINUTE, store.fetchOnce());
        assertEquals(Outcome.ERROR, store.status().outcome());
        assertEquals(2 * MINUTE, store.fetchOnce());
        assertEquals(Outcome.INVALID, store.status().outcome());
        assertEquals(5 * MINUTE, store.fetchOnce()); // the ladder says 4 min, the server 300 s
        assertEquals("429", store.status().detail());
        // The clock has not moved, so the full 300 s server wait is still reported.
        assertEquals(new Refresh(Refresh.Kind.SERVER_WAIT, 300), store.refreshNow());

        // A success resets the failure count and goes back to the default ten-minute interval.
        assertEquals(10 * MINUTE, store.fetchOnce());
        assertEquals(0, store.status().failures());
        assertTrue(store.refreshNow().started());
        now += 10_000;
        // Ten seconds after a started refresh, 20 s are left, so here manual refreshes are spaced
        // 30 s apart.
        assertEquals(new Refresh(Refresh.Kind.TOO_SOON, 20), store.refreshNow());
    }

    @Test
    void switchingHostsDropsTheSnapshotAndItsEtag() throws Exception {
        BvpConfig config = new BvpConfig();
        config.apiBase = "http://a.test";
        SnapshotStore store = store(config);
        String board = Files.readString(TestSupport.board());
        answers.addAll(List.of(answer(200, board, "e1", 0), answer(304, null, "e1", 0), answer(200, board, "e2", 0)));
        store.fetchOnce();
        store.fetchOnce();
        assertEquals(Outcome.NOT_MODIFIED, store.status().outcome());
        // The first fetch sends no ETag and the second sends the e1 it received.
        assertEquals(Arrays.asList(null, "e1"), sentEtags);

        config.apiBase = "http://b.test/";
        // Switching to another host drops the snapshot to EMPTY, and the next fetch sends no ETag.
        store.configChanged();
        assertSame(Snapshot.EMPTY, store.snapshot());
        store.fetchOnce();
        assertNull(sentEtags.get(2));
    }

    @Test
    void aRefreshLandingOnAStartedAutomaticTaskFetchesOnce() throws Exception {
        String board = Files.readString(TestSupport.board());
        AtomicLong clock = new AtomicLong(now);
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicBoolean hold = new AtomicBoolean();
        Fetcher fake = (url, etag) -> {
            worker.set(Thread.currentThread());
            return answer(200, board, "e1", 0);
        };
        // While hold is set, refreshNow's clock read (under the store's lock) waits until the due
        // automatic task has started and is blocked on that lock.
        SnapshotStore store = new SnapshotStore(dir, new BvpConfig(), () -> fake, () -> {
            // The spin ends once the worker is BLOCKED, which is the state of a thread waiting to
            // enter a monitor.
            while (hold.get() && worker.get().getState() != Thread.State.BLOCKED) {
                Thread.onSpinWait();
            }
            return clock.get();
        });
        store.setActive(true);
        store.start();
        TestSupport.await(() -> store.status().fetches() == 1);
        // Waiting for a planned next fetch means the automatic schedule is set before the clock is
        // moved.
        TestSupport.await(() -> store.status().nextFetchMillis() > 0);

        clock.addAndGet(SnapshotStore.JOIN_MAX_AGE - 1000); // reactivating plans the next fetch 1 s ahead
        store.setActive(false);
        store.setActive(true);
        hold.set(true);
        // The refresh starts while the automatic fetch is waiting on the lock; the count must rise
        // by exactly one.
        assertTrue(store.refreshNow().started());
        hold.set(false);
        TestSupport.await(() -> store.status().fetches() == 2);
        // The pause gives a duplicate fetch time to show up before the count is checked again.
        Thread.sleep(500);
        assertEquals(2, store.status().fetches());
        store.stop();
    }
}
