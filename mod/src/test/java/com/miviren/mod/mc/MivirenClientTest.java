/*
 * Boots the mod through its client entrypoint in a temporary game directory, with icons off and
 * the board read from the test snapshot file. It then drives the mod as the game would, by firing
 * the stub Fabric events, running commands through the stub dispatcher and filling a stub tab
 * list. The mod, its config, the dispatcher and the chat list are static and shared by all tests,
 * so state one test leaves, such as the selected mode, is seen by the next.
 */
package com.miviren.mod.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miviren.mod.core.Position;
import com.miviren.mod.core.TagContext;
import com.miviren.mod.core.TestSupport;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The mod as the game starts it: the entrypoint, with the board from a local file (-Dmiviren.snapshotFile). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MivirenClientTest {
    private static final UUID ALICE = UUID.fromString(TestSupport.ALICE);
    @TempDir
    static Path game;
    private static MivirenClient mod;
    private static final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    /**
     * run clears and returns this same list, so a caller must read its lines before the next run.
     */
    private static final List<String> chat = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(game.resolve("config"));
        // Written before the mod starts so that it loads with icons off, which is why the expected
        // tags below carry no glyph.
        Files.writeString(game.resolve("config/miviren.json"), "{\"icons\": false}");
        System.setProperty("miviren.snapshotFile", TestSupport.board().toString());
        // Must come before onInitializeClient so the config file resolves under the temporary
        // directory; the mode test reads it back from there.
        FabricLoader.getInstance().setGameDir(game);
        new MivirenClient().onInitializeClient();
        mod = MivirenClient.instance();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        // The board loads on a background thread, and this waits up to about five seconds for the
        // first version.
        TestSupport.await(() -> mod.store.version() > 0);
    }

    @AfterAll
    static void clear() {
        // System properties are JVM-wide and the player test leaves a connection on the Minecraft
        // instance, so both are cleared for later test classes.
        System.clearProperty("miviren.snapshotFile");
        Minecraft.getInstance().setConnection(null);
    }

    private static List<String> run(String command) throws Exception {
        chat.clear();
        dispatcher.execute(command, new FabricClientCommandSource() {
            @Override
            public void sendFeedback(Component message) {
                chat.add(message.getString());
            }

            @Override
            public void sendError(Component message) {
                chat.add("error: " + message.getString());
            }
        });
        return chat;
    }

    @Test
    void tagsRankedPlayersLeftOrRightOfTheName() {
        Component name = Component.literal("Alice");
        assertEquals("HT2 ↑LT1 | Alice", Texts.tag(name, ALICE, "Alice", TagContext.NAMETAG).getString());
        mod.config.position = Position.RIGHT;
        assertEquals("Alice | HT2 ↑LT1", Texts.tag(name, ALICE, "Alice", TagContext.TAB).getString());
        // Set back because the config is shared with the other tests.
        mod.config.position = Position.LEFT;
        // A player not on the board gets the very same Component back, undecorated.
        assertSame(name, Texts.tag(name, UUID.randomUUID(), "Alice", TagContext.NAMETAG));
    }

    @Test
    void statusReportsTheBoardAndItsSource() throws Exception {
        List<String> lines = run("miviren status");
        assertEquals("Players: 2", lines.get(0));
        assertEquals("Source: file " + TestSupport.board(), lines.get(lines.size() - 1));
    }

    @Test
    void refreshStarts() throws Exception {
        assertEquals(List.of("Refreshing the tier snapshot"), run("miviren refresh"));
    }

    @Test
    void modeSetThenCycleWrapsToHighestAndIsSaved() throws Exception {
        assertEquals(List.of("Mode: sword"), run("miviren mode set sword"));
        // Cycling on from sword reaches highest, and the config file on disk still holds
        // selectedMode sword afterwards.
        assertEquals(List.of("Mode: highest"), run("miviren mode cycle"));
        assertTrue(Files.readString(game.resolve("config/miviren.json")).contains("\"selectedMode\": \"sword\""));
    }

    @Test
    void modeSetRefusesAnUnknownSlug() throws Exception {
        assertEquals(List.of("error: Unknown mode: bogus"), run("miviren mode set bogus"));
        assertEquals(List.of("Mode: highest"), run("miviren mode"));
    }

    @Test
    void playerReportsTheProfileOfATabListEntry() throws Exception {
        ClientPacketListener connection = new ClientPacketListener();
        connection.addPlayer(new PlayerInfo(new GameProfile(ALICE, "Alice")));
        // Alice is put in the tab list under her board UUID so the command can find her there.
        Minecraft.getInstance().setConnection(connection);
        List<String> lines = run("miviren player Alice");
        assertEquals("Alice · Ace · #1 · 105 points · EU", lines.get(0));
        assertEquals(3, lines.size());
        // Bob is on the board but not in the tab list, so he is not found.
        assertEquals(List.of("error: No ranked player named Bob"), run("miviren player Bob"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void connectionSwitchesFetchingAndStoppingEndsIt() throws Exception {
        // Joining a server makes the store active, and disconnecting makes it inactive.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, null);
        assertTrue(mod.store.active());
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, null);
        assertFalse(mod.store.active());

        int version = mod.store.version();
        // Changing apiBase through update makes the store act again, which the wait sees as a
        // higher version.
        mod.config.update(c -> c.apiBase = "http://127.0.0.1:9");
        TestSupport.await(() -> mod.store.version() > version);

        TestSupport.await(() -> mod.store.status().nextFetchMillis() > 0);
        // Stopping the client clears the scheduled fetch, leaving nextFetchMillis at zero.
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(null);
        assertEquals(0, mod.store.status().nextFetchMillis());
    }
}
