/*
 * Lists four pointer device types: pen, touch, eraser and mouse.
 */
package com.evtatec.iink;

public enum PointerType
{
  PEN, TOUCH, ERASER, MOUSE
}
