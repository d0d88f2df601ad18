package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One line of a score board: who scored and how much. Boards are kept best first and hold at
 * most {@link #BOARD_SIZE} lines on a machine.
 */
public record ScoreEntry(String name, int score) {
    /** Lines on a machine's own board (the wire codec is {@code list(5)}). */
    public static final int BOARD_SIZE = 5;

    public static final Codec<ScoreEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(ScoreEntry::name),
            Codec.INT.fieldOf("score").forGetter(ScoreEntry::score)
    ).apply(i, ScoreEntry::new));

    public static final StreamCodec<ByteBuf, ScoreEntry> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), ScoreEntry::name,
            ByteBufCodecs.VAR_INT, ScoreEntry::score,
            ScoreEntry::new);

    /**
     * Puts a score on a board kept best first, trimming it to {@code max} lines. An equal score
     * ranks below the ones already there.
     *
     * @return the 0-based rank, or -1 when the score did not make the board
     */
    public static int insert(List<ScoreEntry> board, String name, int score, int max) {
        int rank = 0;
        while (rank < board.size() && board.get(rank).score() >= score) rank++;
        if (rank >= max) return -1;
        board.add(rank, new ScoreEntry(name, score));
        while (board.size() > max) board.remove(board.size() - 1);
        return rank;
    }

    /**
     * Like {@link #insert}, but each name holds one line: its best. A score that does not beat
     * the name's line changes nothing.
     *
     * @return the 0-based rank of the name's new line, or -1 when nothing changed
     */
    public static int insertBest(List<ScoreEntry> board, String name, int score, int max) {
        for (int i = 0; i < board.size(); i++) {
            if (board.get(i).name().equals(name)) {
                if (board.get(i).score() >= score) return -1;
                board.remove(i);
                break;
            }
        }
        return insert(board, name, score, max);
    }
}
