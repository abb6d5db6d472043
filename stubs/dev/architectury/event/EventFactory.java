// Stand-in for Architectury's dev.architectury.event.EventFactory (the real library is not available here).
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventFactory {
    private EventFactory() { }

    /**
     * An event whose listeners return EventResult: the invoker calls them in registration order until one
     * interrupts and returns that result, or pass() when none does.
     */
    public static <T> Event<T> createEventResult(Class<T> type) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> type.getSimpleName() + " invoker";
                };
            }
            for (T listener : listeners) {
                EventResult result;
                try {
                    result = (EventResult) method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (result != null && result.interruptsFurtherEvaluation()) return result;
            }
            return EventResult.pass();
        }));
        return new Event<>() {
            @Override public T invoker() { return invoker; }
            @Override public void register(T listener) { listeners.add(listener); }
        };
    }
}
