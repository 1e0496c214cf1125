// Stand-in for Minecraft (not served by any registry here): a block entity that ticks.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public interface TickingBlockEntity {
    void tick();

    BlockPos getPos();

    String getType();
}
