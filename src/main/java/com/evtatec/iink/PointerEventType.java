/*
 * Lists four pointer event kinds: down, move, up and cancel.
 */
package com.evtatec.iink;

public enum PointerEventType
{
  DOWN, MOVE, UP, CANCEL
}
