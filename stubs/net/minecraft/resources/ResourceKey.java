// Stand-in for Minecraft (not served by any registry here): the registry key of a dimension.
package net.minecraft.resources;

public record ResourceKey(Identifier identifier) {}
