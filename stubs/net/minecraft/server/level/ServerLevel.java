// Stand-in for Minecraft (not served by any registry here): one dimension with a flat surface at y 63.
// A level tick runs its scheduled block and fluid ticks, random ticks, entities and block entities, and
// each does real work of its own size, so that a profiler measures real time.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;

public class ServerLevel {
    private static volatile long sink;

    private final ResourceKey dimension;
    private final Map<ChunkPos, LevelChunk> chunks = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    /** Scheduled ticks that reschedule themselves every tick, like a redstone clock or flowing water. */
    public final Map<BlockPos, Block> blockTicks = new LinkedHashMap<>();
    public final Map<BlockPos, Fluid> fluidTicks = new LinkedHashMap<>();

    public ServerLevel(String dimensionId) {
        this.dimension = new ResourceKey(new Identifier(dimensionId));
    }

    /** Burns about a microsecond of processor time per unit. */
    public static void work(int units) {
        long h = sink;
        for (int i = units * 1000; i > 0; i--) h = h * 6364136223846793005L + 1442695040888963407L;
        sink = h;
    }

    public ResourceKey dimension() {
        return dimension;
    }

    public LevelChunk getChunk(int cx, int cz) {
        return chunks.computeIfAbsent(new ChunkPos(cx, cz), LevelChunk::new);
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return 64;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public List<Entity> getAllEntities() {
        return entities;
    }

    public void addFreshEntity(Entity entity) {
        if (entity instanceof ServerPlayer p) players.add(p);
        else entities.add(entity);
    }

    public void tick(BooleanSupplier haveTime) {
        blockTicks.forEach(this::tickBlock);
        fluidTicks.forEach(this::tickFluid);
        for (LevelChunk chunk : chunks.values()) tickChunk(chunk, 3);
        for (Entity e : List.copyOf(entities)) tickNonPassenger(e);
        for (LevelChunk chunk : chunks.values()) {
            for (TickingBlockEntity be : chunk.blockEntities) be.tick();
        }
    }

    private void tickNonPassenger(Entity entity) {
        work(entity.getType().cost());
    }

    private void tickChunk(LevelChunk chunk, int randomTickSpeed) {
        work(chunk.randomTickCost * randomTickSpeed);
    }

    private void tickBlock(BlockPos pos, Block block) {
        work(block.cost());
    }

    private void tickFluid(BlockPos pos, Fluid fluid) {
        work(fluid.cost());
    }
}
