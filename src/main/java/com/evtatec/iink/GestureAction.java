/*
 * Lists three outcomes for a gesture: add stroke, apply, ignore.
 */
package com.evtatec.iink;

public enum GestureAction
{
  ADD_STROKE, APPLY_GESTURE, IGNORE
}
