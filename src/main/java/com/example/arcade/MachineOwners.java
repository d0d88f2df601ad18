package com.example.arcade;

import com.example.ModItems;
import com.example.network.ArcadeNetworking;
import com.example.network.OwnerNetworking;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Machine owners: a player claims a machine with the Owner Key and sets its price multiplier
 * (1 to {@link ArcadeEconomy#OWNER_MAX_PRICE_MULT}); what other players pay there goes, by
 * {@link ArcadeEconomy#OWNER_SHARE_PERCENT}, into the machine's till for the owner to collect.
 * Every token charge is priced through {@link #price} and reported through {@link #onSpent}, so
 * the class remembers which machine each player used last.
 */
public final class MachineOwners extends SavedData {
    /** One owned machine; the owner panel shows these fields. */
    public static final class Machine {
        public UUID owner;
        public String name;
        public int mult;
        public int till;
        public int earned;
        public int plays;

        Machine(UUID owner, String name, int mult, int till, int earned, int plays) {
            this.owner = owner;
            this.name = name;
            this.mult = mult;
            this.till = till;
            this.earned = earned;
            this.plays = plays;
        }

        static final Codec<Machine> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.STRING_CODEC.fieldOf("owner").forGetter(m -> m.owner),
                Codec.STRING.fieldOf("name").forGetter(m -> m.name),
                Codec.INT.fieldOf("mult").forGetter(m -> m.mult),
                Codec.INT.fieldOf("till").forGetter(m -> m.till),
                Codec.INT.fieldOf("earned").forGetter(m -> m.earned),
                Codec.INT.fieldOf("plays").forGetter(m -> m.plays)
        ).apply(i, Machine::new));
    }

    private static final Codec<MachineOwners> CODEC =
            Codec.unboundedMap(Codec.STRING, Machine.CODEC).xmap(MachineOwners::new, d -> d.machines);

    public static final SavedDataType<MachineOwners> TYPE = new SavedDataType<>(
            "minigamesarcade_machine_owners", MachineOwners::new, CODEC, null);

    /** The machine (dimension key) each player used last, so a charge knows its machine. */
    private static final Map<UUID, String> USING = new HashMap<>();

    /** Keyed by {@link #key}. */
    private final Map<String, Machine> machines = new HashMap<>();

    public MachineOwners() {}

    private MachineOwners(Map<String, Machine> saved) {
        machines.putAll(saved);
    }

    private static MachineOwners get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    private static String key(Level level, BlockPos pos) {
        return level.dimension().identifier() + "@" + pos.asLong();
    }

    /** Hooks the key's use on a machine and remembers the machine each player uses. */
    public static void register() {
        UseBlockCallback.EVENT.register(MachineOwners::onUse);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> USING.remove(handler.getPlayer().getUUID()));
    }

    private static InteractionResult onUse(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        BlockPos clicked = hit.getBlockPos();
        BlockState state = level.getBlockState(clicked);
        if (!AmbientMusic.isMachine(state)) {
            USING.remove(player.getUUID()); // a machine nobody can own: no owner's price or till
            return InteractionResult.PASS;
        }
        boolean key = player.getItemInHand(hand).is(ModItems.OWNER_KEY);
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) {
            return key ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        BlockPos primary = AmbientMusic.primary(state, clicked);
        USING.put(sp.getUUID(), key(sl, primary));
        if (!key) return InteractionResult.PASS;

        MachineOwners data = get(sl.getServer());
        Machine m = data.machines.get(key(sl, primary));
        if (m == null) {
            long owned = data.machines.values().stream().filter(x -> x.owner.equals(sp.getUUID())).count();
            if (owned >= ArcadeEconomy.OWNER_MAX_MACHINES) {
                sp.sendSystemMessage(Component.translatable("minigamesarcade.owner.too_many",
                        ArcadeEconomy.OWNER_MAX_MACHINES).withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }
            m = new Machine(sp.getUUID(), sp.getPlainTextName(), 1, 0, 0, 0);
            data.machines.put(key(sl, primary), m);
            data.setDirty();
            sp.sendSystemMessage(Component.translatable("minigamesarcade.owner.claimed",
                    Component.translatable(state.getBlock().getDescriptionId())).withStyle(ChatFormatting.GREEN));
        } else if (!m.owner.equals(sp.getUUID())) {
            sp.sendSystemMessage(Component.translatable("minigamesarcade.owner.taken", m.name)
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        OwnerNetworking.sendPanel(sp, primary, state, m);
        return InteractionResult.SUCCESS;
    }

    /** The machine the player used last, when someone owns it. */
    private static @Nullable Machine using(ServerPlayer player) {
        String at = USING.get(player.getUUID());
        return at == null ? null : get(player.level().getServer()).machines.get(at);
    }

    /** Tells the player how many machines they own and what their tills hold. */
    public static void summary(ServerPlayer player) {
        List<Machine> mine = get(player.level().getServer()).machines.values().stream()
                .filter(m -> m.owner.equals(player.getUUID())).toList();
        if (mine.isEmpty()) {
            player.sendSystemMessage(Component.translatable("minigamesarcade.owner.none").withStyle(ChatFormatting.GRAY));
            return;
        }
        int till = mine.stream().mapToInt(m -> m.till).sum();
        int earned = mine.stream().mapToInt(m -> m.earned).sum();
        player.sendSystemMessage(Component.translatable("minigamesarcade.owner.summary", mine.size(), till, earned)
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * An owner panel action on the machine at {@code pos}: 0 sets the price multiplier to
     * {@code value}, 1 collects the till, 2 releases the machine.
     *
     * @return false when refused (not the owner, out of reach, unknown action) or when the machine was released
     */
    public static boolean act(ServerPlayer player, BlockPos pos, int action, int value) {
        ServerLevel level = player.level();
        if (!ArcadeNetworking.inReach(player, pos)) return false;
        MachineOwners data = get(level.getServer());
        String k = key(level, pos);
        Machine m = data.machines.get(k);
        if (m == null || !m.owner.equals(player.getUUID())) return false;
        BlockState state = level.getBlockState(pos);
        switch (action) {
            case OwnerNetworking.ACTION_PRICE -> m.mult = Math.max(1, Math.min(ArcadeEconomy.OWNER_MAX_PRICE_MULT, value));
            case OwnerNetworking.ACTION_COLLECT -> {
                ArcadeNetworking.giveItems(player, ArcadeEconomy.playItem(), m.till);
                m.till = 0;
            }
            case OwnerNetworking.ACTION_RELEASE -> {
                data.machines.remove(k);
                data.setDirty();
                player.sendSystemMessage(Component.translatable("minigamesarcade.owner.released",
                        Component.translatable(state.getBlock().getDescriptionId())).withStyle(ChatFormatting.GRAY));
                return false;
            }
            default -> {
                return false;
            }
        }
        data.setDirty();
        OwnerNetworking.sendPanel(player, pos, state, m);
        return true;
    }

    /** What {@code base} tokens cost the player at the machine they are using. */
    public static int price(ServerPlayer player, int base) {
        Machine m = using(player);
        return m == null || m.owner.equals(player.getUUID()) ? base : base * m.mult;
    }

    /** Tells a player who has the base price but not the owner's that the machine is too dear. */
    public static void tooDear(ServerPlayer player, int price) {
        player.sendSystemMessage(Component.translatable("minigamesarcade.owner.too_dear", price)
                .withStyle(ChatFormatting.RED));
    }

    /** Books a charge: the owner's share of what others pay goes into the till. */
    public static void onSpent(ServerPlayer player, int base, int paid) {
        Machine m = using(player);
        if (m == null) return;
        m.plays++;
        if (!m.owner.equals(player.getUUID())) {
            int share = paid * ArcadeEconomy.OWNER_SHARE_PERCENT / 100;
            m.till = Math.min(ArcadeEconomy.OWNER_TILL_CAP, m.till + share);
            m.earned += share;
        }
        get(player.level().getServer()).setDirty();
    }

    /**
     * A refund of {@code tokens} base tokens: the player gets back what they paid for them, and
     * the owner's share leaves the till.
     *
     * @return the play items to give back
     */
    public static int refund(ServerPlayer player, int tokens) {
        Machine m = using(player);
        if (m == null || m.owner.equals(player.getUUID())) return tokens;
        int paid = tokens * m.mult;
        m.till = Math.max(0, m.till - paid * ArcadeEconomy.OWNER_SHARE_PERCENT / 100);
        get(player.level().getServer()).setDirty();
        return paid;
    }
}
