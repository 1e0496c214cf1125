package com.veldatro.lagmap.fabric;

import com.veldatro.lagmap.LagMap;

import net.fabricmc.api.ModInitializer;

// Mod initializer: prints a load-time message
public class LagMapFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // The version is a literal in this call, so it changes only when this string is edited.
        LagMap.LOG.info("LagFinder {} loaded - /lagfinder start to find what is lagging", "1.0.0");
    }
}
