/*
 * Lists four text formats: two heading levels, paragraph and bullet.
 */
package com.evtatec.iink;

public enum TextFormat
{
  H1, H2, PARAGRAPH, LIST_BULLET
}
