// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType (the real game is not available here).
package net.minecraft.core.component;

/** The key of one kind of item data. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    @Override public String toString() { return "minecraft:" + name; }
}
