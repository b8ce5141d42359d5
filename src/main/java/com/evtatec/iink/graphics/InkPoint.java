/*
 * Holds one sampled pen point: x and y, a long t, a float f, tilt and orientation. All fields are
 * public and mutable, and equality compares all six fields by value.
 */
package com.evtatec.iink.graphics;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InkPoint {

  /**
   * Tilt is set to -1 and orientation to -10, the same values the no-argument constructor uses.
   */
  public InkPoint(float x, float y, long t, float f) {
    this.x = x;
    this.y = y;
    this.t = t;
    this.f = f;
    this.tilt = -1f;
    this.orientation = -10f;
  }

  public InkPoint(float x, float y, long t, float f, float tilt, float orientation) {
    this.x = x;
    this.y = y;
    this.t = t;
    this.f = f;
    this.tilt = tilt;
    this.orientation = orientation;
  }

  /**
   * Starts at the origin with t set to -1 and f set to 1.
   */
  public InkPoint() {
    this.x = 0f;
    this.y = 0f;
    this.t = -1;
    this.f = 1f;
    this.tilt = -1f;
    this.orientation = -10f;
  }

  @Override
  public boolean equals(@Nullable Object obj)
  {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof InkPoint)) {
      return false;
    }
    InkPoint ref = (InkPoint) obj;
    // Floats are compared with ==, so 0 and -0 match, while a NaN in any field makes a point
    // unequal to a copy of itself.
    return this.x == ref.x &&
      this.y == ref.y &&
      this.t == ref.t &&
      this.f == ref.f &&
      this.tilt == ref.tilt &&
      this.orientation == ref.orientation;
  }

  @Override
  public int hashCode() {
    // Adding 0 turns -0 into 0, as equals treats them alike.
    return Objects.hash(x + 0f, y + 0f, t, f + 0f, tilt + 0f, orientation + 0f);
  }

  @Override @NotNull
  public String toString() {
    return getClass().getSimpleName() +
      "(" + x + ", " +
      y + ", " +
      t + ", " +
      f + ", " +
      tilt + ", " +
      orientation + ")";
  }

  public float x;
  public float y;
  public long t;
  public float f;
  public float tilt;
  public float orientation;
}
