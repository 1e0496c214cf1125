package com.veldatro.lagmap.mixin;

import com.veldatro.lagmap.LagMap;
import com.veldatro.lagmap.Markers;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Server tick tracking: times tickServer from HEAD to RETURN
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

    /**
     * HEAD and RETURN bracket the whole tickServer call; if the tick throws, the RETURN hook does
     * not run and nothing is recorded.
     */
    @Inject(method = "tickServer", at = @At("HEAD"))
    private void lagmap$tickStart(BooleanSupplier haveTime, CallbackInfo ci) {
        // Captured every tick so LagMap always holds the running server without a separate startup
        // hook.
        LagMap.server = (MinecraftServer) (Object) this;
        // Stamped even when not sampling; the flag below decides whether this start time may be
        // used at the end.
        LagMap.tServerTick = System.nanoTime();
        // Mark whether this tick started in sampling mode, so the end hook only times complete ticks
        LagMap.tickStartedSampling = LagMap.sampling;
    }

    @Inject(method = "tickServer", at = @At("RETURN"))
    private void lagmap$tickEnd(BooleanSupplier haveTime, CallbackInfo ci) {
        if (LagMap.sampling && LagMap.tickStartedSampling) {
            // A complete tick: the full server elapsed time from start to tail
            LagMap.onServerTick(System.nanoTime() - LagMap.tServerTick);
        } else if (LagMap.sampling) {
            // Sampling started while this tick was already running - no complete timing, skip it
            LagMap.checkAutoStop(); // But still decide whether to auto-stop
        }
        // Update markers every tick, sampling or not
        Markers.tick((MinecraftServer) (Object) this);
    }
}
