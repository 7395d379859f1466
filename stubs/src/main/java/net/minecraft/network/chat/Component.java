/* Stand-in for the game's text component (net.minecraft.network.chat.Component): only what the mod calls. */
package net.minecraft.network.chat;

public interface Component {
    /** the plain text of this component and its siblings */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
