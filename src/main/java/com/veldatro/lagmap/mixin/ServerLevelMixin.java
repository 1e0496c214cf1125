/*
 * Wraps several ServerLevel tick methods in head and return hooks. While sampling, each head
 * stores System.nanoTime() in a LagMap static field. If sampling is still on at return, that stamp
 * is subtracted from the current time and the duration is passed to a LagMap record method with
 * the level and an X/Z position. The level tick's head also publishes the level as
 * LagMap.currentLevel, which the block entity timing needs.
 */
package com.veldatro.lagmap.mixin;

import com.veldatro.lagmap.Compat;
import com.veldatro.lagmap.LagMap;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// ServerLevel: times entity, chunk, block and fluid ticks
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {

    @Inject(method = "tick", at = @At("HEAD"))
    private void lagmap$levelTickStart(BooleanSupplier haveTime, CallbackInfo ci) {
        // Set on every level tick, sampling or not, so block entity ticks inside this level's tick
        // are credited to this level.
        LagMap.currentLevel = (ServerLevel) (Object) this;
    }

    @Inject(method = "tickNonPassenger", at = @At("HEAD"))
    private void lagmap$entityStart(Entity entity, CallbackInfo ci) {
        // Only reads the clock while sampling, so outside sampling the hook costs a single flag
        // check.
        if (LagMap.sampling) LagMap.tEntity = System.nanoTime();
    }

    @Inject(method = "tickNonPassenger", at = @At("RETURN"))
    private void lagmap$entityEnd(Entity entity, CallbackInfo ci) {
        if (!LagMap.sampling) return;
        long d = System.nanoTime() - LagMap.tEntity;
        ChunkPos cp = entity.chunkPosition();
        // Entities are keyed by chunk coordinates taken through Compat rather than block
        // coordinates, together with the registry key string of their type.
        LagMap.recordEntity((ServerLevel) (Object) this, Compat.chunkX(cp), Compat.chunkZ(cp),
                EntityType.getKey(entity.getType()).toString(), d);
    }

    @Inject(method = "tickChunk", at = @At("HEAD"))
    private void lagmap$chunkStart(LevelChunk chunk, int randomTickSpeed, CallbackInfo ci) {
        if (LagMap.sampling) LagMap.tChunk = System.nanoTime();
    }

    @Inject(method = "tickChunk", at = @At("RETURN"))
    private void lagmap$chunkEnd(LevelChunk chunk, int randomTickSpeed, CallbackInfo ci) {
        if (!LagMap.sampling) return;
        ChunkPos cp = chunk.getPos();
        // Chunk ticks are likewise keyed by chunk X and Z, with the duration measured from tChunk.
        LagMap.recordChunkTick((ServerLevel) (Object) this, Compat.chunkX(cp), Compat.chunkZ(cp),
                System.nanoTime() - LagMap.tChunk);
    }

    // Block and fluid ticks share one timer and are both recorded as block ticks
    @Inject(method = "tickBlock", at = @At("HEAD"))
    private void lagmap$blockStart(BlockPos pos, Block block, CallbackInfo ci) {
        if (LagMap.sampling) LagMap.tBlockTick = System.nanoTime();
    }

    @Inject(method = "tickBlock", at = @At("RETURN"))
    private void lagmap$blockEnd(BlockPos pos, Block block, CallbackInfo ci) {
        if (!LagMap.sampling) return;
        // Block ticks pass block X and Z rather than chunk coordinates, and Y is dropped.
        LagMap.recordBlockTick((ServerLevel) (Object) this, pos.getX(), pos.getZ(), System.nanoTime() - LagMap.tBlockTick);
    }

    @Inject(method = "tickFluid", at = @At("HEAD"))
    private void lagmap$fluidStart(BlockPos pos, Fluid fluid, CallbackInfo ci) {
        if (LagMap.sampling) LagMap.tBlockTick = System.nanoTime();
    }

    @Inject(method = "tickFluid", at = @At("RETURN"))
    private void lagmap$fluidEnd(BlockPos pos, Fluid fluid, CallbackInfo ci) {
        if (!LagMap.sampling) return;
        LagMap.recordBlockTick((ServerLevel) (Object) this, pos.getX(), pos.getZ(), System.nanoTime() - LagMap.tBlockTick);
    }
}
