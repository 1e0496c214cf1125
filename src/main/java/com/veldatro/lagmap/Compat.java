package com.veldatro.lagmap;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/**
 * Version-sensitive game identifiers go through here, so the commands can be written once.
 */
public final class Compat {
    private Compat() {}

    /** /lagfinder commands need gamemaster permission. */
    public static Predicate<CommandSourceStack> opOnly() {
        // Checked against the command source each time the node is used.
        return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);
    }

    /** The dimension's registry identifier as a string. */
    public static String dimId(ServerLevel level) {
        // A namespaced id such as "minecraft:overworld".
        return level.dimension().identifier().toString();
    }

    public static int chunkX(ChunkPos p) {
        return p.x();
    }

    public static int chunkZ(ChunkPos p) {
        return p.z();
    }

    /** String tags on the entity itself. */
    public static boolean hasTag(Entity e, String tag) {
        return e.entityTags().contains(tag);
    }
}
