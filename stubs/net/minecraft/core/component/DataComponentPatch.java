// Stand-in for Minecraft's DataComponentPatch: a stack's changes to its item's defaults (set or removed), saved and sent with stacks.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /**
     * A CompoundTag keyed by component id ("minecraft:custom_name": value); a removed default is "!id": {}.
     * Components without a save codec are left out.
     */
    public static final Codec<DataComponentPatch> CODEC = Codec.of(DataComponentPatch::toTag, DataComponentPatch::fromTag);

    /** The count, then for each change: id, present flag, value (components without a network codec are left out). */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = StreamCodec.of(
            DataComponentPatch::write, DataComponentPatch::read);

    static {
        // The vanilla types must be registered before a patch names them.
        Objects.requireNonNull(DataComponents.CUSTOM_DATA);
    }

    private final Map<DataComponentType<?>, Optional<?>> changes;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = Collections.unmodifiableMap(new LinkedHashMap<>(changes));
    }

    /** The change for {@code type}: null if untouched, empty if removed, else the value. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) changes.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return changes.entrySet();
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public int size() {
        return changes.size();
    }

    @SuppressWarnings("unchecked")
    private static DataResult<Tag> toTag(DataComponentPatch patch) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.changes.entrySet()) {
            DataComponentType<Object> type = (DataComponentType<Object>) e.getKey();
            Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (id == null || type.codec() == null) {
                continue;
            }
            if (e.getValue().isEmpty()) {
                tag.put("!" + id, new CompoundTag());
                continue;
            }
            DataResult<Tag> value = type.codec().encodeStart(e.getValue().get());
            if (value.isError()) {
                return value;
            }
            tag.put(id.toString(), value.getOrThrow());
        }
        return DataResult.success(tag);
    }

    private static DataResult<DataComponentPatch> fromTag(Tag raw) {
        if (!(raw instanceof CompoundTag tag)) {
            return DataResult.error(() -> "Not a component patch: " + raw);
        }
        Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();
        for (String key : tag.keySet()) {
            boolean removed = key.startsWith("!");
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(
                    Identifier.parse(removed ? key.substring(1) : key));
            if (type == null || type.codec() == null) {
                return DataResult.error(() -> "Unknown or unsaved component " + key);
            }
            if (removed) {
                changes.put(type, Optional.empty());
                continue;
            }
            DataResult<?> value = type.codec().parse(tag.get(key));
            if (value.isError()) {
                String why = value.error().orElseThrow();
                return DataResult.error(() -> key + ": " + why);
            }
            changes.put(type, Optional.of(value.getOrThrow()));
        }
        return DataResult.success(new DataComponentPatch(changes));
    }

    @SuppressWarnings("unchecked")
    private static void write(RegistryFriendlyByteBuf buf, DataComponentPatch patch) {
        Map<DataComponentType<?>, Optional<?>> sent = new LinkedHashMap<>();
        patch.changes.forEach((type, value) -> {
            if (type.streamCodec() != null && BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type) != null) {
                sent.put(type, value);
            }
        });
        // One count covers set and removed changes alike, and each id goes out as text. The game
        // sends separate counts of set and removed components, with numeric registry ids, so these
        // bytes do not match what the game writes.
        buf.writeVarInt(sent.size());
        sent.forEach((t, value) -> {
            DataComponentType<Object> type = (DataComponentType<Object>) t;
            buf.writeUtf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString());
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> type.streamCodec().encode(buf, v));
        });
    }

    private static DataComponentPatch read(RegistryFriendlyByteBuf buf) {
        Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) {
            String id = buf.readUtf();
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(id));
            if (type == null || type.streamCodec() == null) {
                throw new IllegalStateException("Unknown or unsent component " + id);
            }
            changes.put(type, buf.readBoolean() ? Optional.of(type.streamCodec().decode(buf)) : Optional.empty());
        }
        return new DataComponentPatch(changes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && changes.equals(p.changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }

    @Override
    public String toString() {
        return "DataComponentPatch" + changes;
    }
}
