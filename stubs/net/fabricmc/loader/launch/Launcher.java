// Stand-in for Fabric Loader and the dedicated server's start (neither is served by any registry here):
// reads fabric.mod.json from the class path, applies the mod's mixin configs with the real Mixin library,
// loads game and mod through a class loader that runs Mixin's transformer, calls each main entrypoint's
// onInitialize, then runs the stand-in server with the console.
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    /** The class loader of game and mod, once it exists. */
    static ClassLoader gameLoader;

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        run(new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out::println);
    }

    /** Starts the mod and the server; returns when the console input ends. Call once per process. */
    public static void run(Reader console, Consumer<String> output) throws Exception {
        ClassLoader parent = Launcher.class.getClassLoader();
        JsonObject mod;
        try (Reader in = new InputStreamReader(parent.getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = new JsonParser().parse(in).getAsJsonObject();
        }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        gameLoader = new TransformingClassLoader(parent,
                ((LauncherMixinService) MixinService.getService()).createTransformer());
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            Object initializer = gameLoader.loadClass(entry.getAsString()).getConstructor().newInstance();
            initializer.getClass().getMethod("onInitialize").invoke(initializer);
        }
        Class<?> server = gameLoader.loadClass("net.minecraft.server.MinecraftServer");
        Object instance = server.getConstructor(Consumer.class).newInstance(output);
        server.getMethod("runServer", Reader.class).invoke(instance, console);
    }
}
