package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A handwriting generator.
 *
 * <p>The generator produces a handwritten representation of a text input.
 * <p>Input is given to the generator using the {@link #add(String, MimeType)} method,
 * within a session opened by {@link #start(String, HandwritingProfile, ParameterSet)}
 * and closed by {@link #end()} or {@link #cancel()}.
 * <p>Use {@link IHandwritingGeneratorListener}/{@link #setListener(IHandwritingGeneratorListener)}
 * to be notified of results and errors.
 * <p>Handwriting profiles are obtained through {@link #createHandwritingProfileBuilder()}.
 */
public class HandwritingGenerator implements AutoCloseable
{
  /**
   * Creates the native generator for this engine and passes this object, so native code can
   * deliver the on* notifications below.
   */
  HandwritingGenerator(@NotNull final Engine engine)
  {
    // Native code gets this object before the listener list is assigned on the next line. A
    // notification during this call would see a null list, which is why the on* methods check for
    // null.
    nativeRef = NativeFunctions.createHandwritingGenerator(engine.nativeRef, this);
    listeners = new ListenerList<>();
  }

  /**
   * Destroys the native generator if close was never called. The handle is zeroed afterwards, so
   * it is destroyed at most once.
   */
  @Override
  protected void finalize() throws Throwable
  {
    // This empty block synchronizes with keepAlive, so the finalizer sees the latest nativeRef
    // written by another thread.
    synchronized (this)
    {
    }
    if (nativeRef != 0)
    {
      NativeFunctions.destroyHandwritingGenerator(nativeRef);
      nativeRef = 0;
    }
  }

  /**
   * Empty on purpose. Every method calls it after its native call, which keeps this object
   * reachable until that call returns. The finalizer therefore cannot destroy the native generator
   * while native code still uses it.
   */
  synchronized void keepAlive()
  {
  }

  @Override
  public final void close()
  {
    if (nativeRef != 0)
    {
      // The field is cleared before destruction, so a second close, isClosed or a later finalize
      // sees 0 and never destroys the same handle twice.
      long objectRef = nativeRef;
      nativeRef = 0;
      NativeFunctions.destroyHandwritingGenerator(objectRef);
    }
    keepAlive();
  }

  /**
   * Returns true if the object is already closed.
   */
  public final boolean isClosed()
  {
    return nativeRef == 0;
  }

  /**
   * Every public method calls this first, so after close a call throws IllegalStateException
   * instead of passing handle 0 to native code.
   */
  private void checkNotClosed()
  {
    if (nativeRef == 0)
    {
      throw new IllegalStateException(getClass().getName() + " closed");
    }
  }

  /**
   * Zero means closed; any other value is the native handle owned by this object.
   */
  long nativeRef;
  @NotNull
  private final ListenerList<IHandwritingGeneratorListener> listeners;

  /**
   * Set a listener for handwriting generation events.
   *
   * @param listener to plug in; it is removed if null
   */
  @SuppressWarnings("unused")
  public final void setListener(@Nullable IHandwritingGeneratorListener listener)
  {
    checkNotClosed();
    // Passing null removes the current listener.
    listeners.set(listener);
  }

  /**
   * Creates a handwriting profile builder.
   *
   * @return a HandwritingProfileBuilder object
   */
  @NotNull
  @SuppressWarnings("unused")
  public final HandwritingProfileBuilder createHandwritingProfileBuilder()
  {
    checkNotClosed();
    // The builder owns a separate native object derived from this generator's handle; the caller
    // must close it.
    HandwritingProfileBuilder ret = new HandwritingProfileBuilder(this);
    keepAlive();
    return ret;
  }

  /**
   * The list of supported input content types.
   *
   * @return the list of supported input content types
   */
  @NotNull
  @SuppressWarnings("unused")
  public final String[] getSupportedContentTypes()
  {
    checkNotClosed();
    String[] ret = NativeFunctions.handwritingGeneratorGetSupportedContentTypes(nativeRef);
    keepAlive();
    return ret;
  }

  /**
   * Starts the handwriting generation.
   *
   * @param contentType           The content type of the given input.
   * @param profile               The handwriting profile which describes how the input is written.
   * @param overrideConfiguration The configuration overriding the default one, or null.
   */
  @SuppressWarnings("unused")
  public final void start(@NotNull String contentType, @NotNull HandwritingProfile profile, @Nullable ParameterSet overrideConfiguration)
  {
    checkNotClosed();
    // A null override configuration is passed to native code as handle 0.
    NativeFunctions.handwritingGeneratorStart(nativeRef, contentType, profile.nativeRef, ((overrideConfiguration == null) ? 0L : overrideConfiguration.nativeRef));
    if (profile != null)
    {
      // Keeps the profile reachable until the native start returns, so its finalizer cannot
      // destroy the profile handle mid-call.
      profile.keepAlive();
    }
    if (overrideConfiguration != null)
    {
      overrideConfiguration.keepAlive();
    }
    keepAlive();
  }

  /**
   * The list of supported input mime types for the given content type.
   *
   * @param contentType the content type for which to get the supported mime types
   */
  @NotNull
  @SuppressWarnings("unused")
  public final MimeType[] getSupportedMimeTypes(@NotNull String contentType)
  {
    checkNotClosed();
    // Native code returns integer codes, not MimeType values.
    int[] intTypes = NativeFunctions.handwritingGeneratorGetSupportedMimeTypes(nativeRef, contentType);
    MimeType[] mimeTypes = new MimeType[intTypes.length];
    for (int i = 0; i < mimeTypes.length; i++)
    {
      // Each code is mapped back through MimeType.forValue, keeping the native order and length.
      mimeTypes[i] = MimeType.forValue(intTypes[i]);
    }
    keepAlive();
    return mimeTypes;
  }

  /**
   * Add input to the running handwriting generation.
   *
   * @param input    A text to be converted to handwriting
   * @param mimeType The mime type of the input
   */
  @SuppressWarnings("unused")
  public final void add(@NotNull String input, @NotNull MimeType mimeType)
  {
    checkNotClosed();
    NativeFunctions.handwritingGeneratorAdd(nativeRef, input, mimeType.value());
    keepAlive();
  }

  /**
   * Finishes the current handwriting generation session.
   */
  @SuppressWarnings("unused")
  public final void end()
  {
    checkNotClosed();
    NativeFunctions.handwritingGeneratorEnd(nativeRef);
    keepAlive();
  }

  /**
   * Cancels the current handwriting generation session.
   */
  @SuppressWarnings("unused")
  public final void cancel()
  {
    checkNotClosed();
    NativeFunctions.handwritingGeneratorCancel(nativeRef);
    keepAlive();
  }

  /**
   * Checks whether the generation process is ended.
   */
  @SuppressWarnings("unused")
  public final boolean isIdle()
  {
    checkNotClosed();
    boolean ret = NativeFunctions.handwritingGeneratorIsIdle(nativeRef);
    keepAlive();
    return ret;
  }

  /**
   * Waits for generation process to end.
   */
  @SuppressWarnings("unused")
  public final void waitForIdle()
  {
    checkNotClosed();
    NativeFunctions.handwritingGeneratorWaitForIdle(nativeRef);
    keepAlive();
  }

  /**
   * Returns the current result of the generation.
   *
   * @return The current result
   */
  @NotNull
  @SuppressWarnings("unused")
  public final HandwritingResult getResult()
  {
    checkNotClosed();
    HandwritingResult ret = NativeFunctions.handwritingGeneratorGetResult(nativeRef);
    keepAlive();
    return ret;
  }

  /**
   * Loads the resources needed by the generator.
   */
  @SuppressWarnings("unused")
  public final void loadResource()
  {
    checkNotClosed();
    NativeFunctions.handwritingGeneratorLoadResource(nativeRef);
    keepAlive();
  }

  /**
   * Normalizes the given input.
   *
   * @param contentType           The content type of the input.
   * @param label                 A text to be normalized.
   * @param mimeType              The mime type of the text.
   * @param overrideConfiguration The configuration overriding the default one, or null.
   * @return the normalized text
   */
  @SuppressWarnings("unused")
  public final String normalize(@NotNull String contentType, @NotNull String label, @NotNull MimeType mimeType, @Nullable ParameterSet overrideConfiguration)
  {
    checkNotClosed();
    // As in start, a null override configuration becomes handle 0.
    String ret = NativeFunctions.handwritingGeneratorNormalize(nativeRef, label, contentType, mimeType.value(), ((overrideConfiguration == null) ? 0L : overrideConfiguration.nativeRef));
    if (overrideConfiguration != null)
    {
      overrideConfiguration.keepAlive();
    }
    keepAlive();
    return ret;
  }

  // Notifications forwarded to the registered listener
  final void onPartialResult(@NotNull final HandwritingResult result)
  {
    // Null only if native code calls back during the constructor, before the list is assigned.
    if (listeners != null)
    {
      listeners.forEach(new ListenerList.Consumer<IHandwritingGeneratorListener>()
                        {
                          @Override
                          public void accept(IHandwritingGeneratorListener element)
                          {
                            element.onPartialResult(HandwritingGenerator.this, result);
                          }
                        }
      );
    }
    // The result is closed here even when no listener is set. A listener must not keep the result
    // or use it after its callback returns.
    result.close();
  }

  final void onEnd()
  {
    if (listeners != null)
    {
      listeners.forEach(new ListenerList.Consumer<IHandwritingGeneratorListener>()
                        {
                          @Override
                          public void accept(IHandwritingGeneratorListener element)
                          {
                            element.onEnd(HandwritingGenerator.this);
                          }
                        }
      );
    }
  }

  final void onError(@NotNull final HandwritingGeneratorError code, @NotNull final String message)
  {
    if (listeners != null)
    {
      listeners.forEach(new ListenerList.Consumer<IHandwritingGeneratorListener>()
                        {
                          @Override
                          public void accept(IHandwritingGeneratorListener element)
                          {
                            element.onError(HandwritingGenerator.this, code, message);
                          }
                        }
      );
    }
  }

  final void onUnsupportedCharacter(@NotNull final String input, @NotNull final String character, final int codePointOffset)
  {
    if (listeners != null)
    {
      listeners.forEach(new ListenerList.Consumer<IHandwritingGeneratorListener>()
                        {
                          @Override
                          public void accept(IHandwritingGeneratorListener element)
                          {
                            element.onUnsupportedCharacter(HandwritingGenerator.this, input, character, codePointOffset);
                          }
                        }
      );
    }
  }
}
