// Stand-in for Minecraft's net.minecraft.client.OptionInstance (the real game is not available here).
package net.minecraft.client;

/** One setting of the options screen. */
public final class OptionInstance<T> {
    private final T value;

    public OptionInstance(T value) { this.value = value; }

    public T get() { return value; }
}
