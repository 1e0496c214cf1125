// Stand-in for Minecraft (not served by any registry here): a named player standing in a level.
package net.minecraft.server.level;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ServerPlayer extends Entity {
    private final String name;

    public ServerPlayer(String name, ServerLevel level, double x, double z) {
        super(new EntityType(new Identifier("minecraft:player"), 0), level, x, z);
        this.name = name;
    }

    public String getScoreboardName() {
        return name;
    }
}
