package com.example.prize;

/**
 * A prize that keeps being used for as long as the use button is held.
 */
public interface HeldUse {

    /** A lick, every this many ticks. */
    int CYCLE_LICK = 16;

    /** The kind of motion a held prize shows while it is being used. */
    enum Style { LICK, TOOT, SHAKE }

    /**
     * Which motion to show while this prize is held in use.
     */
    Style heldStyle();
}
