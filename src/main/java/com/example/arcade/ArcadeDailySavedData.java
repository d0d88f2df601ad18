package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * The daily challenge: one cabinet game and a target score a day, the same for everyone.
 * Beating it pays {@link ArcadeEconomy#dailyBonus} for the player's streak of consecutive days,
 * once a day.
 */
public class ArcadeDailySavedData extends SavedData {
    public record Challenge(ArcadeGame game, int target) {}

    public record Status(Challenge challenge, boolean done, int streak, int bonus) {}

    /** A player's standing: the last day they beat the challenge and their streak then. */
    private record Entry(long lastDay, int streak) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("last_day").forGetter(Entry::lastDay),
                Codec.INT.fieldOf("streak").forGetter(Entry::streak)
        ).apply(i, Entry::new));
    }

    private static final Codec<ArcadeDailySavedData> CODEC =
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Entry.CODEC)
                    .xmap(ArcadeDailySavedData::new, d -> d.players);

    public static final SavedDataType<ArcadeDailySavedData> TYPE = new SavedDataType<>(
            "minigamesarcade_daily", ArcadeDailySavedData::new, CODEC, null);

    private final Map<UUID, Entry> players = new HashMap<>();

    public ArcadeDailySavedData() {}

    private ArcadeDailySavedData(Map<UUID, Entry> saved) {
        players.putAll(saved);
    }

    public static ArcadeDailySavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The clock the day is read from; tests in this package pin it to a chosen day. */
    static java.time.Clock clock = java.time.Clock.systemUTC();

    /** Today as a day number (UTC). */
    public static long today() {
        return LocalDate.now(clock.withZone(ZoneOffset.UTC)).toEpochDay();
    }

    /**
     * Today's challenge: a cabinet game picked by the day, and its second tier as the target.
     */
    public static Challenge challenge(MinecraftServer server) {
        List<ArcadeGame> games = List.of(ArcadeGame.cabinetGames());
        ArcadeGame game = games.get(new Random(today() * 0x9E3779B97F4A7C15L).nextInt(games.size()));
        return new Challenge(game, game.tiers().get(1).minScore());
    }

    /** The streak that still counts today: broken when the player missed yesterday. */
    public int currentStreak(UUID player) {
        Entry e = players.get(player);
        return e != null && e.lastDay() >= today() - 1 ? e.streak() : 0;
    }

    public Status status(MinecraftServer server, UUID player) {
        Entry e = players.get(player);
        boolean done = e != null && e.lastDay() == today();
        int streak = currentStreak(player);
        int bonus = ArcadeEconomy.dailyBonus(done ? streak : streak + 1);
        return new Status(challenge(server), done, streak, bonus);
    }

    /** Marks today's challenge beaten. @return the new standing, or null when already done today */
    public @Nullable Status complete(MinecraftServer server, UUID player) {
        long today = today();
        Entry e = players.get(player);
        if (e != null && e.lastDay() == today) return null;
        int streak = currentStreak(player) + 1;
        players.put(player, new Entry(today, streak));
        setDirty();
        return new Status(challenge(server), true, streak, ArcadeEconomy.dailyBonus(streak));
    }
}
