/*
 * Wraps one Rectangle in a final field; ContentTest's provider returns one per character, each 3
 * wide and 5 high.
 */
package com.evtatec.iink.text;

import com.evtatec.iink.graphics.Rectangle;

import org.jetbrains.annotations.NotNull;

/**
 * The metrics of one glyph: its bounding box in the laid out text.
 */
public class GlyphMetrics
{
  @NotNull
  public final Rectangle boundingBox;

  public GlyphMetrics(@NotNull Rectangle boundingBox)
  {
    this.boundingBox = boundingBox;
  }
}
