/* Stand-in for the game's MutableComponent: a text with a style and appended siblings. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The style is stored but never read back, while the game's class returns it from getStyle.
 */
public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(text);
        for (Component sibling : siblings) {
            b.append(sibling.getString());
        }
        return b.toString();
    }
}
