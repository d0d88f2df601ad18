// Stand-in for Minecraft's SynchedEntityData: an entity's data slots, defined once per class and really holding values.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    /** The highest slot id given out so far, per entity class (subclasses continue their parent's count). */
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final SyncedDataHolder holder;
    private final Object[] values;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder holder, Object[] values) {
        this.holder = holder;
        this.values = values;
    }

    /** Gives the next free slot id of {@code type} (after those of its superclasses). */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> type,
                                                                  EntityDataSerializer<T> serializer) {
        int id = -1;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Integer last = LAST_ID.get(c);
            if (last != null) {
                id = last;
                break;
            }
        }
        id++;
        LAST_ID.put(type, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (accessor.id() >= values.length || values[accessor.id()] == null) {
            throw new IllegalArgumentException("Entity data slot " + accessor.id() + " was not defined");
        }
        return (T) values[accessor.id()];
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        T old = get(accessor);
        if (!Objects.equals(old, value)) {
            values[accessor.id()] = value;
            dirty = true;
            holder.onSyncedDataUpdated(accessor);
        }
    }

    /** True when a value changed since the last call (the real game then sends the changes). */
    public boolean isDirty() {
        boolean was = dirty;
        dirty = false;
        return was;
    }

    /** Collects the default value of each slot while the entity is constructed. */
    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, Object> defaults = new HashMap<>();

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (defaults.putIfAbsent(accessor.id(), value) != null) {
                throw new IllegalArgumentException("Duplicate entity data slot " + accessor.id());
            }
            return this;
        }

        public SynchedEntityData build() {
            int size = defaults.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            Object[] values = new Object[size];
            defaults.forEach((id, value) -> values[id] = value);
            return new SynchedEntityData(holder, values);
        }
    }
}
