// Stand-in for Minecraft's ParticleOptions: what a particle is (its type and settings); nothing draws here.
package net.minecraft.core.particles;

/** A particle kind with its settings, as handed to addParticle/sendParticles. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
