// Stand-in for Architectury's dev.architectury.event.Event (the real library is not available here).
package dev.architectury.event;

/** A list of listeners of type T, called together through the invoker. */
public interface Event<T> {
    T invoker();

    void register(T listener);
}
