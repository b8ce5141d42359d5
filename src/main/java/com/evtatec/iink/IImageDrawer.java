package com.evtatec.iink;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Defines the interface to an <strong>image drawer</strong>
 * object used to draw the content.
 */
public interface IImageDrawer extends IRenderTarget
{
  /**
   * Prepare an off-screen image to draw to
   * @param width the width
   * @param height the height
   */
  void prepareImage(int width, int height);

  /**
   * Dumps the prepared image to disk
   * @param path the path of the file to save the snapshot to
   * @throws java.io.IOException
   */
  void saveImage(@NotNull String path) throws IOException;
}
