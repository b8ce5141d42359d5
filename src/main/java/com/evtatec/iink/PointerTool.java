/*
 * Lists four pointer tools: pen, hand, eraser and selector.
 */
package com.evtatec.iink;

public enum PointerTool
{
  PEN, HAND, ERASER, SELECTOR
}
