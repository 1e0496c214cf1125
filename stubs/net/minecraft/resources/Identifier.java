// Stand-in for Minecraft (not served by any registry here): a namespaced id such as "minecraft:zombie".
package net.minecraft.resources;

public record Identifier(String id) {
    @Override
    public String toString() {
        return id;
    }
}
