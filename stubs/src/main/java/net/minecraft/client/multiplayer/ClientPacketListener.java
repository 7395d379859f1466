/* Stand-in for the game's server connection: only its tab list of players. */
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClientPacketListener {
    private final Map<String, PlayerInfo> players = new LinkedHashMap<>();

    /** what the game does when the server adds a tab-list entry */
    public void addPlayer(PlayerInfo info) {
        players.put(info.getProfile().getName(), info);
    }

    public PlayerInfo getPlayerInfo(String name) {
        return players.get(name);
    }
}
