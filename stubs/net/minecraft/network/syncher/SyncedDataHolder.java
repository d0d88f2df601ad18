// Stand-in for Minecraft's SyncedDataHolder: an object (the entity) told when one of its data slots changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }
}
