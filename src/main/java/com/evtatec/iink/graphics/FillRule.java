/*
 * Lists the two path fill rules, nonzero and even-odd.
 */
package com.evtatec.iink.graphics;

public enum FillRule
{
  NONZERO, EVENODD
}
