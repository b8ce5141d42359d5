/*
 * Writes the outline of an array of ink points into a supplied IPath.
 */
package com.evtatec.iink.graphics;

import org.jetbrains.annotations.NotNull;

public interface IStroker {

  boolean isFill();

  void stroke(@NotNull InkPoint[] inkPoints, float width, float scale, @NotNull IPath path);
}
