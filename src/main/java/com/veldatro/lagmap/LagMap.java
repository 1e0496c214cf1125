package com.veldatro.lagmap;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sampling state and aggregated results for a transient measurement window.
 *
 * <p>Timings are recorded straight into the live {@link ChunkStat} structures (no per-sample objects).
 */
public final class LagMap {
    public static final String MOD_ID = "lagfinder";
    public static final String VERSION = "1.0.0";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    // --- sampling window -------------------------------------------------------------------------
    public static boolean sampling = false;
    /** The dimension being ticked right now. */
    public static ServerLevel currentLevel = null;
    public static MinecraftServer server = null;
    public static long sampleStartMillis;
    public static long sampleStopAtMillis;
    public static int sampleTicks = 0;            // server ticks inside the current/last window
    public static long sampleTickNanosTotal = 0;  // their cumulative wall time (denominator for %)
    public static long lastSampleDurationMs = 0;
    public static boolean hasResult = false;      // a finished window is available for export

    /** Key: dim<<56 | (chunkX & 0xFFFFFFF)<<28 | (chunkZ & 0xFFFFFFF). */
    private static final Long2ObjectOpenHashMap<ChunkStat> STATS = new Long2ObjectOpenHashMap<>();

    /** Level → small index, so each dimension stays distinct and chunk stats refer to the level
     *  by index. Cleared when a new sample starts. */
    private static final Map<ServerLevel, Integer> DIM_INDEX = new IdentityHashMap<>();
    private static final List<ServerLevel> DIMS = new ArrayList<>();

    public static long tBlockEntity;
    public static long tEntity;
    public static long tChunk;
    public static long tBlockTick;
    public static long tServerTick;
    public static boolean tickStartedSampling = false;

    private LagMap() {}

    // --- lifecycle -------------------------------------------------------------------------------

    public static void startSample(int seconds) {
        // All three tables reset together so dim indices restart at 0 and stay consistent with the
        // fresh stats. Starting a sample discards any previous result.
        STATS.clear();
        DIM_INDEX.clear();
        DIMS.clear();
        sampleTicks = 0;
        sampleTickNanosTotal = 0;
        sampleStartMillis = System.currentTimeMillis();
        // The long literal stops seconds*1000 overflowing int for long windows.
        sampleStopAtMillis = sampleStartMillis + seconds * 1000L;
        hasResult = false;
        sampling = true;
        LOG.info("LagFinder: sampling started for {} s", seconds);
    }

    public static void stopSample() {
        // A second stop is a no-op, so the recorded duration is not overwritten.
        if (!sampling) return;
        sampling = false;
        lastSampleDurationMs = System.currentTimeMillis() - sampleStartMillis;
        hasResult = true;
        LOG.info("LagFinder: sampling stopped after {} ticks ({} ms), {} chunks touched",
                sampleTicks, lastSampleDurationMs, STATS.size());
    }

    /** Counts one server tick with its measured wall time, then checks the window end. */
    public static void onServerTick(long tickNanos) {
        sampleTicks++;
        sampleTickNanosTotal += tickNanos;
        // Checked after counting, so the tick that crosses the deadline is included in the window.
        checkAutoStop();
    }

    /** If the requested duration elapsed, close the window. */
    public static void checkAutoStop() {
        if (System.currentTimeMillis() >= sampleStopAtMillis) stopSample();
    }

    // --- recording -------------------------------------------------------------------------------

    static int dimIndex(ServerLevel level) {
        // Indices are handed out in first-seen order starting at 0, matching positions in DIMS.
        Integer i = DIM_INDEX.get(level);
        if (i == null) {
            i = DIMS.size();
            DIMS.add(level);
            DIM_INDEX.put(level, i);
        }
        return i;
    }

    /** The level for a dimension-table index, or null if the index is unknown. */
    public static ServerLevel dimByIndex(int dim) {
        return dim >= 0 && dim < DIMS.size() ? DIMS.get(dim) : null;
    }

    static long key(int dim, int cx, int cz) {
        // Example: dim 1, cx -1, cz 2 gives (1<<56) | (0xFFFFFFF<<28) | 2.
        return ((long) dim << 56) | ((cx & 0xFFFFFFFL) << 28) | (cz & 0xFFFFFFFL);
    }

    public static ChunkStat stat(ServerLevel level, int cx, int cz) {
        int dim = dimIndex(level);
        long k = key(dim, cx, cz);
        ChunkStat s = STATS.get(k);
        if (s == null) {
            s = new ChunkStat(dim, cx, cz);
            STATS.put(k, s);
        }
        return s;
    }

    public static void recordBlockEntity(ServerLevel level, int bx, int bz, String type, long nanos) {
        // Arithmetic shift floors, so block -1 maps to chunk -1 where /16 would give 0.
        ChunkStat s = stat(level, bx >> 4, bz >> 4);
        s.blockEntityNanos += nanos;
        s.blockEntityTicks++;
        s.addType(type, nanos);
    }

    public static void recordEntity(ServerLevel level, int cx, int cz, String type, long nanos) {
        ChunkStat s = stat(level, cx, cz);
        s.entityNanos += nanos;
        s.entityTicks++;
        s.addType(type, nanos);
    }

    public static void recordChunkTick(ServerLevel level, int cx, int cz, long nanos) {
        // Random-tick work adds only time. It has no tick count and no type breakdown.
        stat(level, cx, cz).chunkTickNanos += nanos;
    }

    public static void recordBlockTick(ServerLevel level, int bx, int bz, long nanos) {
        stat(level, bx >> 4, bz >> 4).blockTickNanos += nanos;
    }

    // --- results / aggregation -------------------------------------------------------------------

    public static List<ChunkStat> ranked() {
        List<ChunkStat> list = new ArrayList<>(STATS.values());
        // Hottest first by total nanoseconds across all four categories.
        list.sort((a, b) -> Long.compare(b.totalNanos(), a.totalNanos()));
        return list;
    }

    public static int chunkCount() {
        return STATS.size();
    }

    /** Sum of every nanosecond in the window that was attributed to a chunk. */
    public static long attributedNanos() {
        long sum = 0;
        for (ChunkStat s : STATS.values()) sum += s.totalNanos();
        return sum;
    }

    /** Average nanoseconds → ms per server tick, shared by every report. */
    public static double msPerTick(long nanos) {
        // Example: 50,000,000 ns over 100 ticks gives 0.5 ms/tick. Returns 0 before any tick is
        // counted.
        return sampleTicks == 0 ? 0.0 : (nanos / (double) sampleTicks) / 1.0e6;
    }
}
