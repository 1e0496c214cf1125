// Stand-in for Minecraft (not served by any registry here): who runs a command, where, with which
// permission level, and where its replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    final int permission;
    private final Consumer<String> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, int permission, Consumer<String> output) {
        this.server = server;
        this.level = level;
        this.permission = permission;
        this.output = output;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, permission, line -> {});
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, level, permission, output);
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get().toString());
    }

    public void sendFailure(Component message) {
        output.accept(message.toString());
    }
}
