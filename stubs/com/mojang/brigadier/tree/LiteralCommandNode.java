// Stand-in for Mojang's brigadier LiteralCommandNode: a node matching one fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Predicate<S> requirement, @Nullable Command<S> command) {
        super(literal, requirement, command);
    }

    @Override
    public @Nullable Object parse(String word) {
        return word.equals(getName()) ? word : null;
    }
}
