/*
 * Packs a colour into one immutable int, with red in the top byte and alpha in the bottom byte.
 * Equality and hashCode both use that int alone.
 */
package com.evtatec.iink.graphics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Color {

  public Color(@NotNull Color color) {
    this.rgba = color.rgba;
  }

  public Color(int rgba) {
    this.rgba = rgba;
  }

  public Color(int r, int g, int b, int a) {
    // Each channel is masked to 8 bits, so 256 wraps to 0. For example, (255, 0, 0, 128) packs to
    // 0xff000080.
    this.rgba = ((r & 0xff) << 24) | ((g & 0xff) << 16) | ((b & 0xff) << 8) | (a & 0xff);
  }

  public Color(int r, int g, int b, float a) {
    // Alpha 0.5 gives round(127.5) = 128. Values outside 0 to 1 are wrapped by the mask, so 2.0
    // gives 510, which wraps to 254.
    this(r, g, b, Math.round(a * 255f));
  }

  public final int r() {
    // The mask drops the sign bits that >> copies down from the red byte.
    return (rgba >> 24) & 0xff;
  }

  public final int g() {
    return (rgba >> 16) & 0xff;
  }

  public final int b() {
    return (rgba >> 8) & 0xff;
  }

  public final int a() {
    return rgba & 0xff;
  }

  public final float r_f() {
    return r() / 255f;
  }

  public final float g_f() {
    return g() / 255f;
  }

  public final float b_f() {
    return b() / 255f;
  }

  public final float a_f() {
    return a() / 255f;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof Color)) {
      return false;
    }
    return this.rgba == ((Color) obj).rgba;
  }

  @Override
  public final int hashCode() {
    return rgba;
  }

  @Override @NotNull
  public final String toString() {
    return getClass().getSimpleName() +
      "(" + r() + ", " +
      g() + ", " +
      b() + ", " +
      a() + ")";
  }

  public final int rgba;

  public static final Color NONE = new Color(0);
  /**
   * 0xff sets only alpha to 255, and -1 sets all four channels to 255.
   */
  public static final Color BLACK = new Color(0xff);
  public static final Color WHITE = new Color(-1);
}
