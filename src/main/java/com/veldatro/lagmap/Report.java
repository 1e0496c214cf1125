/*
 * Formats the /lagfinder top output: a header line with the sample totals, then one chat line per
 * ranked chunk up to the requested count. Each line converts nanosecond totals to ms per tick
 * through LagMap.msPerTick and colors the chunk by its share of the average tick. It also lists
 * per-category and per-type costs, names the nearest player in that dimension and adds a clickable
 * teleport to the chunk's surface.
 */
package com.veldatro.lagmap;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/** Builds the /lagfinder top chat report. */
public final class Report {
    private Report() {}

    public static void sendTop(CommandSourceStack src, int n) {
        List<ChunkStat> ranked = LagMap.ranked();
        // Average tick length over the sample; line uses it as the denominator for each chunk's
        // percentage.
        double avgTickMs = LagMap.msPerTick(LagMap.sampleTickNanosTotal);
        double attributedMs = LagMap.msPerTick(LagMap.attributedNanos());
        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "LagFinder: %d ticks sampled over %.1f s | avg tick %.1f ms | %.1f ms/tick attributed to %d chunks",
                LagMap.sampleTicks, LagMap.lastSampleDurationMs / 1000.0, avgTickMs, attributedMs, LagMap.chunkCount()))
                .withStyle(ChatFormatting.GOLD), false);
        // With nothing ranked, only the header and a gray note are sent.
        if (ranked.isEmpty()) {
            src.sendSuccess(() -> Component.literal("No chunk work recorded - nothing was ticking.")
                    .withStyle(ChatFormatting.GRAY), false);
            return;
        }
        int shown = 0;
        for (ChunkStat c : ranked) {
            // Post-increment makes ranks 1-based and stops after n lines: n = 2 sends ranks 1 and
            // 2, then breaks on the third entry. rank is copied because the lambda needs an
            // effectively final value.
            if (shown++ >= n) break;
            int rank = shown;
            src.sendSuccess(() -> line(rank, c, avgTickMs), false);
        }
    }

    /** One ranked chunk line: heat, breakdown, top types, nearest player, and a teleport button. */
    static MutableComponent line(int rank, ChunkStat c, double avgTickMs) {
        ServerLevel level = LagMap.dimByIndex(c.dim);
        // An unresolved dimension shows as ? here, and the teleport height falls back to 80.
        String dim = level == null ? "?" : Compat.dimId(level);
        double ms = LagMap.msPerTick(c.totalNanos());
        // A zero or negative average yields 0% instead of dividing by zero. Example: 2.5 ms of a 50
        // ms tick is 5%, which shows gold. 20% and above shows red.
        double pct = avgTickMs <= 0 ? 0 : 100.0 * ms / avgTickMs;
        ChatFormatting color = pct >= 20 ? ChatFormatting.RED
                : pct >= 5 ? ChatFormatting.GOLD : ChatFormatting.YELLOW;

        MutableComponent head = Component.literal(String.format(Locale.ROOT, "#%d %s chunk [%d, %d] ",
                rank, shortDim(dim), c.cx, c.cz)).withStyle(ChatFormatting.WHITE)
                .append(Component.literal(String.format(Locale.ROOT, "%.2f ms/tick (%.0f%%)", ms, pct))
                        .withStyle(color));

        StringBuilder b = new StringBuilder();
        // Only nonzero categories are listed, and trim drops the leading space. A chunk with all
        // four categories at zero gets empty brackets.
        if (c.blockEntityNanos > 0) b.append(String.format(Locale.ROOT, " BE %.2f", LagMap.msPerTick(c.blockEntityNanos)));
        if (c.entityNanos > 0) b.append(String.format(Locale.ROOT, " ent %.2f", LagMap.msPerTick(c.entityNanos)));
        if (c.blockTickNanos > 0) b.append(String.format(Locale.ROOT, " blk %.2f", LagMap.msPerTick(c.blockTickNanos)));
        if (c.chunkTickNanos > 0) b.append(String.format(Locale.ROOT, " rnd %.2f", LagMap.msPerTick(c.chunkTickNanos)));
        head.append(Component.literal(" [" + b.toString().trim() + "]")
                .withStyle(ChatFormatting.GRAY));

        // Up to three type names, each with its ms per tick, joined by commas.
        List<Map.Entry<String, Long>> types = c.topTypes(3);
        if (!types.isEmpty()) {
            StringBuilder t = new StringBuilder(" ");
            for (int i = 0; i < types.size(); i++) {
                if (i > 0) t.append(", ");
                t.append(shortType(types.get(i).getKey())).append(String.format(Locale.ROOT, " %.2f",
                        LagMap.msPerTick(types.get(i).getValue())));
            }
            head.append(Component.literal(t.toString()).withStyle(ChatFormatting.AQUA));
        }

        // nearest player in the same dimension
        if (level != null) {
            ServerPlayer nearest = null;
            double best = Double.MAX_VALUE;
            // Distance is horizontal only, measured to the chunk centre. When two players are
            // equally close, the first one found is kept.
            for (ServerPlayer p : level.players()) {
                double dx = p.getX() - c.midBlockX();
                double dz = p.getZ() - c.midBlockZ();
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < best) {
                    best = d;
                    nearest = p;
                }
            }
            if (nearest != null) {
                head.append(Component.literal(String.format(Locale.ROOT, " near %s (%.0f m)",
                        nearest.getScoreboardName(), best)).withStyle(ChatFormatting.DARK_GRAY));
            }
        }

        int y = level == null ? 80 : level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                c.midBlockX(), c.midBlockZ()) + 1;
        // The teleport runs in the chunk's dimension and lands one block above the surface at the
        // chunk's centre; ClickEvent.RunCommand runs it as the player who clicks.
        String tp = String.format(Locale.ROOT, "/execute in %s run tp @s %d %d %d",
                dim, c.midBlockX(), y, c.midBlockZ());
        head.append(Component.literal(" [tp]").withStyle(s -> s.withColor(ChatFormatting.GREEN)
                .withClickEvent(new ClickEvent.RunCommand(tp))));
        return head;
    }

    /**
     * Shortens the three vanilla dimension ids; any other id, including ?, is shown unchanged.
     */
    static String shortDim(String dim) {
        return switch (dim) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> dim;
        };
    }

    /**
     * Strips only the minecraft namespace, so minecraft:hopper becomes hopper, while ids in other
     * namespaces keep their prefix.
     */
    static String shortType(String id) {
        int i = id.indexOf(':');
        return i >= 0 && id.startsWith("minecraft:") ? id.substring(i + 1) : id;
    }
}
