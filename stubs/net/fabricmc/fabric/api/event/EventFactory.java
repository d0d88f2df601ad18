// Stand-in for Fabric's EventFactory: makes array-backed events whose invoker loops over the listeners.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

/** Creates {@link Event}s. */
public final class EventFactory {
    private EventFactory() {
    }

    /**
     * An event whose invoker is built by {@code invokerFactory} from the current listener array (so the factory
     * decides how results combine, e.g. the first non-PASS result wins).
     */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}
