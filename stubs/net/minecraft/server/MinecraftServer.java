// Stand-in for Minecraft (not served by any registry here): a small fixed world in three dimensions,
// ticked 20 times a second, taking console lines as commands with permission level 4.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;

public class MinecraftServer {
    private static final String END_OF_INPUT = new String("end of input");

    private final Consumer<String> console;
    private final Commands commands = new Commands();
    private final List<ServerLevel> levels;

    public MinecraftServer(Consumer<String> console) {
        this.console = console;
        ServerLevel overworld = new ServerLevel("minecraft:overworld");
        ServerLevel nether = new ServerLevel("minecraft:the_nether");
        levels = List.of(overworld, nether, new ServerLevel("minecraft:the_end"));
        // Every loaded chunk has light random ticks; the work units below make some chunks busier.
        for (int c = 0; c < 25; c++) overworld.getChunk(c % 5 - 2, c / 5 - 2);
        for (int c = 0; c < 9; c++) nether.getChunk(c % 3 - 1, c / 3 - 1);
        LevelChunk hoppers = overworld.getChunk(2, 1);
        for (int i = 0; i < 48; i++) hoppers.addBlockEntity(new BlockPos(32 + i % 16, 63, 16 + i / 16), "minecraft:hopper", 25);
        LevelChunk furnaces = overworld.getChunk(-2, -1);
        for (int i = 0; i < 4; i++) furnaces.addBlockEntity(new BlockPos(-30 + i, 63, -10), "minecraft:furnace", 20);
        overworld.getChunk(0, 1).randomTickCost = 150; // wheat
        for (int i = 0; i < 6; i++) overworld.blockTicks.put(new BlockPos(20, 63, -10 + i), new Block("minecraft:repeater", 15));
        for (int i = 0; i < 8; i++) overworld.fluidTicks.put(new BlockPos(24, 62, -28 + i), new Fluid("minecraft:water", 10));
        spawn(overworld, "minecraft:zombie", 30, 12, -14, 18);
        spawn(nether, "minecraft:blaze", 20, 5, 2, 2);
        spawn(nether, "minecraft:piglin", 10, 3, -12, 6);
        overworld.addFreshEntity(new ServerPlayer("Steve", overworld, 40, 20));
        nether.addFreshEntity(new ServerPlayer("Alex", nether, 5, -20));
    }

    private static void spawn(ServerLevel level, String type, int cost, int count, int x, int z) {
        EntityType t = new EntityType(new Identifier(type), cost);
        for (int i = 0; i < count; i++) level.addFreshEntity(new Entity(t, level, x + i % 4, z + i / 4));
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, levels.get(0), 4, console);
    }

    public Commands getCommands() {
        return commands;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public void tickServer(BooleanSupplier haveTime) {
        for (ServerLevel level : levels) level.tick(haveTime);
    }

    /** Ticks every 50 ms and runs each console line between ticks; end of input stops the server. */
    public void runServer(Reader input) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(input)) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                console.accept("Console closed: " + e.getMessage());
            }
            lines.add(END_OF_INPUT);
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line == END_OF_INPUT) return;
                if (line.isBlank()) continue;
                try {
                    commands.performPrefixedCommand(createCommandSourceStack(), line.trim());
                } catch (RuntimeException e) {
                    console.accept("An unexpected error occurred trying to execute that command: " + e);
                }
            }
            long deadline = next += 50_000_000L;
            tickServer(() -> System.nanoTime() < deadline);
            TimeUnit.NANOSECONDS.sleep(deadline - System.nanoTime());
        }
    }
}
