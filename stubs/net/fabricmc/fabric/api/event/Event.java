// Stand-in for Fabric's Event: keeps its listeners in order and hands out an invoker that calls them all.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * One event: listeners are kept in the order they registered; {@link #invoker()} is what the host fires. The
 * invoker is rebuilt from the listener array whenever a listener is added.
 */
public final class Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final List<T> listeners = new ArrayList<>();
    private T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        this.invoker = invokerFactory.apply(array());
    }

    public void register(T listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        listeners.add(listener);
        invoker = invokerFactory.apply(array());
    }

    /** The callback that runs every listener, as the event's interface. */
    public T invoker() {
        return invoker;
    }

    /** The listeners registered so far, in order (a copy). */
    public List<T> listeners() {
        return List.copyOf(listeners);
    }

    @SuppressWarnings("unchecked")
    private T[] array() {
        T[] out = (T[]) java.lang.reflect.Array.newInstance(type, listeners.size());
        return listeners.toArray(out);
    }
}
