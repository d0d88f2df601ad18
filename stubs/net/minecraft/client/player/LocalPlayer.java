// Stand-in for Minecraft's LocalPlayer: the client's view of its own player; everything reads through to the server player it mirrors.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final ServerPlayer server;

    public LocalPlayer(ClientLevel level, ServerPlayer server) {
        super(level, server.getPlainTextName(), server.getUUID());
        this.server = server;
    }

    /** The server player this view mirrors. */
    public ServerPlayer serverPlayer() {
        return server;
    }

    /**
     * In Minecraft the local player keeps its own id, position and rotation, synced by packets; in
     * this stub each read goes straight to the server player, so the two never differ.
     */
    @Override
    public int getId() {
        return server.getId();
    }

    @Override
    public double getX() {
        return server.getX();
    }

    @Override
    public double getY() {
        return server.getY();
    }

    @Override
    public double getZ() {
        return server.getZ();
    }

    @Override
    public void setPos(double x, double y, double z) {
        if (server != null) server.setPos(x, y, z);
    }

    @Override
    public float getYRot() {
        return server.getYRot();
    }

    @Override
    public float getXRot() {
        return server.getXRot();
    }

    @Override
    public void setYRot(float yRot) {
        if (server != null) server.setYRot(yRot);
    }

    @Override
    public void setXRot(float xRot) {
        if (server != null) server.setXRot(xRot);
    }

    @Override
    public Vec3 getDeltaMovement() {
        return server.getDeltaMovement();
    }

    @Override
    public boolean isShiftKeyDown() {
        return server.isShiftKeyDown();
    }

    @Override
    public boolean isSpectator() {
        return server.isSpectator();
    }

    @Override
    public float getHealth() {
        return server.getHealth();
    }

    @Override
    public Inventory getInventory() {
        return server.getInventory();
    }

    @Override
    public Abilities getAbilities() {
        return server.getAbilities();
    }

    @Override
    public ItemCooldowns getCooldowns() {
        return server.getCooldowns();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return server.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        server.setItemSlot(slot, stack);
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return server.getItemInHand(hand);
    }

    @Override
    public HumanoidArm getMainArm() {
        return server.getMainArm();
    }

    @Override
    public boolean hasInfiniteMaterials() {
        return server.hasInfiniteMaterials();
    }

    /** Text the client shows the player lands in the same list as the server's messages. */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        server.displayClientMessage(message, overlay);
    }

    /** Stats are the server's business. */
    @Override
    public void awardStat(Stat<?> stat, int amount) {
        server.awardStat(stat, amount);
    }

    /** The client view never ticks on its own: the server player does. */
    @Override
    public void tick() {
        // Minecraft's LocalPlayer tick handles input and movement and sends packets; this stub
        // only copies the server player's tick count.
        tickCount = server.tickCount;
    }
}
