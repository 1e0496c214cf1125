// Stand-in for Minecraft (not served by any registry here): chat colours. The console prints no colour.
package net.minecraft;

public enum ChatFormatting {
    WHITE, GRAY, DARK_GRAY, GREEN, AQUA, RED, GOLD, YELLOW
}
