/*
 * Declares a single measuring call; ContentTest's IFontMetricsProvider2 also declares it but
 * throws from it, because getGlyphMetrics is the call made there.
 */
package com.evtatec.iink.text;

import com.evtatec.iink.graphics.Rectangle;

import org.jetbrains.annotations.NotNull;

/**
 * Measures text for the engine: one bounding box per character of the text, laid out with its spans.
 */
public interface IFontMetricsProvider
{
  @NotNull
  Rectangle[] getCharacterBoundingBoxes(@NotNull Text text, @NotNull TextSpan[] spans);
}
