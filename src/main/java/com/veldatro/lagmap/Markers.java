/*
 * Places and removes block_display markers over ranked chunks by running summon commands as the
 * server, tinting each marker by how its per-tick cost compares with the first chunk in the list.
 * Every marker carries TAG, which clear uses to find and discard the markers across all levels.
 * show also arms a deadline that tick checks, so the markers disappear on their own.
 */
package com.veldatro.lagmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Spawns in-world display-entity markers over the hottest chunks: a colored stained-glass
 * block_display covering the chunk (the in-world heat map), tagged so they can be found
 * and removed later. Markers are removed with /lagfinder hide or after the display time.
 */
@SuppressWarnings("deprecation")
public final class Markers {
    public static final String TAG = "lagfinder_marker";
    /**
     * Wall-clock time at which tick clears the markers; 0 means no removal is pending.
     */
    private static long removeAtMillis = 0;

    private Markers() {}

    public static int show(MinecraftServer server, List<ChunkStat> chunks, int seconds) {
        // Clearing first means a new show replaces the previous markers instead of adding to them.
        clear(server);
        // Suppressed output keeps the feedback from each summon command from being reported.
        CommandSourceStack console = server.createCommandSourceStack().withSuppressedOutput();
        int n = 0;
        // The first chunk's cost is the reference for coloring. For example, with 4.0 ms at the
        // top, a 2.0 ms chunk is at least 1.32 but below 2.64, so it turns orange. An empty list
        // skips the loop.
        double topMs = chunks.isEmpty() ? 0 : LagMap.msPerTick(chunks.get(0).totalNanos());
        for (ChunkStat c : chunks) {
            ServerLevel level = LagMap.dimByIndex(c.dim);
            if (level == null) continue;
            double ms = LagMap.msPerTick(c.totalNanos());
            String block = ms >= topMs * 0.66 ? "minecraft:red_stained_glass"
                    : ms >= topMs * 0.33 ? "minecraft:orange_stained_glass" : "minecraft:yellow_stained_glass";
            int glow = ms >= topMs * 0.66 ? 0xFF2020 : ms >= topMs * 0.33 ? 0xFF9010 : 0xFFE030;
            // x and z are the chunk's minimum corner, so the 16 by 16 scale spans the whole chunk.
            // y is three blocks above the motion-blocking surface at the chunk's centre.
            int x = c.minBlockX(), z = c.minBlockZ();
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, c.midBlockX(), c.midBlockZ()) + 3;
            String nbt = String.format(Locale.ROOT,
                    "{Tags:[\"%s\"],Glowing:1b,glow_color_override:%d,view_range:4.0f,brightness:{sky:15,block:15},"
                            + "block_state:{Name:\"%s\"},"
                            + "transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],"
                            + "translation:[0f,0f,0f],scale:[16f,0.6f,16f]}}",
                    TAG, glow, block);
            String cmd = String.format(Locale.ROOT, "summon minecraft:block_display %d %d %d %s", x, y, z, nbt);
            // withLevel runs the summon in the chunk's own dimension. n counts commands issued,
            // not confirmed spawns.
            server.getCommands().performPrefixedCommand(console.withLevel(level), cmd);
            n++;
        }
        removeAtMillis = System.currentTimeMillis() + seconds * 1000L;
        return n;
    }

    public static int clear(MinecraftServer server) {
        int removed = 0;
        for (ServerLevel level : server.getAllLevels()) {
            // Entities are collected first and discarded after the scan, so the level's entity
            // iteration is not modified while it runs.
            List<Entity> doomed = new ArrayList<>();
            for (Entity e : level.getAllEntities()) {
                if (Compat.hasTag(e, TAG)) doomed.add(e);
            }
            for (Entity e : doomed) {
                e.discard();
                removed++;
            }
        }
        removeAtMillis = 0;
        return removed;
    }

    public static void tick(MinecraftServer server) {
        if (removeAtMillis != 0 && System.currentTimeMillis() >= removeAtMillis) {
            clear(server);
        }
    }
}
