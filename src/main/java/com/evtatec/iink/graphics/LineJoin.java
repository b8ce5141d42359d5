/*
 * Lists the three shapes drawn where two segments of a stroked path meet.
 */
package com.evtatec.iink.graphics;

public enum LineJoin
{
  MITER, ROUND, BEVEL
}
