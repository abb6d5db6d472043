// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode (Brigadier is not available here).
package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;

/** One word of a command tree, with the command run when the input ends here. */
public class LiteralCommandNode<S> {
    private final String literal;
    private Command<S> command;
    private final Map<String, LiteralCommandNode<S>> children = new LinkedHashMap<>();

    public LiteralCommandNode(String literal, Command<S> command) {
        this.literal = literal;
        this.command = command;
    }

    public String getLiteral() { return literal; }

    public Command<S> getCommand() { return command; }

    public LiteralCommandNode<S> getChild(String name) { return children.get(name); }

    /** A node with the same literal is merged into the one already there, as Brigadier does. */
    public void addChild(LiteralCommandNode<S> node) {
        LiteralCommandNode<S> old = children.putIfAbsent(node.literal, node);
        if (old == null) return;
        if (node.command != null) old.command = node.command;
        node.children.values().forEach(old::addChild);
    }
}
