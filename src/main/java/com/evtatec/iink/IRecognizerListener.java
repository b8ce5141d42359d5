package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;

/**
 * Listener interface for the {@link Recognizer} states.
 */
public interface IRecognizerListener
{

  /**
   * A new result is available.
   *
   * @param recognizer the Recognizer for which the result is available.
   * @param mime       the mime of the new result.
   */
  void resultChanged(@NotNull Recognizer recognizer, @NotNull String mime);

  /**
   * A recognition error occurred.
   *
   * @param recognizer the Recognizer which failed.
   * @param code       the error code.
   * @param message    the error description.
   */
  void onError(@NotNull Recognizer recognizer, @NotNull RecognizerError code, @NotNull String message);
}
