// Stand-in for Minecraft (not served by any registry here): the server's command dispatcher. Of the
// game's own commands only the summon that markers use is here.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    private static final Pattern TAGS = Pattern.compile("Tags:\\[([^\\]]*)]");

    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public Commands() {
        this.dispatcher = new CommandDispatcher<>();
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static RequiredArgumentBuilder<CommandSourceStack> argument(String name, IntegerArgumentType type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.permission >= level;
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        if (command.startsWith("/")) command = command.substring(1);
        try {
            if (command.startsWith("summon ")) {
                summon(source, command.split(" ", 6));
            } else {
                dispatcher.execute(command, source);
            }
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    /** summon &lt;type&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [nbt]: only the NBT's Tags are read. */
    private static void summon(CommandSourceStack source, String[] words) {
        Entity e = new Entity(new EntityType(new Identifier(words[1]), 1), source.getLevel(),
                Double.parseDouble(words[2]), Double.parseDouble(words[4]));
        Matcher m = TAGS.matcher(words.length > 5 ? words[5] : "");
        if (m.find()) {
            for (String tag : m.group(1).split(",")) e.entityTags().add(tag.trim().replace("\"", ""));
        }
        source.getLevel().addFreshEntity(e);
    }
}
