// Stand-in for Brigadier's com.mojang.brigadier.builder.ArgumentBuilder (Brigadier is not available here).
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.LiteralCommandNode;

/** Collects a node's children and command; build() makes the node. The stand-in knows literal nodes only. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    protected final List<LiteralCommandNode<S>> arguments = new ArrayList<>();
    protected Command<S> command;

    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.add(argument.build());
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    protected abstract T getThis();

    public abstract LiteralCommandNode<S> build();
}
