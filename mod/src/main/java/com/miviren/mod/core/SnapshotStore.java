/*
 * Holds the current Snapshot in a volatile field, so lookups never wait, and keeps it current from
 * one daemon worker thread. start() queues a disk-cache load and then planAutomatic, which fills a
 * single pending slot. When that task runs, it calls fetchOnce, records either a hold time or a
 * jittered interval, and then runs one coalesced follow-up or plans again. refreshNow, setActive
 * and configChanged all go through the same schedule and planAutomatic pair, so nothing is fetched
 * until start() has run. Scheduler fields are guarded by lock, and status fields are volatile so
 * status() can read them from any thread.
 */
package com.miviren.mod.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Keeps the freshest {@link Snapshot} there is and refreshes it on a background thread. Lookups only ever
 * read a field.
 *
 * <p>Fetches are conditional: the last {@code ETag} goes along with the request for the same URL, and a
 * {@code 304} keeps the current snapshot. Successful answers are written to a disk cache, which is loaded
 * again on start.
 *
 * <p>Automatic fetches run once per configured interval (at least two minutes), lengthened to the
 * server's {@code min_interval_seconds} hint when that is longer, with a small random spread. Failures
 * back off exponentially (1, 2, 4 ... minutes, up to 30), and a {@code Retry-After} answer puts a floor
 * under that wait. Automatic fetching only runs while the store is active or the fetcher is free; manual
 * refreshes are coalesced with a running fetch and limited by a short anti-spam gap.
 */
public final class SnapshotStore {

    /**
     * Every delay and timestamp in the store is in milliseconds, on the scale of the injected
     * clock.
     */
    public static final long MINUTE = 60_000L;
    /** exponential backoff never waits longer than this between attempts, whatever the failure count */
    public static final long MAX_BACKOFF = 30 * MINUTE;
    /** upper bound on the wait before the next automatic fetch right after becoming active */
    public static final long JOIN_MAX_AGE = 5 * MINUTE;
    /** anti-spam gap between manual fetches */
    public static final long MANUAL_GAP = 30_000L;
    /** upper bound on an honoured {@code Retry-After} */
    private static final long MAX_RETRY_AFTER = 60 * MINUTE;
    /** upper bound on a server-stated min interval (a misbehaving server field must not stall us for days) */
    private static final long MAX_SERVER_INTERVAL = 6 * 60 * MINUTE;

    /**
     * Result of the latest attempt: NONE before any attempt and after a host switch, CACHE after a
     * disk load; key() gives the lowercase text form.
     */
    public enum Outcome {
        NONE("none"), OK("ok"), NOT_MODIFIED("not_modified"), CACHE("cache"), HTTP("http"), INVALID("invalid"), ERROR("error");

        private final String key;

