/*
 * Builds the /miviren client command tree on a Brigadier dispatcher. Every branch works on the
 * MivirenClient passed at registration, reading its store, config and formatter only when the
 * command runs, and replies through the source as feedback or error. Text comes from the game's
 * own translator, so lang keys resolve through the game's language data. The mode branches change
 * the config through ModeCycle and then all reply through one helper that reports the current
 * mode. The player branch takes the uuid from the current connection's tab list when it can, then
 * searches the store's snapshot.
 */
package com.miviren.mod.mc;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

import com.miviren.mod.core.Lookup;
import com.miviren.mod.core.ModeCycle;
import com.miviren.mod.core.PlayerEntry;
import com.miviren.mod.core.Reports;
import com.miviren.mod.core.Segment;
import com.miviren.mod.core.Snapshot;
import com.miviren.mod.core.SnapshotStore;
import com.miviren.mod.core.Translator;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** {@code /miviren status | refresh | mode [cycle | set <slug>] | player <name>}, answered as chat feedback. */
final class Commands {
    /** the game's own translator */
    private static final Translator GAME = I18n::get;

    private Commands() {
    }

    /**
     * Registration keeps a reference to mod; its store and config are read inside each lambda at
     * execution time, not while the tree is being built.
     */
    static void register(CommandDispatcher<FabricClientCommandSource> dispatcher, MivirenClient mod) {
        dispatcher.register(literal("miviren")
                .then(literal("status").executes(ctx -> {
                    // Status lines are computed against the wall clock at the moment the command
                    // runs.
                    for (String line : Reports.status(mod.store.status(), System.currentTimeMillis(), GAME)) {
                        ctx.getSource().sendFeedback(Component.literal(line));
                    }
                    return Command.SINGLE_SUCCESS;
                }))
                .then(literal("refresh").executes(ctx -> {
                    SnapshotStore.Refresh refresh = mod.store.refreshNow();
                    // The switch expression covers all three refresh kinds, and each key receives
                    // waitSeconds as its only argument, whatever the kind.
                    String key = switch (refresh.kind()) {
                        case STARTED -> "miviren.command.refresh.started";
                        case TOO_SOON -> "miviren.command.refresh.too_soon";
                        case SERVER_WAIT -> "miviren.command.refresh.server_wait";
                    };
                    ctx.getSource().sendFeedback(Component.literal(GAME.tr(key, refresh.waitSeconds())));
                    return Command.SINGLE_SUCCESS;
                }))
                .then(literal("mode").executes(ctx -> mode(ctx.getSource(), mod))
                        .then(literal("cycle").executes(ctx -> {
                            // The string next returns is discarded; the reply reads the mode back
                            // from the config through the shared helper.
                            ModeCycle.next(mod.config, mod.store.snapshot().modes());
                            return mode(ctx.getSource(), mod);
                        }))
                        .then(literal("set").then(argument("slug", StringArgumentType.word()).executes(ctx -> {
                            String slug = StringArgumentType.getString(ctx, "slug");
                            // An unknown slug leaves the config unchanged; returning 0 tells
                            // Brigadier the command did not succeed.
                            if (!ModeCycle.apply(mod.config, slug, mod.store.snapshot().modes())) {
                                ctx.getSource().sendError(Component.literal(GAME.tr("miviren.command.mode.unknown", slug)));
                                return 0;
                            }
                            return mode(ctx.getSource(), mod);
                        }))))
                .then(literal("player").then(argument("name", StringArgumentType.word()).executes(ctx -> {
                    String name = StringArgumentType.getString(ctx, "name");
                    // The uuid comes from the connection's tab-list entry of that name, when there is one.
                    ClientPacketListener connection = Minecraft.getInstance().getConnection();
                    // When not connected, or when no tab entry has this name, the uuid stays null
                    // and Lookup receives only the name.
                    PlayerInfo info = connection == null ? null : connection.getPlayerInfo(name);
                    UUID uuid = info == null ? null : Compat.profileId(info.getProfile());
                    Snapshot snapshot = mod.store.snapshot();
                    // Lookup also gets the config, whose offline name-match setting governs
                    // lookups by name.
                    PlayerEntry player = Lookup.find(snapshot, uuid, name, mod.config);
                    if (player == null) {
                        ctx.getSource().sendError(Component.literal(GAME.tr("miviren.command.player.not_found", name)));
                        return 0;
                    }
                    // Each report line is a list of segments and is sent as one component, so
                    // colours and icon glyphs are kept.
                    for (List<Segment> line : Reports.player(player, snapshot, mod.formatter.glyphs(), GAME)) {
                        ctx.getSource().sendFeedback(Texts.line(line));
                    }
                    return Command.SINGLE_SUCCESS;
                }))));
    }

    /**
     * Shared reply for every mode branch; it always counts as a success.
     */
    private static int mode(FabricClientCommandSource source, MivirenClient mod) {
        source.sendFeedback(Component.literal(GAME.tr("miviren.command.mode.current", ModeCycle.current(mod.config))));
        return Command.SINGLE_SUCCESS;
    }
}
