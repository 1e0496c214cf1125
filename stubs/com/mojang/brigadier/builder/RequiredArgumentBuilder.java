// Stand-in for Brigadier (not served by any registry here): builds a node that parses an argument.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.tree.CommandNode;

public class RequiredArgumentBuilder<S> extends ArgumentBuilder<S, RequiredArgumentBuilder<S>> {
    private final String name;
    private final IntegerArgumentType type;

    private RequiredArgumentBuilder(String name, IntegerArgumentType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Accepts only IntegerArgumentType, where Brigadier takes any ArgumentType.
     */
    public static <S> RequiredArgumentBuilder<S> argument(String name, IntegerArgumentType type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public CommandNode<S> build() {
        return new CommandNode<>(name, type, requirement, command, target, arguments);
    }
}
