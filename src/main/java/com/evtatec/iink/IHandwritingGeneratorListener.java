package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;

/**
 * A listener for usage with the {@link HandwritingGenerator} class.
 */
public interface IHandwritingGeneratorListener
{
  /**
   * Invoked when a partial result of the generation is received.
   * <p>The result is closed once the callback returns.
   *
   * @param generator the generator.
   * @param result    the handwriting result.
   */
  void onPartialResult(@NotNull HandwritingGenerator generator, @NotNull HandwritingResult result);

  /**
   * Invoked when the generation has ended.
   *
   * @param generator which is done
   */
  void onEnd(@NotNull HandwritingGenerator generator);

  /**
   * Invoked when an error occurs during generation.
   *
   * @param generator which had an error
   * @param code      identifier
   * @param message   description
   */
  void onError(@NotNull HandwritingGenerator generator, @NotNull HandwritingGeneratorError code, @NotNull String message);

  /**
   * Invoked when the input contains an unsupported character.
   *
   * @param generator       the generator
   * @param input           which contains the character
   * @param character       the unsupported character
   * @param codePointOffset of the character in error
   */
  void onUnsupportedCharacter(@NotNull HandwritingGenerator generator, @NotNull String input, @NotNull String character, int codePointOffset);
}
