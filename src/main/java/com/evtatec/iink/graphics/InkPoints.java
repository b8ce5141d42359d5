/*
 * Carries stroke points as parallel arrays that share one index per point. The constructor stores
 * the given arrays as they are without copying, so later writes by a caller show through the final
 * fields.
 */
package com.evtatec.iink.graphics;

import org.jetbrains.annotations.NotNull;

/**
 * A series of ink points as parallel arrays. tilts and orientations are either empty or as long as x.
 */
public class InkPoints
{
  @NotNull public final float[] x;
  @NotNull public final float[] y;
  @NotNull public final long[] t;
  @NotNull public final float[] f;
  @NotNull public final float[] tilts;
  @NotNull public final float[] orientations;

  /**
   * Nothing checks that x, y, t and f have the same length; GLRendererTest's helper builds them
   * that way, and passes empty tilt and orientation arrays.
   */
  public InkPoints(@NotNull float[] x, @NotNull float[] y, @NotNull long[] t, @NotNull float[] f, @NotNull float[] tilts, @NotNull float[] orientations)
  {
    this.x = x;
    this.y = y;
    this.t = t;
    this.f = f;
    this.tilts = tilts;
    this.orientations = orientations;
  }
}
