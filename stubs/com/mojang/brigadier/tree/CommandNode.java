// Stand-in for Brigadier (not served by any registry here): one node of the command tree. A literal
// node has no argument type; an argument node parses its word with its type.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class CommandNode<S> {
    public final String name;
    public final IntegerArgumentType type;
    public final Predicate<S> requirement;
    public final Command<S> command;
    public final CommandNode<S> redirect;
    public final List<CommandNode<S>> children;

    public CommandNode(String name, IntegerArgumentType type, Predicate<S> requirement, Command<S> command,
                       CommandNode<S> redirect, List<CommandNode<S>> children) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
        this.redirect = redirect;
        this.children = new ArrayList<>(children);
    }
}
