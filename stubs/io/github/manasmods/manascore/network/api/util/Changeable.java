// Stand-in for ManasCore's io.github.manasmods.manascore.network.api.util.Changeable (the real library is not available here).
package io.github.manasmods.manascore.network.api.util;

/** A value that hooks and listeners may read and replace. */
public final class Changeable<T> {
    private T value;

    private Changeable(T value) { this.value = value; }

    public static <T> Changeable<T> of(T value) { return new Changeable<>(value); }

    public T get() { return value; }
    public void set(T value) { this.value = value; }
    public boolean isEmpty() { return value == null; }
}
