// Stand-in for Minecraft (not served by any registry here): what clicking a message does.
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {}
}
