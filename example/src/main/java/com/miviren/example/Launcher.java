/*
 * Does the game's part so the mod starts here: reads fabric.mod.json, calls the client entrypoint,
 * fires the connection and stopping events, keeps a tab list of players, runs typed commands and
 * prints nametags and tab rows. Applying mixins is the game loader's work and cannot run here, so
 * for the two tags it calls what each mixin's body calls (Texts.tag with the same arguments).
 */
package com.miviren.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miviren.mod.core.TagContext;
import com.miviren.mod.mc.Compat;
import com.miviren.mod.mc.Texts;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

public final class Launcher {
    private static final String HELP =
            "join | leave | player <name> <uuid> | names | /miviren status|refresh|mode [cycle|set <slug>]|player <name>";

    public static void main(String[] args) throws Exception {
        // The client entrypoint resolves its config and cache paths through the loader when it
        // initializes, so the game directory has to be set before the entrypoint loop below runs.
        FabricLoader.getInstance().setGameDir(Path.of(args.length > 0 ? args[0] : "run"));
        JsonObject mod;
        // When the resource is absent, getResourceAsStream gives null, the reader constructor
        // throws and main ends before any mod code runs.
        try (Reader in = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(in).getAsJsonObject();
        }
        // Each class named in entrypoints.client is built through its no-argument constructor and
        // initialized in the listed order; a class that is not a ClientModInitializer fails with a
        // ClassCastException.
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                    .onInitializeClient();
        }
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        // Firing the registration event only after the entrypoints have run matters: handlers
        // registered during initialization add their commands to this dispatcher, and an earlier
        // call would leave it empty. The registry access is passed as null.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        // Command replies go to standard output, with errors prefixed so they can be told apart.
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(Component message) {
                System.out.println(message.getString());
            }

            @Override
            public void sendError(Component message) {
                System.out.println("error: " + message.getString());
            }
        };

        // These objects are shared by every console line until input ends; leave does not clear
        // the players list or the connection's entries.
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = new ClientPacketListener();
        PlayerTabOverlay tabList = new PlayerTabOverlay();
        List<AbstractClientPlayer> players = new ArrayList<>();
        // A mod json without a name field throws here, before the prompt is printed.
        System.out.println(mod.get("name").getAsString() + " started. " + HELP);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            // A blank line splits to a single empty word, so it matches no branch and reaches the
            // isBlank check, which prints nothing.
            String[] words = line.trim().split("\\s+");
            try {
                // The test is made on the untrimmed line, so " /miviren" is not a command and gets
                // the help text. An unknown command throws from execute and is reported by the
                // catch below.
                if (line.startsWith("/")) {
                    dispatcher.execute(line.substring(1), source);
                } else if (words[0].equals("join")) {
                    // The connection is set before JOIN fires so join handlers can already see it;
                    // leave clears it only after DISCONNECT has run.
                    client.setConnection(connection);
                    ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, null, client);
                } else if (words[0].equals("leave")) {
                    ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, client);
                    client.setConnection(null);
                } else if (words[0].equals("player") && words.length == 3) {
                    GameProfile profile = new GameProfile(UUID.fromString(words[2]), words[1]);
                    connection.addPlayer(new PlayerInfo(profile));
                    players.add(new AbstractClientPlayer(profile));
                } else if (words[0].equals("names")) {
                    for (AbstractClientPlayer player : players) {
                        // PlayerMixin's body, then PlayerTabOverlayMixin's.
                        Component nametag = Texts.tag(player.getDisplayName(), player.getUUID(),
                                player.getScoreboardName(), TagContext.NAMETAG);
                        PlayerInfo info = connection.getPlayerInfo(player.getScoreboardName());
                        // The tab row reads the id and name through Compat from the tab-list
                        // entry's profile, while the nametag reads them from the player object.
                        Component tabRow = Texts.tag(tabList.getNameForDisplay(info),
                                Compat.profileId(info.getProfile()), Compat.profileName(info.getProfile()), TagContext.TAB);
                        System.out.println("nametag: " + nametag.getString() + "    tab: " + tabRow.getString());
                    }
                } else if (!line.isBlank()) {
                    System.out.println(HELP);
                }
            } catch (Exception e) {
                // A failure on one line is printed and the loop goes on; an exception without a
                // message prints as "error: null".
                System.out.println("error: " + e.getMessage());
            }
        }
        // This is reached only at end of input, so the stopping handlers run once, after the last
        // command.
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
    }
}
