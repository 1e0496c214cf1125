// Stand-in for Minecraft (not served by any registry here): an entity at a place in a level, with tags.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class Entity {
    private final EntityType type;
    private final ServerLevel level;
    private final double x;
    private final double z;
    private final Set<String> tags = new HashSet<>();

    public Entity(EntityType type, ServerLevel level, double x, double z) {
        this.type = type;
        this.level = level;
        this.x = x;
        this.z = z;
    }

    public EntityType getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    public Set<String> entityTags() {
        return tags;
    }

    public void discard() {
        level.getAllEntities().remove(this);
    }
}
