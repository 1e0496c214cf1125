// Stand-in for Minecraft (not served by any registry here): an entity kind, with the work units that one
// tick of such an entity costs.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;

public record EntityType(Identifier id, int cost) {
    public static Identifier getKey(EntityType type) {
        return type.id;
    }
}
