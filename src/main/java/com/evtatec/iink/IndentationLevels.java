/*
 * Holds three final ints that are set once by the constructor; nothing in the class orders them or
 * checks them against each other.
 */
package com.evtatec.iink;

/**
 * The indentation levels that an indentation action can reach for a selection: the lowest and
 * highest levels found in it, and the highest level allowed.
 */
public class IndentationLevels
{
  public final int low;
  public final int high;
  public final int max;

  public IndentationLevels(int low, int high, int max)
  {
    this.low = low;
    this.high = high;
    this.max = max;
  }
}
