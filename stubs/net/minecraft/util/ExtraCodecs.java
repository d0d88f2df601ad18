// Stand-in for Minecraft's ExtraCodecs: only LateBoundIdMapper, the id-to-codec table that RangeSelectItemModelProperties keeps (written by CLIENT for that; CORE may add to it).
package net.minecraft.util;

import java.util.LinkedHashMap;
import java.util.Map;
import org.jspecify.annotations.Nullable;

public class ExtraCodecs {

    /** A table of ids to values that can be filled after start-up; each id and each value is bound once. */
    public static class LateBoundIdMapper<I, V> {
        private final Map<I, V> byId = new LinkedHashMap<>();
        private final Map<V, I> idOf = new LinkedHashMap<>();

        public LateBoundIdMapper<I, V> put(I id, V value) {
            if (byId.containsKey(id)) throw new IllegalArgumentException("Duplicate id " + id);
            if (idOf.containsKey(value)) throw new IllegalArgumentException("Value bound twice, under " + idOf.get(value));
            byId.put(id, value);
            idOf.put(value, id);
            return this;
        }

        public @Nullable V get(I id) {
            return byId.get(id);
        }

        public @Nullable I getId(V value) {
            return idOf.get(value);
        }

        public Map<I, V> entries() {
            return java.util.Collections.unmodifiableMap(byId);
        }
    }
}
