// Stand-in for Brigadier (not served by any registry here): a node matched by its own name.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.List;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String name, Predicate<S> requirement, Command<S> command, CommandNode<S> redirect,
                              List<CommandNode<S>> children) {
        super(name, null, requirement, command, redirect, children);
    }
}
