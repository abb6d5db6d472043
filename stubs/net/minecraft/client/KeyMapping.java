// Stand-in for Minecraft's net.minecraft.client.KeyMapping (the real game is not available here).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

/** A named control bound to a key; each press of the key queues a click that consumeClick takes back. */
public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Key key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public Component getTranslatedKeyMessage() { return Component.literal(key.displayName()); }

    /** The bound key went down. */
    public void click() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
