/*
 * Holds two mutable float coordinates; toString prints them in declaration order, for example
 * Point(1.0, 2.0).
 */
package com.evtatec.iink.graphics;

import org.jetbrains.annotations.NotNull;

/**
 * A point with float coordinates.
 */
public class Point
{
  public float x;
  public float y;

  public Point(float x, float y)
  {
    this.x = x;
    this.y = y;
  }

  @Override @NotNull
  public String toString()
  {
    return "Point(" + x + ", " + y + ")";
  }
}
