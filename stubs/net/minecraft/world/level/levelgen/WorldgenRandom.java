// Stand-in for Minecraft's WorldgenRandom: a RandomSource seeded from world seed and chunk, for per-chunk choices.
package net.minecraft.world.level.levelgen;

/** A seedable random whose seeds are made from a world seed and chunk coordinates. */
public class WorldgenRandom extends LegacyRandomSource {
    public WorldgenRandom(long seed) {
        super(seed);
    }

    /**
     * The random that decides whether a chunk is a slime chunk: the same world seed, chunk and salt always give
     * the same sequence. The mix is this stand-in's own.
     */
    public static WorldgenRandom seedSlimeChunk(int chunkX, int chunkZ, long worldSeed, long salt) {
        long h = worldSeed;
        h = h * 0x5851F42D4C957F2DL + chunkX * 0x9E3779B97F4A7C15L;
        h = h * 0x5851F42D4C957F2DL + chunkZ * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        return new WorldgenRandom(h ^ salt);
    }
}
