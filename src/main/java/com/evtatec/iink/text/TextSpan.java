/*
 * Holds a half-open character range and its Style; ContentTest reads the font size from the first
 * span's style.
 */
package com.evtatec.iink.text;

import com.evtatec.iink.graphics.Style;

import org.jetbrains.annotations.NotNull;

/**
 * A range of characters of a text, [beginPosition, endPosition), drawn with one style.
 */
public class TextSpan
{
  public final int beginPosition;
  /**
   * Exclusive, so a span covering all of "abcd" has begin 0 and end 4.
   */
  public final int endPosition;
  @NotNull
  public final Style style;

  public TextSpan(int beginPosition, int endPosition, @NotNull Style style)
  {
    this.beginPosition = beginPosition;
    this.endPosition = endPosition;
    this.style = style;
  }
}
