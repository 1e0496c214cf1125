// Stand-in for Minecraft (not served by any registry here): a fluid kind, with the work units that one
// scheduled tick of it costs.
package net.minecraft.world.level.material;

public record Fluid(String id, int cost) {}
