// Stand-in for Fabric Loader's API (not served by any registry here): a mod's main entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
