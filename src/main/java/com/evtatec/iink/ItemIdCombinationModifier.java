/*
 * Lists three ways to combine item id sets: union, intersection, difference.
 */
package com.evtatec.iink;

public enum ItemIdCombinationModifier
{
  UNION, INTERSECTION, DIFFERENCE
}
