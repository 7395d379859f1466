package com.miviren.mod.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

/**
 * The mod's settings: a JSON file in the game's config folder, read on start and saved on every
 * {@link #update}. Fields missing from the file keep their defaults.
 */
public final class BvpConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String apiBase = "https://api.miviren.com";
    /** minutes between automatic fetches (the store never goes below two) */
    public int refreshMinutes = 10;
    public DisplayMode displayMode = DisplayMode.HIGHEST;
    public String selectedMode = "crystal";
    /** whether selecting a mode from highest brings back selectedElseHighest (see {@link ModeCycle}) */
    public boolean cycleKeepsFallback;
    public Position position = Position.LEFT;
    public boolean icons = true;
    public boolean showPeak = true;
    public boolean showRegion;
    public boolean showRetired = true;
    /** the tag on nametags */
    public boolean nametags = true;
    /** the tag in the tab list */
    public boolean tabList = true;
    /** look players up by name when their uuid is not trusted (see {@link Lookup}) */
    public boolean offlineNameMatch;

    private transient Path file;
    private transient Runnable onChange;

    /** Reads {@code file}, or gives the defaults when it is missing or unreadable; {@link #update} saves there. */
    public static BvpConfig load(Path file) {
        BvpConfig config = null;
        try {
            if (Files.isRegularFile(file)) {
                config = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), BvpConfig.class);
            }
        } catch (IOException | RuntimeException broken) {
            BvpLog.warn("MiviRen: could not read " + file + ", using the defaults", broken);
        }
        if (config == null) {
            config = new BvpConfig();
        }
        // An unknown spelling reads as null.
        if (config.displayMode == null) {
            config.displayMode = DisplayMode.HIGHEST;
        }
        if (config.position == null) {
            config.position = Position.LEFT;
        }
        config.file = file;
        return config;
    }

    /** Runs after every {@link #update}; the store re-plans its fetching there. */
    public void onChange(Runnable listener) {
        this.onChange = listener;
    }

    public boolean shows(TagContext ctx) {
        return ctx == TagContext.TAB ? tabList : nametags;
    }

    public boolean effectiveOfflineNameMatch() {
        return offlineNameMatch;
    }

    /** Applies a change, saves the file and tells the listener. */
    public void update(Consumer<BvpConfig> change) {
        change.accept(this);
        if (file != null) {
            try {
                writeAtomically(file, GSON.toJson(this));
            } catch (IOException | RuntimeException broken) {
                BvpLog.warn("MiviRen: could not save " + file, broken);
            }
        }
        if (onChange != null) {
            onChange.run();
        }
    }

    /** Writes {@code content} to a temp file beside {@code target}, then moves it over in one step. */
    public static void writeAtomically(Path target, String content) throws IOException {
        Path dir = target.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        Path temp = Files.createTempFile(dir, target.getFileName().toString(), ".tmp");
        try {
            Files.writeString(temp, content, StandardCharsets.UTF_8);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
