// Stand-in for Minecraft's ParticleType: a registered kind of particle.
package net.minecraft.core.particles;

/** A kind of particle; {@code T} is the options type it is sent with. */
public class ParticleType<T extends ParticleOptions> {
}
