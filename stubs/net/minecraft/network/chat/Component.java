// Stand-in for Minecraft's net.minecraft.network.chat.Component (the real game is not available here).
package net.minecraft.network.chat;

public interface Component {
    /** The plain text, with translation keys resolved through the language table. */
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key) { return translatable(key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args.clone()); }
}
