package com.example.block;

import net.minecraft.util.StringRepresentable;

/**
 * The paintwork of an arcade cabinet, set by a cabinet skin item. Each skin has its own
 * ambient track ({@code cabinet_<name>}) and trim colour on the in-world screen.
 */
public enum CabinetSkin implements StringRepresentable {
  CLASSIC("classic", 0xFF3EF0FF),
  NEON("neon", 0xFFFF3EC8),
  CREEPER("creeper", 0xFF39FF6A),
  RUBY("ruby", 0xFFFF5252),
  GOLD("gold", 0xFFFFD54F);

  private final String name;
  private final int accent;

  CabinetSkin(final String name, final int accent) {
    this.name = name;
    this.accent = accent;
  }

  /** Trim colour of the cabinet's screen, ARGB. */
  public int accent() {
    return this.accent;
  }

  @Override
  public String getSerializedName() {
    return this.name;
  }
}