        Outcome(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    /**
     * The answer to a manual refresh request: the fetch is on its way, a manual fetch ran too recently to
     * send another, or the server's {@code Retry-After} cooldown is still running. The two waits carry the
     * number of whole seconds still to wait.
     */
    public record Refresh(Kind kind, long waitSeconds) {
        public enum Kind {
            /** queued — the fetch happens on the store thread, moments later */
            STARTED,
            /** our own manual-fetch anti-spam gap is still running */
            TOO_SOON,
            /** the server's own cooldown is still running */
            SERVER_WAIT
        }

        /**
         * True only for STARTED; both wait kinds mean nothing was scheduled.
         */
        public boolean started() {
            return kind == Kind.STARTED;
        }
    }

    /** the store's state for status readbacks, readable without blocking the fetch thread */
    public record Status(int players, long dataVersion, Outcome outcome, String detail,
                         long lastFetchMillis, long lastCheckMillis, long lastSuccessMillis, long nextFetchMillis,
                         int failures, String apiBase, String file, boolean active, int fetches) {

        /** the last fetch state as one human line */
        public String lastResult() {
            // Status readbacks through these two methods are always rendered with the English
            // translator.
            return Reports.result(this, Translator.ENGLISH);
        }

        /** where the data comes from: the live API or a local snapshot file */
        public String source() {
            return Reports.source(this, Translator.ENGLISH);
        }
    }

    /**
     * Always replaced as a whole, never changed in place, so a reader sees either the old or the
     * new snapshot.
     */
    private volatile Snapshot snapshot = Snapshot.EMPTY;
    /**
     * Bumped on every published change (disk load, fetch, host-switch clear); 0 means nothing has
     * loaded yet, which fetchOnce uses to detect the first load.
     */
    private final AtomicInteger version = new AtomicInteger();
    /**
     * Counts every attempt, failed and interrupted ones included, because it is bumped in a
     * finally block.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    /** last server ETag, keyed to the URL it describes — never sent across an API change */
    private volatile String etag;
    /**
     * Null after a host switch or a cache without sidecar URL, which stops the ETag from being
     * sent.
     */
    private volatile String etagUrl;

    private volatile Outcome outcome = Outcome.NONE;
    private volatile String detail = "";
    /**
     * Time the latest attempt started, whatever its outcome.
     */
    private volatile long lastFetchMillis;
    /**
     * Time of the latest 200 or 304, or the time restored from the cache; pacing counts from here,
     * and 0 makes the next automatic fetch due at once.
     */
    private volatile long lastCheckMillis;
    private volatile long lastSuccessMillis;
    /**
     * 0 whenever nothing is scheduled, including while a fetch runs.
     */
    private volatile long nextFetchMillis;
    /**
     * Consecutive failed attempts; reset only by succeeded().
     */
    private volatile int failures;
    /** error log throttling: warn on the first failure of a streak, log recovery once */
    private volatile String loggedState = "";
    /**
     * Written only under lock, but volatile so setActive and active() can read it without the
     * lock.
     */
    private volatile boolean active;

    // ---- scheduler state, guarded by {@link #lock} ----
    private final Object lock = new Object();
    /**
     * Null before start() and after stop(); schedule drops requests while it is null.
     */
    private ScheduledExecutorService executor;
    /**
     * The single scheduled task; every new schedule cancels the previous one.
     */
    private ScheduledFuture<?> pending;
    /**
     * Marks the pending task as manual, so planAutomatic leaves it alone and task() runs it even
     * while inactive.
     */
    private boolean pendingManual;
    /**
     * Bumped by every schedule; a task whose number is no longer current was replaced after it
     * started and leaves the slot to its successor.
     */
    private long pendingTicket;
    /**
     * Set for the length of a fetch; requests arriving meanwhile only set rerun.
     */
    private boolean running;
    private boolean rerun;
    /**
     * Set once the startup cache load is done, so the first plan can already use the restored ETag
     * and check time.
     */
    private boolean ready;
    /** earliest next attempt while a failure streak runs */
    private long holdUntil;
    /** wall-clock moment the server's {@code Retry-After} cooldown ends (0 = no cooldown active) */
    private long retryAfterUntil;
    /**
     * Only updated for fetchers that are not free; 0 means no manual fetch yet.
     */
    private long lastManualMillis;
    /** minimum interval the server itself advised in its last 200 or 304 answer */
    private long serverIntervalMillis;
    /** jittered copy of the current interval — used for timestamp-derived pacing */
    private long nextIntervalMillis;
    /**
     * Baselines that configChanged compares the live config against.
     */
    private String lastBase;
    private int lastRefreshMinutes;

    /**
     * Read live on each fetch and plan, so changes to it take effect even before configChanged is
     * called.
     */
    private final BvpConfig config;
    /**
     * Called again on every free() check and every fetch, so the fetcher in use can change between
     * calls.
     */
    private final Supplier<Fetcher> fetchers;
    private final LongSupplier clock;
    /**
     * Expected to give values in [0, 1]; jittered clamps anything outside.
     */
    private final DoubleSupplier jitter;
    private final Path cacheDir;

    /**
     * Starts no thread; start() must be called before anything is fetched.
     */
    public SnapshotStore(Path cacheDir, BvpConfig config, Supplier<Fetcher> fetchers, LongSupplier clock, DoubleSupplier jitter) {
        this.cacheDir = cacheDir;
        this.config = config;
        this.fetchers = fetchers;
        this.clock = clock;
        this.jitter = jitter;
        this.lastBase = Bvp.trimBase(config.apiBase);
        this.lastRefreshMinutes = config.refreshMinutes;
    }

    public SnapshotStore(Path cacheDir, BvpConfig config, Supplier<Fetcher> fetchers, LongSupplier clock) {
        // A constant 0.5 gives a spread of exactly 1.0, so intervals are never jittered.
        this(cacheDir, config, fetchers, clock, () -> 0.5);
    }

    /**
     * The production store: a real {@link HttpFetcher} hitting the configured API, unless the
     * {@code -Dmiviren.snapshotFile} test override points at a local file (see {@link FileFetcher}).
     */
    public static SnapshotStore create(Path cacheDir, BvpConfig config, String userAgent) {
        // One HttpFetcher is shared; the supplier re-reads the system property on each call, so
        // setting it later switches to a FileFetcher.
        HttpFetcher http = new HttpFetcher(userAgent);
        return new SnapshotStore(cacheDir, config,
                () -> {
                    Path override = testFile();
                    return override != null ? new FileFetcher(override) : http;
                },
                System::currentTimeMillis,
                () -> ThreadLocalRandom.current().nextDouble());
    }

    /** the {@code -Dmiviren.snapshotFile} test override, or null when snapshots come from the API */
    public static Path testFile() {
        String value = System.getProperty("miviren.snapshotFile");
        // A missing or blank property means no override; the path is trimmed first.
        return value == null || value.isBlank() ? null : Path.of(value.trim());
    }

    public Snapshot snapshot() {
        return snapshot;
    }

    /**
     * Callers can compare this number against a stored one to notice a new snapshot without
     * comparing contents.
     */
    public int version() {
        return version.get();
    }

    public BvpConfig config() {
        return config;
    }

    public boolean active() {
        return active;
    }

    /** spins up the worker thread and kicks off the initial disk-cache load plus first automatic fetch */
    public void start() {
        synchronized (lock) {
            // A second start() is a no-op while an executor exists.
            if (executor != null) {
                return;
            }
            // One thread means fetches never overlap; a daemon thread does not keep the JVM alive.
            executor = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "miviren-fetch");
                thread.setDaemon(true);
                return thread;
            });
            // The cache is read on the worker, not on the caller's thread.
            executor.execute(() -> {
                try {
                    // With the file override set, the disk cache is neither loaded here nor
                    // written by fetchOnce.
                    if (testFile() == null) {
                        loadDiskCache();
                    }
                } catch (Throwable broken) {
                    BvpLog.warn("MiviRen: could not load the snapshot cache", broken);
                }
                synchronized (lock) {
                    ready = true;
                    // The first plan counts as a new source, so a restored check time makes a
                    // fetcher that is not free wait at most JOIN_MAX_AGE.
                    planAutomatic(true);
                }
            });
        }
    }

    /** cancels scheduled work and waits briefly for any in-flight fetch to wind down */
    public void stop() {
        ScheduledExecutorService exec;
        // Only the state is cleared under the lock; shutdown and the wait happen outside it, so
        // the worker can still enter its own synchronized blocks.
        synchronized (lock) {
            exec = executor;
            executor = null;
            pending = null;
            pendingManual = false;
            nextFetchMillis = 0L;
        }
        if (exec != null) {
            // shutdownNow interrupts a running fetch; fetchOnce answers an InterruptedException by
            // returning MINUTE without counting a failure.
            exec.shutdownNow();
            try {
                exec.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Switches automatic fetching on or off and re-plans the next fetch. While inactive, automatic fetches
     * only run when the fetcher is free; manual refreshes are always allowed.
     */
    public void setActive(boolean on) {
        // Unlocked fast path; the check is repeated under the lock because active can change in
        // between.
        if (on == active) {
            return;
        }
        synchronized (lock) {
            if (on == active) {
                return;
            }
            active = on;
            // Passing true caps the wait on reactivation; on deactivation with a fetcher that is
            // not free, planAutomatic cancels the pending task instead.
            planAutomatic(true);
        }
    }

    /**
     * Schedules a fetch on the store thread (coalesced — a request landing on top of a running fetch
     * becomes a single follow-up run) and reports when that is not possible: anti-spam gap or server
     * cooldown still running. Never blocks the caller.
     */
    public Refresh refreshNow() {
        synchronized (lock) {
            long now = clock.getAsLong();
            // Free fetchers skip both waits and never move lastManualMillis.
            boolean free = free();
            // the server's cooldown is reported before our own spam gap
            if (!free) {
                // Example: retryAfterUntil 12,400 ms ahead gives SERVER_WAIT with 13 seconds.
                if (retryAfterUntil > now) {
                    return new Refresh(Refresh.Kind.SERVER_WAIT, ceilSeconds(retryAfterUntil - now));
                }
                // Example: a manual fetch 10 s ago leaves 20,000 ms of the gap, reported as
                // TOO_SOON with 20 seconds.
                if (lastManualMillis > 0 && now - lastManualMillis < MANUAL_GAP) {
                    return new Refresh(Refresh.Kind.TOO_SOON, ceilSeconds(lastManualMillis + MANUAL_GAP - now));
                }
                lastManualMillis = now;
            }
            if (running) {
                rerun = true; // folded into ONE follow-up run, however many clicks arrive during it
            } else {
                // Marked manual, so this task replaces any pending automatic one and planAutomatic
                // will not push it back.
                schedule(0L, true);
            }
            return new Refresh(Refresh.Kind.STARTED, 0L);
        }
    }

    /**
     * Called when the mod config changed values: a new API host empties the slate immediately, and a new
     * interval re-plans the next fetch against the cycle that was already running.
     */
    public void configChanged() {
        synchronized (lock) {
            // The base is trimmed with the same helper as the constructor, so formatting-only
            // differences do not count as a switch.
            String base = Bvp.trimBase(config.apiBase);
            boolean baseChanged = !base.equals(lastBase);
            boolean intervalChanged = config.refreshMinutes != lastRefreshMinutes;
            lastBase = base;
            lastRefreshMinutes = config.refreshMinutes;

            if (baseChanged) {
                // a previous host's data and cooldowns must not outlive the switch
                if (snapshot != Snapshot.EMPTY) {
                    snapshot = Snapshot.EMPTY;
                    // The version bump lets lookups see the emptied snapshot.
                    version.incrementAndGet();
                }
                // Every per-host value is reset, so the next attempt sends no ETag and has no
                // floor, ladder or server interval.
                etag = null;
                etagUrl = null;
                lastCheckMillis = 0L;
                holdUntil = 0L;
                retryAfterUntil = 0L;
                serverIntervalMillis = 0L;
                failures = 0;
                outcome = Outcome.NONE;
                detail = "";
                if (running) {
                    rerun = true; // the old answer is worthless; fetch again after the running fetch
                    // No replanning now: planAutomatic would return while running anyway, and the
                    // finished task schedules the rerun.
                    return;
                }
            }
            // Only when something has been checked; otherwise the next fetch is due at once
            // anyway.
            if (intervalChanged && lastCheckMillis > 0L) {
                // the new interval applies to the cycle the old one started
                nextIntervalMillis = jittered(intervalMillis());
            }
            if (baseChanged || intervalChanged) {
                // After a base change lastCheckMillis is 0, so the plan makes the fetch due right
                // away.
                planAutomatic(baseChanged);
            }
        }
    }

    /**
     * Re-plans the automatic schedule from the last check timestamp, not from {@code now}.
     *
     * @param newSource true — the wait for a paid fetch is capped at {@link #JOIN_MAX_AGE} (or the server's
     *                  interval, when longer)
     */
    private void planAutomatic(boolean newSource) {
        // Each of these cases gets a plan later: ready runs planAutomatic on startup, and a
        // finished fetch does the same.
        if (!ready || executor == null || running || pendingManual) {
            return; // the finished fetch replans for us, and a manual task is queued already
        }
        boolean free = free();
        if (!free && !active) {
            cancelPending(); // inactive: no paid automatic fetches
            return;
        }
        long now = clock.getAsLong();
        long due;
        if (failures > 0) {
            // The failure ladder outranks every other rule until a success resets failures.
            due = holdUntil; // a failure streak has its own ladder, whatever happened since
        } else if (lastCheckMillis <= 0L) {
            due = now; // nothing checked yet: due right away
        } else {
            // The jittered interval from the last success is used when present; otherwise the
            // plain interval.
            long interval = nextIntervalMillis > 0L ? nextIntervalMillis : intervalMillis();
            // Example: interval 10 min, server interval 0, new source and a fetcher that is not
            // free gives min(10, max(5, 0)) = 5 min after the last check; a server interval of 8
            // min gives 8.
            due = lastCheckMillis + (newSource && !free ? Math.min(interval, Math.max(JOIN_MAX_AGE, serverIntervalMillis)) : interval);
        }
        // A due time already past becomes a delay of 0, so the fetch starts at once.
        schedule(Math.max(0L, due - now), false);
    }

    /** single-slot scheduling: a new schedule replaces the pending one */
    private void schedule(long delayMillis, boolean manual) {
        // After stop() requests are dropped without a trace.
        if (executor == null || executor.isShutdown()) {
            return;
        }
        if (pending != null) {
            // cancel(false) does not stop a task already started; its stale ticket makes it
            // return without touching the slot.
            pending.cancel(false);
        }
        long delay = Math.max(0L, delayMillis);
        // Kept for status readbacks only; scheduling does not read it.
        nextFetchMillis = clock.getAsLong() + delay;
        pendingManual = manual;
        long ticket = ++pendingTicket;
        pending = executor.schedule(() -> task(ticket), delay, TimeUnit.MILLISECONDS);
    }

    private void cancelPending() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
        pendingManual = false;
        // Cleared so status readbacks show no planned fetch.
        nextFetchMillis = 0L;
    }

    /** runs on the worker thread: one fetch, then replan (or rerun, or idle) */
    private void task(long ticket) {
        boolean manual;
        synchronized (lock) {
            // A task replaced while it waited for the lock is not the pending one any more.
            if (ticket != pendingTicket) {
                return;
            }
            // The slot is read and emptied first, so a schedule made during the fetch is a new,
            // separate task.
            manual = pendingManual;
            pending = null;
            pendingManual = false;
            nextFetchMillis = 0L;
            // Only an automatic task for a fetcher that is not free idles out here.
            if (!manual && !active && !free()) {
                return; // deactivated while the timer was ticking: idle out, reactivation replans the wait
            }
            // Set under the lock, so refreshNow and configChanged see it and fold into rerun.
            running = true;
        }
        long retryDelay;
        try {
            // The fetch runs outside the lock, so callers of refreshNow and status never wait on
            // the network.
            retryDelay = fetchOnce();
        } catch (Throwable broken) {
            // failures are recorded inside fetchOnce — keep the schedule alive regardless
            retryDelay = MINUTE;
        }
        synchronized (lock) {
            running = false;
            long now = clock.getAsLong();
            // On failure the returned delay becomes the earliest next attempt; on success it is
            // jittered into the next interval.
            if (failures > 0) {
                holdUntil = now + retryDelay;
            } else {
                holdUntil = 0L;
                // Example: a 600,000 ms interval with jitter 0.25 gives spread 0.95 and 570,000
                // ms.
                nextIntervalMillis = jittered(retryDelay);
            }
            if (rerun) {
                rerun = false;
                // The follow-up goes straight to schedule, so it does not pass the anti-spam gap
                // again.
                schedule(0L, true);
            } else {
                planAutomatic(false);
            }
        }
    }

    private long intervalMillis() {
        // Example: refreshMinutes 1, 0 or negative all become 2 min; 10 stays 10 min.
        long configured = Math.max(2, config.refreshMinutes) * MINUTE;
        // a longer server-advised interval wins over the configured one
        return Math.max(configured, serverIntervalMillis);
    }

    /** ±10 % spread so that many clients do not fetch in lockstep */
    private long jittered(long interval) {
        // Example: jitter 1.0 turns 600,000 ms into 660,000 ms; 0.0 turns it into 540,000 ms.
        double spread = 0.9 + 0.2 * Math.max(0.0, Math.min(1.0, jitter.getAsDouble()));
        return Math.round(interval * spread);
    }

    private boolean free() {
        // A supplier or fetcher that throws or gives null counts as not free, which means manual
        // limits apply and inactive stores skip automatic fetches.
        try {
            Fetcher fetcher = fetchers.get();
            return fetcher != null && fetcher.free();
        } catch (Throwable broken) {
            return false;
        }
    }

    private static long ceilSeconds(long millis) {
        // Rounds up with a floor of 1: 1 ms gives 1 s, 12,400 ms gives 13 s, and 0 still gives 1
        // s.
        return Math.max(1L, (millis + 999L) / 1000L);
    }

    /**
     * One fetch cycle: ask for changes, interpret the answer, update state, and return the delay until the
     * next automatic attempt (success → the interval; failure → the exponential ladder).
     */
    long fetchOnce() {
        // Package-private and runs on the worker thread; the URL is rebuilt from the live config
        // each time.
        String url = Bvp.snapshotUrl(config.apiBase);
        long now = clock.getAsLong();
        lastFetchMillis = now;
        // Stays false when the supplier throws, so that failure is treated like one from a fetcher
        // that is not free.
        boolean free = false;
        Fetcher.Result result;
        try {
            Fetcher fetcher = fetchers.get();
            free = fetcher.free();
            // The ETag is sent only with a snapshot in hand and for the URL it came from, because
            // a 304 without data or for another host would leave nothing valid.
            String sendingEtag = snapshot != Snapshot.EMPTY && url.equals(etagUrl) ? etag : null;
            result = fetcher.fetch(url, sendingEtag);
            if (result == null) {
                // A null result is recorded as an ERROR failure, like any other exception.
                throw new IOException("no response");
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored, and failures stays unchanged, so this attempt does
            // not move the ladder.
            return MINUTE;
        } catch (Throwable broken) {
            return failed(Outcome.ERROR, describe(broken), 0L, broken);
        } finally {
            fetches.incrementAndGet();
        }

        if (result.status() == 200 || result.status() == 304) {
            // the server's minimum interval (capped); a good answer also ends any Retry-After cooldown
            long advised = Math.min(MAX_SERVER_INTERVAL / 1000, Math.max(0L, result.minIntervalSeconds())) * 1000L;
            // Locked because these two are scheduler fields read by planAutomatic and refreshNow.
            synchronized (lock) {
                serverIntervalMillis = advised;
                retryAfterUntil = 0L;
            }
        }

        if (result.status() == 304) {
            // unchanged since our ETag — the snapshot stays as-is and the wait starts over
            lastCheckMillis = clock.getAsLong();
            outcome = Outcome.NOT_MODIFIED;
            detail = "";
            if (!free) {
                // Rewrites the sidecar with the new check time, so a restart keeps the pacing.
                saveEtag(etag, url);
            }
            return succeeded();
        }

        if (result.status() != 200) {
            // The status code becomes the detail text, and any Retry-After goes on to set the
            // floor.
            return failed(Outcome.HTTP, Integer.toString(result.status()), result.retryAfterSeconds(), null);
        }

        Snapshot parsed = Snapshot.parse(result.body());
        if (parsed == null) {
            // a successful download that cannot be read
            return failed(Outcome.INVALID, "", result.retryAfterSeconds(), null);
        }

        lastCheckMillis = clock.getAsLong();
        // Read before the bump below, so it is true only while nothing has loaded yet.
        boolean firstLoad = version.get() == 0;
        long oldDataVersion = snapshot.dataVersion();
        snapshot = parsed; // publication order: snapshot first, then the version bump lookups react to
        version.incrementAndGet();
        // A null ETag is stored as is; the next request then sends none.
        etag = result.etag();
        etagUrl = url;
        outcome = Outcome.OK;
        detail = "";
        if (!free) {
            saveDiskCache(result.body(), result.etag(), url);
        }
        // Logs only on the first load or when the data version changes, not on each refresh.
        if (firstLoad || parsed.dataVersion() != oldDataVersion) {
            BvpLog.info("MiviRen: loaded " + parsed.size() + " ranked players (data_version " + parsed.dataVersion() + ")");
        }
        return succeeded();
    }

    private long succeeded() {
        lastSuccessMillis = clock.getAsLong();
        // Recovery is logged only after an error streak was logged; the first success just sets
        // the state to ok.
        if (failures > 0 || !"ok".equals(loggedState)) {
            if ("error".equals(loggedState)) {
                BvpLog.info("MiviRen: snapshot fetch works again (" + status().lastResult() + ")");
            }
            loggedState = "ok";
        }
        // Reset before the interval is read, so task() takes the success branch.
        failures = 0;
        // Locked because serverIntervalMillis is a scheduler field.
        synchronized (lock) {
            return intervalMillis();
        }
    }

    /**
     * Records a failed attempt and computes its retry delay. A server {@code Retry-After} sets a floor
     * under the delay, and manual refreshes report the remaining cooldown until it ends.
     */
    private long failed(Outcome kind, String text, long retryAfterSeconds, Throwable error) {
        outcome = kind;
        detail = text;
        // The streak grows by one per call and is reset only by succeeded().
        int streak = failures + 1;
        failures = streak;

        long delay = backoff(streak);

        if (retryAfterSeconds > 0L) {
            // Example: backoff 1 min and Retry-After 300 give a 5 min delay and a cooldown ending
            // 300,000 ms from now; 7,200 is capped to 3,600 s.
            long mandated = Math.min(MAX_RETRY_AFTER / 1000, retryAfterSeconds) * 1000L;
            delay = Math.max(delay, mandated);
            synchronized (lock) {
                retryAfterUntil = clock.getAsLong() + mandated;
            }
        }

        // Only the first failure of a streak is logged; later ones stay quiet until a success.
        if (!"error".equals(loggedState)) {
            loggedState = "error";
            BvpLog.warn("MiviRen: snapshot fetch failed (" + status().lastResult() + "), retrying in " + (delay / 1000L)
                    + " s; keeping " + snapshot.size() + " cached players");
        }
        return delay;
    }

    /** 1, 2, 4 … minutes between attempts with no success in between, capped at {@link #MAX_BACKOFF} */
    public static long backoff(int failuresInARow) {
        // Example: 1 gives 60,000 ms, 3 gives 240,000 ms, and 6 would be 32 min but is capped at
        // 30. The shift limit of 10 keeps large counts from overflowing, and 0 or less counts as 1
        // min.
        int shift = Math.max(0, Math.min(failuresInARow - 1, 10));
        return Math.min(MAX_BACKOFF, MINUTE << shift);
    }

    private static String describe(Throwable error) {
        String message = error.getMessage();
        String name = error.getClass().getSimpleName();
        if (message == null || message.isBlank()) {
            return name;
        }
        // Newlines are flattened, and messages over 120 characters are cut, so the detail stays on
        // one log line.
        message = message.replace('\n', ' ');
        return name + ": " + (message.length() > 120 ? message.substring(0, 120) + "..." : message);
    }

    // --- disk cache (plain directory files; written atomically, one writer) ---

    /** loads snapshot + sidecar cache when both exist; anything unreadable is skipped loudly, never fatal */
    public boolean loadDiskCache() {
        // A null cacheDir turns the disk cache off.
        if (cacheDir == null) {
            return false;
        }
        try {
            Path snapshotFile = cacheDir.resolve("snapshot.json");
            if (!Files.isRegularFile(snapshotFile)) {
                return false;
            }
            String cachedEtag = null;
            String cachedUrl = null;
            long cachedCheck = 0L;
            Path etagFile = cacheDir.resolve("etag.txt");
            if (Files.isRegularFile(etagFile)) {
                List<String> lines = Files.readAllLines(etagFile, StandardCharsets.UTF_8);
                cachedEtag = lines.isEmpty() || lines.get(0).isBlank() ? null : lines.get(0).trim();
                cachedUrl = lines.size() > 1 && !lines.get(1).isBlank() ? lines.get(1).trim() : null;
                cachedCheck = lines.size() > 2 ? parseLong(lines.get(2)) : 0L;
            }
            String url = Bvp.snapshotUrl(config.apiBase);
            // Without a sidecar URL the snapshot still loads, but etagUrl stays null and the check
            // time 0, so no ETag is sent and a fetch is due at once.
            if (cachedUrl != null && !cachedUrl.equals(url)) {
                // a different host's cache must never serve the current host
                BvpLog.info("MiviRen: ignoring the cached snapshot from " + cachedUrl + " (API is now " + Bvp.trimBase(config.apiBase) + ")");
                return false;
            }
            Snapshot parsed = Snapshot.parse(Files.readString(snapshotFile, StandardCharsets.UTF_8));
            if (parsed == null) {
                BvpLog.warn("MiviRen: ignoring an unreadable cached snapshot at " + snapshotFile);
                return false;
            }
            etag = cachedEtag;
            etagUrl = cachedUrl;
            long now = clock.getAsLong();
            // pacing continues from the saved check time; timestamps from the future are ignored
            lastCheckMillis = cachedUrl != null && cachedCheck > 0L && cachedCheck <= now ? cachedCheck : 0L;
            // The snapshot is set before the version bump, the same publication order fetchOnce
            // uses.
            snapshot = parsed;
            version.incrementAndGet();
            outcome = Outcome.CACHE;
            detail = "";
            BvpLog.info("MiviRen: loaded " + parsed.size() + " cached ranked players (data_version " + parsed.dataVersion() + ")");
            return true;
        } catch (IOException | RuntimeException broken) {
            BvpLog.warn("MiviRen: could not read the snapshot cache", broken);
            return false;
        }
    }

    /** unparsable values count as 0 */
    private static long parseLong(String value) {
        try {
            // The value is trimmed before parsing, so surrounding spaces are accepted.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException bad) {
            return 0L;
        }
    }

    private void saveDiskCache(String body, String newEtag, String url) {
        if (cacheDir == null) {
            return;
        }
        try {
            // The snapshot is written first because saveEtag writes nothing unless snapshot.json
            // exists.
            BvpConfig.writeAtomically(cacheDir.resolve("snapshot.json"), body);
            saveEtag(newEtag, url);
        } catch (IOException | RuntimeException broken) {
            BvpLog.warn("MiviRen: could not write the snapshot cache", broken);
        }
    }

    /** persists ETag + URL + last check time next to a cached snapshot for the same URL */
    private void saveEtag(String currentEtag, String url) {
        // fetchOnce sets etagUrl before calling, which meets the URL check; after a host switch
        // etagUrl is null, so nothing is written.
        if (cacheDir == null || !url.equals(etagUrl) || !Files.isRegularFile(cacheDir.resolve("snapshot.json"))) {
            return;
        }
        try {
            // A null ETag becomes an empty first line, which loadDiskCache reads back as null.
            String content = (currentEtag == null ? "" : currentEtag) + "\n" + url + "\n" + lastCheckMillis + "\n";
            BvpConfig.writeAtomically(cacheDir.resolve("etag.txt"), content);
        } catch (IOException | RuntimeException broken) {
            BvpLog.warn("MiviRen: could not write the snapshot cache", broken);
        }
    }

    // --- readbacks ---

    public Status status() {
        // Each volatile field is read separately without the lock, so a record built during a
        // fetch can mix values from before and after it.
        Path override = testFile();
        return new Status(snapshot.size(), snapshot.dataVersion(), outcome, detail,
                lastFetchMillis, lastCheckMillis, lastSuccessMillis, nextFetchMillis, failures,
                Bvp.trimBase(config.apiBase), override != null ? override.toString() : null,
                active, fetches.get());
    }

    long nextFetchMillis() {
        return nextFetchMillis;
    }

    String etag() {
        return etag;
    }
}
