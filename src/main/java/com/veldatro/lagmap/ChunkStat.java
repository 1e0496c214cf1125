package com.veldatro.lagmap;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Accumulated cost of one chunk over a sampling window. All times are raw nanoseconds summed across
 * the window. Counts and times are split by source so the report can say <i>why</i> a chunk is hot
 * (a machine full of running dropper blocks looks nothing like a server-random-tick crop farm).
 */
public final class ChunkStat {
    /** Index into {@link LagMap}'s dimension table, not the level object itself. */
    public final int dim;
    public final int cx;
    public final int cz;

    public long blockEntityNanos; // block entities whose position falls in this chunk
    public long entityNanos;      // entities attributed to this chunk
    public long chunkTickNanos;   // server-random-tick work (crops, ice, fire, snow layers...)
    public long blockTickNanos;   // scheduled block updates (dispensers, rails, water, comparators)

    public int blockEntityTicks;
    public int entityTicks;

    /** "minecraft:hopper" → nanoseconds. */
    private final Object2LongOpenHashMap<String> byType = new Object2LongOpenHashMap<>();

    /**
     * Caps the distinct type names kept per chunk; see addType for what happens once it is
     * reached.
     */
    private static final int MAX_TYPES = 48;

    ChunkStat(int dim, int cx, int cz) {
        this.dim = dim;
        this.cx = cx;
        this.cz = cz;
    }

    public long totalNanos() {
        return blockEntityNanos + entityNanos + chunkTickNanos + blockTickNanos;
    }

    void addType(String type, long nanos) {
        // Once 48 names are held, a new name is dropped but known names keep accumulating. The
        // per-type breakdown can then undercount, while the category totals above stay complete.
        if (byType.size() >= MAX_TYPES && !byType.containsKey(type)) return;
        byType.addTo(type, nanos);
    }

    public List<Map.Entry<String, Long>> topTypes(int n) {
        List<Map.Entry<String, Long>> list = new ArrayList<>(byType.object2LongEntrySet());
        list.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        return list.size() > n ? list.subList(0, n) : list;
    }

    public int minBlockX() {
        // A shift floors for negatives too: chunk -1 gives block -16, and its midpoint is -8.
        return cx << 4;
    }

    public int minBlockZ() {
        return cz << 4;
    }

    public int midBlockX() {
        return (cx << 4) + 8;
    }

    public int midBlockZ() {
        return (cz << 4) + 8;
    }
}
