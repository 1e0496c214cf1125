// Stand-in for Minecraft (not served by any registry here): a chat message.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
