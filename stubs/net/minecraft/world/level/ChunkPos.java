// Stand-in for Minecraft (not served by any registry here): a chunk position (16 x 16 blocks).
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {}
