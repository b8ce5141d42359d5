/*
 * Holds four mutable floats, the origin first and then the size, with no check that width or
 * height is non-negative.
 */
package com.evtatec.iink.graphics;

import org.jetbrains.annotations.NotNull;

/**
 * An axis-aligned rectangle with float coordinates.
 */
public class Rectangle
{
  public float x;
  public float y;
  public float width;
  public float height;

  public Rectangle(float x, float y, float width, float height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  @Override @NotNull
  public String toString()
  {
    // Prints the fields in declaration order, for example Rectangle(10.0, 0.0, 12.0, 5.0).
    return "Rectangle(" + x + ", " + y + ", " + width + ", " + height + ")";
  }
}
