// Stand-in for Minecraft's DustParticleOptions: coloured dust (0xRRGGBB) of a given scale.
package net.minecraft.core.particles;

/** A coloured dust speck. */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
