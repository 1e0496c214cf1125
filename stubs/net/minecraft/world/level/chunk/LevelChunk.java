// Stand-in for Minecraft (not served by any registry here): a loaded chunk with its ticking block
// entities and the work units that its random ticks cost.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

public class LevelChunk {
    private final ChunkPos pos;
    public int randomTickCost = 2;
    public final List<TickingBlockEntity> blockEntities = new ArrayList<>();

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public void addBlockEntity(BlockPos pos, String type, int cost) {
        blockEntities.add(new RebindableTickingBlockEntityWrapper(pos, type, cost));
    }

    class RebindableTickingBlockEntityWrapper implements TickingBlockEntity {
        private final BlockPos pos;
        private final String type;
        private final int cost;

        RebindableTickingBlockEntityWrapper(BlockPos pos, String type, int cost) {
            this.pos = pos;
            this.type = type;
            this.cost = cost;
        }

        @Override
        public void tick() {
            ServerLevel.work(cost);
        }

        @Override
        public BlockPos getPos() {
            return pos;
        }

        @Override
        public String getType() {
            return type;
        }
    }
}
