/*
 * Wraps one final String; spans refer to its characters by position.
 */
package com.evtatec.iink.text;

import org.jetbrains.annotations.NotNull;

/**
 * A text to measure.
 */
public class Text
{
  @NotNull
  public final String label;

  public Text(@NotNull String label)
  {
    this.label = label;
  }
}
