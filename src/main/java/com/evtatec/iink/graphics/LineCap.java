/*
 * Lists the three shapes a stroked line can take at its open ends.
 */
package com.evtatec.iink.graphics;

public enum LineCap
{
  BUTT, ROUND, SQUARE
}
