package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The shared progressive jackpot: paid plays on every machine feed one pot, capped at
 * {@link ArcadeEconomy#JACKPOT_CAP}; a win takes it all and the pot starts again from
 * {@link ArcadeEconomy#JACKPOT_SEED}.
 */
public class ArcadeJackpotSavedData extends SavedData {
    private static final Codec<ArcadeJackpotSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("pot").forGetter(d -> d.pot),
            Codec.STRING.optionalFieldOf("last_winner", "").forGetter(d -> d.lastWinner)
    ).apply(i, ArcadeJackpotSavedData::new));

    public static final SavedDataType<ArcadeJackpotSavedData> TYPE = new SavedDataType<>(
            "minigamesarcade_jackpot", ArcadeJackpotSavedData::new, CODEC, null);

    private int pot = ArcadeEconomy.JACKPOT_SEED;
    private String lastWinner = "";

    public ArcadeJackpotSavedData() {}

    private ArcadeJackpotSavedData(int pot, String lastWinner) {
        this.pot = pot;
        this.lastWinner = lastWinner;
    }

    /** The server's pot (kept with the overworld's data). */
    public static ArcadeJackpotSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public int pot() {
        return pot;
    }

    public String lastWinner() {
        return lastWinner;
    }

    /** Feeds the pot, up to the cap. */
    public void add(int amount) {
        if (amount <= 0) return;
        int next = Math.min(ArcadeEconomy.JACKPOT_CAP, pot + amount);
        if (next != pot) {
            pot = next;
            setDirty();
        }
    }

    /** Takes the whole pot for {@code winner} and reseeds it. @return the amount won */
    public int claim(String winner) {
        int won = pot;
        pot = ArcadeEconomy.JACKPOT_SEED;
        lastWinner = winner;
        setDirty();
        return won;
    }
}
