// Stand-in for Minecraft (not served by any registry here): the kinds of surface height.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    public enum Types { MOTION_BLOCKING }
}
