package host;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** What the job tests do as a player, shared so that each test stays short. */
public final class Play {
    private Play() {
    }

    /** Puts {@code count} of an item into the player's inventory. */
    public static void give(Connection c, ItemLike item, int count) {
        c.player().getInventory().add(new ItemStack(item, count));
    }

    /** Puts one stack into the player's main hand, replacing what was there. */
    public static void hold(Connection c, ItemStack stack) {
        c.player().setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    /**
     * Sums every slot, so a stack split across slots counts in full.
     */
    public static int count(Connection c, Item item) {
        int n = 0;
        for (int i = 0; i < c.player().getInventory().getContainerSize(); i++) {
            ItemStack s = c.player().getInventory().getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /**
     * Stands the player two blocks south of {@code pos}, looking north at it, on a stone floor, and places the
     * block item on the floor block under {@code pos} as Minecraft would (a right-click on its top face).
     */
    public static BlockPos place(Connection c, BlockPos pos, ItemLike block) {
        BlockPos floor = pos.below();
        // Stone goes under pos first, so the click has a top face to place on whatever stood
        // there.
        c.player().level().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        stand(c, pos.south().south(), Direction.NORTH);
        hold(c, new ItemStack(block));
        c.useOn(floor, Direction.UP);
        // Empties the hand so a later use does not place the block again.
        hold(c, ItemStack.EMPTY);
        return pos;
    }

    /** Stands the player at {@code pos} (on top of the block below it) facing {@code facing}, level gaze. */
    public static void stand(Connection c, BlockPos pos, Direction facing) {
        // Adding 0.5 centres the player in the block; y at the block's bottom puts the feet on the
        // block below.
        c.player().snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, facing.toYRot(), 0);
    }

    /** Turns the player to look at a point. */
    public static void lookAt(Connection c, Vec3 target) {
        Vec3 eye = c.player().getEyePosition();
        Vec3 d = target.subtract(eye);
        // Minecraft's yaw 0 faces +z. For a target due north, d = (0, 0, -1): atan2(-1, 0) = -90,
        // minus 90 gives -180, north.
        float yRot = (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0);
        // Pitch is negative upward, so a target above the eye gives a negative xRot.
        float xRot = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        c.player().setYRot(yRot);
        c.player().setXRot(xRot);
    }

    /** Clicks the middle of the open screen's first active widget whose label reads {@code label}. */
    public static boolean clickButton(Connection c, String label) {
        for (net.minecraft.client.gui.components.AbstractWidget w : c.screen().children()) {
            if (w.active && w.visible && w.getMessage().getString().equals(label)) {
                return c.click(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
            }
        }
        throw new AssertionError("no active button \"" + label + "\" on " + c.screen());
    }

    /**
     * Runs the client's frames (Minecraft.extractFrame, as its render loop would) on the real clock until
     * {@code done} holds or {@code ms} pass, delivering payloads after each frame; returns whether it held.
     */
    public static boolean framesUntil(Host h, Connection c, long ms, java.util.function.BooleanSupplier done) {
        // The deadline is in nanoseconds: 500 ms is 500,000,000 ns.
        long end = System.nanoTime() + ms * 1_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            // The frame runs on the client thread; flush then delivers what it sent.
            c.onClient(() -> c.client().extractFrame());
            h.flush();
            try {
                // A short sleep lets real time pass between frames; an interrupt keeps the flag
                // and ends the wait as failed.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Runs the client's frames for {@code ms} of real time. */
    public static void frames(Host h, Connection c, long ms) {
        // done never holds, so this always waits out ms, and the false result is dropped.
        framesUntil(h, c, ms, () -> false);
    }
}
