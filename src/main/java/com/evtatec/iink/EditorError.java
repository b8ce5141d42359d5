/*
 * Lists the one editor error value, an invalid gesture.
 */
package com.evtatec.iink;

public enum EditorError
{
  INVALID_GESTURE
}
