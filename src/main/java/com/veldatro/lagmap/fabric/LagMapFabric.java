/*
 * On mod initialization, logs one info line giving the version and the command that starts
 * sampling.
 */
package com.veldatro.lagmap.fabric;

import com.veldatro.lagmap.LagMap;

import net.fabricmc.api.ModInitializer;

// Mod initializer: prints a load-time message
public class LagMapFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        LagMap.LOG.info("LagFinder {} loaded - /lagfinder start to find what is lagging", LagMap.VERSION);
    }
}
