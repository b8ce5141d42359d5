/*
 * Holds the settings for drawing a stroke with a named extra brush, as passed to
 * ICanvas.drawStrokeWithExtraBrush. Every field is public and mutable, and equality compares all
 * five fields by value.
 */
package com.evtatec.iink.graphics;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExtraBrushStyle {
  /**
   * brushName is left null here. equals matches two null names through Objects.equals, and
   * toString prints them as "null".
   */
  public ExtraBrushStyle() {
    strokeWidth = 1.f;
    pressureSensitivity = 0.f;
    tiltSensitivity = 0.f;
    orientationEnabled = false;
  }

  public ExtraBrushStyle(@NotNull String brushName, float strokeWidth, float pressureSensitivity, float tiltSensitivity, boolean orientationEnabled) {
    this.brushName = brushName;
    this.strokeWidth = strokeWidth;
    this.pressureSensitivity = pressureSensitivity;
    this.tiltSensitivity = tiltSensitivity;
    this.orientationEnabled = orientationEnabled;
  }

  @Override
  public boolean equals(@Nullable Object obj)
  {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ExtraBrushStyle)) {
      return false;
    }
    ExtraBrushStyle ref = (ExtraBrushStyle) obj;
    // Floats are compared with ==, so 0 and -0 match. A NaN in any float field makes an object
    // unequal to a copy of itself, though the identity check above still matches the same
    // instance.
    return Objects.equals(this.brushName, ref.brushName) &&
      this.strokeWidth == ref.strokeWidth &&
      this.pressureSensitivity == ref.pressureSensitivity &&
      this.tiltSensitivity == ref.tiltSensitivity &&
      this.orientationEnabled == ref.orientationEnabled;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so the two must be changed together. Adding 0 turns -0 into
    // 0, as equals treats them alike.
    return Objects.hash(brushName, strokeWidth + 0f, pressureSensitivity + 0f, tiltSensitivity + 0f, orientationEnabled);
  }

  @Override @NotNull
  public String toString() {
    return getClass().getSimpleName() +
      "(" + brushName + ", " +
      strokeWidth + ", " +
      pressureSensitivity + ", " +
      tiltSensitivity + ", " +
      orientationEnabled + ")";
  }

  /**
   * Changing any field of an instance already used as a hash key changes its hash code.
   */
  public String brushName;
  public float strokeWidth;
  public float pressureSensitivity;
  public float tiltSensitivity;
  public boolean orientationEnabled;
}
