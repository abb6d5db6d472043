// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (Brigadier is not available here).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

/** The command tree: register adds a literal branch, execute walks the input word by word and runs its command. */
public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getLiteral());
    }

    /** Throws IllegalArgumentException with Brigadier's messages for an unknown or incomplete command. */
    public int execute(String input, S source) {
        LiteralCommandNode<S> node = root;
        for (String word : input.trim().split("\\s+")) {
            LiteralCommandNode<S> next = node.getChild(word);
            if (next == null) throw new IllegalArgumentException((node == root ? "Unknown command: " : "Incorrect argument for command: ") + word);
            node = next;
        }
        if (node.getCommand() == null) throw new IllegalArgumentException("Unknown or incomplete command: " + input.trim());
        return node.getCommand().run(new CommandContext<>(source));
    }
}
