package com.miviren.mod.mc;

import com.miviren.mod.core.BvpConfig;
import com.miviren.mod.core.Glyphs;
import com.miviren.mod.core.SnapshotStore;
import com.miviren.mod.core.TierFormatter;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The client entrypoint: loads the config, starts the snapshot store, and hooks the commands and the
 * connection events. {@link Texts} and {@link Commands} read the running instance.
 */
public final class MivirenClient implements ClientModInitializer {
    private static volatile MivirenClient instance;

    BvpConfig config;
    SnapshotStore store;
    TierFormatter formatter;

    /** the initialized mod, or null before the game started it */
    static MivirenClient instance() {
        return instance;
    }

    @Override
    public void onInitializeClient() {
        FabricLoader loader = FabricLoader.getInstance();
        config = BvpConfig.load(loader.getConfigDir().resolve("miviren.json"));
        store = SnapshotStore.create(loader.getGameDir().resolve("miviren-cache"), config, "MiviRen/1.0.0");
        config.onChange(store::configChanged);
        formatter = new TierFormatter(new Glyphs());
        instance = this;
        store.start();

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> Commands.register(dispatcher, this));
        // Fetch only while connected to a server; stop cleanly when the game closes.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> store.setActive(true));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> store.setActive(false));
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> store.stop());
    }
}
