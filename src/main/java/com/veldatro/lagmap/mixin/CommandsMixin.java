/*
 * Mixin into the game's Commands class that injects at RETURN of its constructor, so the mod's
 * command tree is added to the same dispatcher the server will run, once that object has been
 * fully built.
 */
package com.veldatro.lagmap.mixin;

import com.mojang.brigadier.CommandDispatcher;
import com.veldatro.lagmap.LagMapCommand;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Command registration: hands the server's dispatcher to LagMapCommand once it is built
@Mixin(Commands.class)
public abstract class CommandsMixin {

    @Shadow
    @Final
    private CommandDispatcher<CommandSourceStack> dispatcher;

    /**
     * At RETURN the constructor has finished, and a final field must be assigned by then, so the
     * dispatcher is never null here.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void lagmap$register(CallbackInfo ci) {
        LagMapCommand.register(dispatcher);
    }
}
