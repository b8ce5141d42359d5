package com.evtatec.iink;

import com.evtatec.iink.graphics.Transform;

import org.jetbrains.annotations.NotNull;

/**
 * Handwriting generator results.
 */
public class HandwritingResult implements AutoCloseable
{
  /**
   * Takes ownership of the native handle. A zero handle gives an already closed result whose
   * methods throw IllegalStateException.
   */
  HandwritingResult(long nativeRef)
  {
    this.nativeRef = nativeRef;
  }

  @Override
  protected void finalize() throws Throwable
  {
    synchronized (this)
    {
    }
    if (nativeRef != 0)
    {
      NativeFunctions.destroyHandwritingResult(nativeRef);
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
      long objectRef = nativeRef;
      // The field is cleared before destruction, so the close in onPartialResult and a later user
      // close or finalize do not destroy the handle twice.
      nativeRef = 0;
      NativeFunctions.destroyHandwritingResult(objectRef);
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

  private void checkNotClosed()
  {
    if (nativeRef == 0)
    {
      throw new IllegalStateException(getClass().getName() + " closed");
    }
  }

  long nativeRef;

  /**
   * Converts the result to pointer events, using the given view transform.
   *
   * @param viewTransform the view transform
   * @return an array of PointerEvent
   */
  @NotNull
  @SuppressWarnings("unused")
  public final PointerEvent[] toPointerEvents(@NotNull Transform viewTransform)
  {
    checkNotClosed();
    PointerEvent[] ret = NativeFunctions.handwritingResultToPointerEvents(nativeRef, viewTransform);
    keepAlive();
    return ret;
  }
}
