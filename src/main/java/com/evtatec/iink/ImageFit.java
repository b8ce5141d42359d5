/*
 * Lists the single image fit mode, which is stretch.
 */
package com.evtatec.iink;

public enum ImageFit
{
  STRETCH
}
