// Stand-in for Minecraft (not served by any registry here): a block kind, with the work units that one
// scheduled tick of it costs.
package net.minecraft.world.level.block;

public record Block(String id, int cost) {}
