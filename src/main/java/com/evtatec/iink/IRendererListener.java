package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;

/**
 * Listener interface for the {@link Renderer} states.
 */
public interface IRendererListener
{
  /**
   * Notifies the listener that the renderer view transform has been changed.
   *
   * @param renderer the renderer whose view transform changed.
   */
  void viewTransformChanged(@NotNull Renderer renderer);
}
