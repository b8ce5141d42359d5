/*
 * Lists the same three outcomes as GestureAction, for offscreen gestures.
 */
package com.evtatec.iink;

public enum OffscreenGestureAction
{
  ADD_STROKE, APPLY_GESTURE, IGNORE
}
