/*
 * Times each block entity tick. The tick's head stores a start timestamp in shared LagMap state.
 * At return, the elapsed nanoseconds go to LagMap with the level set by the running level tick,
 * the block's X and Z, and the block entity type.
 */
package com.veldatro.lagmap.mixin;

import com.veldatro.lagmap.LagMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// BlockEntity tick: times each tick of the RebindableTickingBlockEntityWrapper
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$RebindableTickingBlockEntityWrapper")
public abstract class BlockEntityTickerMixin implements TickingBlockEntity {

    @Inject(method = "tick", at = @At("HEAD"))
    private void lagmap$beStart(CallbackInfo ci) {
        // The start time lives in one static field that the return hook reads back.
        if (LagMap.sampling) LagMap.tBlockEntity = System.nanoTime();
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void lagmap$beEnd(CallbackInfo ci) {
        // Only recorded while sampling and once a level tick has set the current level
        if (LagMap.sampling && LagMap.currentLevel != null) {
            // For example, a start of 1,000,000 and an end of 1,250,000 give d = 250,000 ns.
            long d = System.nanoTime() - LagMap.tBlockEntity;
            BlockPos pos = getPos();
            LagMap.recordBlockEntity(LagMap.currentLevel, pos.getX(), pos.getZ(), getType(), d);
        }
    }
}
