package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Prizes an operator puts on the prize counter: any item stack, at a ticket price, with a stock
 * that each sale counts down (sold out at 0, unlimited at -1). The operator may also take the
 * built-in prizes ({@link ArcadeEconomy#prizes()}) off the counter.
 *
 * <p>The server keeps the list with the overworld's saved data; the counter reads
 * {@link #prizes(MinecraftServer)}. Clients get a copy through
 * {@code PrizeAdminNetworking.SyncPayload} ({@link #applySync}) and read {@link #clientPrizes()}.
 */
public class CustomPrizes extends SavedData {
    /** The browse category of every custom prize. */
    public static final String CATEGORY = "custom";
    /** Most custom prizes a server keeps. */
    public static final int MAX_ENTRIES = 64;
    /** Highest ticket price an operator can set. */
    public static final int MAX_PRICE = 99_999;
    /** Largest stock an operator can set; -1 is unlimited. */
    public static final int MAX_STOCK = 999;

    /**
     * One custom prize.
     *
     * @param id stable key, {@code custom_<n>}
     * @param stack what a buyer is handed (a copy each time)
     * @param price ticket cost
     * @param stock remaining supply, or -1 for unlimited
     */
    public record Entry(String id, ItemStack stack, int price, int stock) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Entry::id),
                ItemStack.CODEC.fieldOf("stack").forGetter(Entry::stack),
                Codec.INT.fieldOf("price").forGetter(Entry::price),
                Codec.INT.fieldOf("stock").forGetter(Entry::stock)
        ).apply(i, Entry::new));

        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), Entry::id,
                ItemStack.STREAM_CODEC, Entry::stack,
                ByteBufCodecs.VAR_INT, Entry::price,
                ByteBufCodecs.VAR_INT, Entry::stock,
                Entry::new);

        /** The counter prize this entry sells: named by its item, in {@link #CATEGORY}. */
        public ArcadeEconomy.Prize prize() {
            ItemStack give = stack.copy();
            return new ArcadeEconomy.Prize(id, price, () -> List.of(give.copy()), CATEGORY, stock, true);
        }

        Entry withStock(int stock) {
            return new Entry(id, stack, price, stock);
        }
    }

    private static final Codec<CustomPrizes> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("replace_builtin", false).forGetter(d -> d.replaceBuiltin),
            Codec.INT.optionalFieldOf("next_id", 1).forGetter(d -> d.nextId),
            Entry.CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(d -> d.entries)
    ).apply(i, CustomPrizes::new));

    public static final SavedDataType<CustomPrizes> TYPE = new SavedDataType<>(
            "minigamesarcade_custom_prizes", CustomPrizes::new, CODEC, null);

    private boolean replaceBuiltin;
    private int nextId = 1;
    private final List<Entry> entries = new ArrayList<>();

    public CustomPrizes() {}

    private CustomPrizes(boolean replaceBuiltin, int nextId, List<Entry> saved) {
        this.replaceBuiltin = replaceBuiltin;
        this.nextId = nextId;
        entries.addAll(saved);
    }

    // ---- server side ----

    /** The server's list (kept with the overworld's data). */
    public static CustomPrizes get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** What the prize counter offers on this server: the built-ins unless replaced, then the custom prizes. */
    public static List<ArcadeEconomy.Prize> prizes(MinecraftServer server) {
        CustomPrizes data = get(server);
        return combine(data.replaceBuiltin, data.entries);
    }

    /** A prize the counter offers by id, or null. */
    public static ArcadeEconomy.@Nullable Prize prize(MinecraftServer server, String id) {
        for (ArcadeEconomy.Prize prize : prizes(server)) {
            if (prize.id().equals(id)) return prize;
        }
        return null;
    }

    public boolean replaceBuiltin() {
        return replaceBuiltin;
    }

    public List<Entry> entries() {
        return List.copyOf(entries);
    }

    /**
     * Adds a prize of {@code stack} (copied) at {@code price} tickets with {@code stock} units
     * (-1 unlimited). @return the new entry, or null if the stack is empty or the list is full
     */
    public @Nullable Entry add(ItemStack stack, int price, int stock) {
        if (stack.isEmpty() || entries.size() >= MAX_ENTRIES) return null;
        Entry entry = new Entry("custom_" + nextId++, stack.copy(),
                Math.max(1, Math.min(MAX_PRICE, price)),
                stock < 0 ? -1 : Math.max(1, Math.min(MAX_STOCK, stock)));
        entries.add(entry);
        setDirty();
        return entry;
    }

    /** Removes the custom prize {@code id}. @return whether there was one */
    public boolean remove(String id) {
        boolean removed = entries.removeIf(e -> e.id().equals(id));
        if (removed) setDirty();
        return removed;
    }

    /** Takes the built-in prizes off the counter (true) or puts them back (false). */
    public void setReplaceBuiltin(boolean replace) {
        if (replaceBuiltin != replace) {
            replaceBuiltin = replace;
            setDirty();
        }
    }

    /** Counts one sale of {@code id} off its stock. @return false if it is sold out or not a custom prize */
    public boolean takeStock(String id) {
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (!e.id().equals(id)) continue;
            if (e.stock() == 0) return false;
            if (e.stock() > 0) {
                entries.set(i, e.withStock(e.stock() - 1));
                setDirty();
            }
            return true;
        }
        return false;
    }

    /** The built-ins (unless replaced) followed by the custom prizes. */
    private static List<ArcadeEconomy.Prize> combine(boolean replaceBuiltin, List<Entry> custom) {
        List<ArcadeEconomy.Prize> list = new ArrayList<>();
        if (!replaceBuiltin) list.addAll(ArcadeEconomy.prizes());
        for (Entry e : custom) list.add(e.prize());
        return list;
    }

    // ---- client side: the copy the server last sent ----

    private static boolean clientReplaceBuiltin;
    private static boolean clientAdmin;
    private static List<Entry> clientEntries = List.of();
    private static int clientVersion;

    /** Takes the server's list (and whether this player may edit it). */
    public static void applySync(boolean replaceBuiltin, boolean admin, List<Entry> entries) {
        clientReplaceBuiltin = replaceBuiltin;
        clientAdmin = admin;
        clientEntries = List.copyOf(entries);
        clientVersion++;
    }

    /** Forgets the server's list on disconnect. */
    public static void resetClient() {
        clientReplaceBuiltin = false;
        clientAdmin = false;
        clientEntries = List.of();
        clientVersion++;
    }

    /** What the counter shows on this client. */
    public static List<ArcadeEconomy.Prize> clientPrizes() {
        return combine(clientReplaceBuiltin, clientEntries);
    }

    public static boolean clientReplaceBuiltin() {
        return clientReplaceBuiltin;
    }

    /** Whether the server lets this player edit the list (an operator). */
    public static boolean isAdmin() {
        return clientAdmin;
    }

    /** Goes up with every sync, so an open screen can tell the list changed. */
    public static int clientVersion() {
        return clientVersion;
    }
}
