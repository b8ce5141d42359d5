/*
 * Feeds pointer input to a native recognizer and reads results back. Input comes in one point at a
 * time through pointerDown, pointerMove, pointerUp and pointerCancel, or as a batch of
 * PointerEvents, and results come back as text in a chosen MIME type. The constructor creates the
 * native recognizer from an engine handle and then wraps its configuration; close releases that
 * configuration before the recognizer. Registered listeners get resultChanged and onError
 * notifications through the package-private methods of the same names. Each native call is
 * followed by keepAlive, so the wrapper cannot be finalized mid-call.
 */
package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Recognizer implements AutoCloseable
{
  long nativeRef;
  @NotNull
  private final Engine engine;
  @NotNull
  private final ListenerList<IRecognizerListener> listeners;
  @NotNull
  private final Configuration configuration;

  Recognizer(@NotNull Engine engine, float scaleX, float scaleY, @NotNull String type)
  {
    this.engine = engine;
    // nativeRef must be assigned before the next line, which asks the native recognizer for its
    // configuration handle; this wrapper itself is also passed to the native constructor.
    nativeRef = NativeFunctions.createRecognizer(engine.nativeRef, scaleX, scaleY, type, this);
    listeners = new ListenerList<>();
    configuration = new Configuration(NativeFunctions.recognizerGetConfiguration(nativeRef));
  }

  @Override
  protected void finalize() throws Throwable
  {
    synchronized (this)
    {
    }
    if (nativeRef != 0)
    {
      NativeFunctions.destroyRecognizer(nativeRef);
      nativeRef = 0;
    }
  }

  synchronized void keepAlive()
  {
  }

  @Override
  public final void close()
  {
    if (nativeRef != 0)
    {
      // The configuration wrapper is closed first, while the recognizer handle it came from still
      // exists; finalize releases only the recognizer.
      configuration.close();
      long objectRef = nativeRef;
      nativeRef = 0;
      NativeFunctions.destroyRecognizer(objectRef);
    }
    keepAlive();
  }

  public final boolean isClosed()
  {
    return nativeRef == 0;
  }

  private void checkNotClosed()
  {
    if (nativeRef == 0)
      throw new IllegalStateException(getClass().getName() + " closed");
  }

  final void resultChanged(@NotNull String mime)
  {
    // Notifies each registered listener in turn, passing this recognizer and the result MIME type
    // string.
    listeners.forEach(listener -> listener.resultChanged(this, mime));
  }

  final void onError(@NotNull RecognizerError error, @NotNull String message)
  {
    listeners.forEach(listener -> listener.onError(this, error, message));
  }

  @NotNull
  public final Engine getEngine()
  {
    return engine;
  }

  public final void addListener(@NotNull IRecognizerListener listener)
  {
    // Listener methods touch only the Java list, so they skip keepAlive but still refuse to run
    // once the recognizer is closed.
    checkNotClosed();
    listeners.add(listener);
  }

  public final void removeListener(@NotNull IRecognizerListener listener)
  {
    checkNotClosed();
    listeners.remove(listener);
  }

  public final void applyConfiguration()
  {
    checkNotClosed();
    NativeFunctions.recognizerApplyConfiguration(nativeRef);
    keepAlive();
  }

  public final void clear()
  {
    checkNotClosed();
    NativeFunctions.recognizerClear(nativeRef);
    keepAlive();
  }

  public float getScaleX()
  {
    checkNotClosed();
    final float scaleX = NativeFunctions.recognizerGetScaleX(nativeRef);
    keepAlive();
    return scaleX;
  }

  public float getScaleY()
  {
    checkNotClosed();
    final float scaleY = NativeFunctions.recognizerGetScaleY(nativeRef);
    keepAlive();
    return scaleY;
  }

  @Nullable
  public final String pointerDown(float x, float y, long t, float f)
  {
    checkNotClosed();
    // The returned id may be null, as annotated.
    final String id = NativeFunctions.recognizerPointerDown(nativeRef, x, y, t, f);
    keepAlive();
    return id;
  }

  public final void pointerMove(float x, float y, long t, float f)
  {
    checkNotClosed();
    NativeFunctions.recognizerPointerMove(nativeRef, x, y, t, f);
    keepAlive();
  }

  public final void pointerUp(float x, float y, long t, float f)
  {
    checkNotClosed();
    NativeFunctions.recognizerPointerUp(nativeRef, x, y, t, f);
    keepAlive();
  }

  public final void pointerCancel()
  {
    checkNotClosed();
    NativeFunctions.recognizerPointerCancel(nativeRef);
    keepAlive();
  }

  public final void pointerEvents(@NotNull PointerEvent[] events)
  {
    checkNotClosed();
    // The closed check runs first, so on a closed recognizer a null array raises
    // IllegalStateException, not this NullPointerException.
    if (events == null)
      throw new NullPointerException("Event array is required");

    NativeFunctions.recognizerPointerEvents(nativeRef, events);
    keepAlive();
  }

  public final boolean isIdle()
  {
    checkNotClosed();
    final boolean idle = NativeFunctions.recognizerIsIdle(nativeRef);
    keepAlive();
    return idle;
  }

  public final void waitForIdle()
  {
    checkNotClosed();
    NativeFunctions.recognizerWaitForIdle(nativeRef);
    keepAlive();
  }

  @NotNull
  public final Configuration getConfiguration()
  {
    checkNotClosed();

    // Always the same Configuration instance made in the constructor; after close it is a closed
    // wrapper.
    return configuration;
  }

  @NotNull
  public final MimeType[] getSupportedResultMimeTypes()
  {
    checkNotClosed();
    int[] intTypes = NativeFunctions.recognizerGetSupportedResultMimeTypes(nativeRef);
    MimeType[] mimeTypes = new MimeType[intTypes.length];
    for (int i = 0; i < mimeTypes.length; i++)
    {
      // Native code reports types as ints, and each is mapped back with MimeType.forValue in the
      // native order.
      mimeTypes[i] = MimeType.forValue(intTypes[i]);
    }
    keepAlive();
    return mimeTypes;
  }

  @NotNull
  public final String getResult(@NotNull MimeType mimeType)
  {
    checkNotClosed();
    if (mimeType == null)
      throw new NullPointerException("Mime type required");
    // Non-textual types are rejected here, before any native call, since the result is returned as
    // a String.
    if (!mimeType.isTextual())
      throw new IllegalArgumentException("Needs textual output format");
    final String result = NativeFunctions.recognizerGetResult(nativeRef, mimeType.value());
    keepAlive();
    return result;
  }

  @NotNull
  @Override
  public String toString()
  {
    String description = getClass().getSimpleName() + " ";
    // A closed recognizer still produces text, for example "Recognizer closed", instead of
    // throwing from checkNotClosed.
    if (!isClosed())
    {
      description += NativeFunctions.recognizerToString(nativeRef);
    }
    else
    {
      description += "closed";
    }
    keepAlive();
    return description;
  }
}
