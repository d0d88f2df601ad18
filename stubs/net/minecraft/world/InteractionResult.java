// Stand-in for Minecraft's InteractionResult: the outcome of a use/interaction; a success may replace the held item.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public sealed interface InteractionResult {
    Success SUCCESS = new Success(true, null);
    /** Handled, without the arm swing. */
    Success CONSUME = new Success(false, null);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    /** The block ignores the held item: the host goes on with the empty-hand use. */
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    /** Whether the interaction was handled (no further handlers run). */
    default boolean consumesAction() {
        return false;
    }

    record Success(boolean swing, @Nullable ItemStack heldItemTransformedTo) implements InteractionResult {
        /** The same success, putting {@code stack} into the hand that was used. */
        public Success heldItemTransformedTo(ItemStack stack) {
            return new Success(swing, stack);
        }

        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Fail() implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Pass() implements InteractionResult {
    }

    record TryEmptyHandInteraction() implements InteractionResult {
    }
}
