// Stand-in for Minecraft (not served by any registry here): a chat message with a style and appended
// parts. toString() is what the console prints: the text, with each click's command in angle brackets.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(ChatFormatting color) {
        return withStyle(s -> s.withColor(color));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(text);
        if (style.clickEvent() != null) b.append(" <").append(style.clickEvent()).append('>');
        for (Component c : siblings) b.append(c);
        return b.toString();
    }
}
