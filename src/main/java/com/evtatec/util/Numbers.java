/*
 * Holds a static comparison helper; the private constructor means the class is never instantiated.
 */
package com.evtatec.util;

/**
 * Number helpers.
 */
public final class Numbers
{
  private Numbers() {}

  /**
   * Whether two values are equal within 1e-6, relative to the larger magnitude when it exceeds 1.
   */
  public static boolean isNear(double a, double b)
  {
    // For 1000000 and 1000000.5 the bound is 1e-6 * 1000000 = 1, so they count as near; below
    // magnitude 1 the bound stays 1e-6.
    return Math.abs(a - b) <= 1e-6 * Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
  }
}
