// Stand-in for Minecraft's net.minecraft.core.Registry (the real game is not available here); used as a key's type argument.
package net.minecraft.core;

public interface Registry<T> {
}
