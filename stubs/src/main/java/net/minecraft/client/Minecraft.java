/* Stand-in for the game client: only its current server connection. */
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientPacketListener;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private volatile ClientPacketListener connection;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** the connection to the server, or null while not connected */
    public ClientPacketListener getConnection() {
        return connection;
    }

    /** what the game does on joining (a connection) and leaving (null) a server */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }
}
