/*
 * Adds a query that returns a non-null glyph metrics array for a text and its spans.
 */
package com.evtatec.iink.text;

import org.jetbrains.annotations.NotNull;

public interface IFontMetricsProvider2 extends IFontMetricsProvider
{
  @NotNull
  GlyphMetrics[] getGlyphMetrics(@NotNull Text text, @NotNull TextSpan[] spans);
}
