// Stand-in for Fabric's LootTableSource: where a loot table being built came from.
package net.fabricmc.fabric.api.loot.v3;

public enum LootTableSource {
    VANILLA(true),
    MOD(true),
    DATA_PACK(false),
    REPLACED(false);

    private final boolean builtin;

    LootTableSource(boolean builtin) {
        this.builtin = builtin;
    }

    /** Whether the table ships with the game or a mod (not a data pack or a replacement). */
    public boolean isBuiltin() {
        return builtin;
    }
}
