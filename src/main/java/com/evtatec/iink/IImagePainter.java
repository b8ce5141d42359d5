package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Interface that should be implemented to paint an image based on a canvas.
 */
public interface IImagePainter
{
  /**
   * Called before creating a canvas.
   * <p>This method can be used to allocate some implementation-specific graphics
   * resources.
   *
   * @param imageWidth  the image pixel width
   * @param imageHeight the image pixel height
   * @param dpi         image target dpi
   */
  void prepareImage(int imageWidth, int imageHeight, float dpi);

  /**
   * Called to complete the current image.
   * <p>This method should write current graphic resources to the file specified
   * by <b>fileName</b>
   *
   * @param fileName the path to the image file
   * @throws IOException
   */
  void saveImage(@NotNull String fileName) throws IOException;

  /**
   * Creates a canvas on which the image will be drawn.
   *
   * @return the canvas
   */
  ICanvas createCanvas();
}
