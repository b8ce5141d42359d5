package com.evtatec.iink;

/**
 * Information describing how the input is written.
 *
 * <p>It can be retrieved using {@link HandwritingProfileBuilder} predefined profiles,
 * or built from existing handwriting with {@link HandwritingProfileBuilder#createFromSelection(ContentSelection)}
 * or {@link HandwritingProfileBuilder#createFromFile(String)}.
 */
public class HandwritingProfile implements AutoCloseable
{
  /**
   * Takes ownership of the given native handle. Close destroys it, or else the finalizer does. A
   * zero handle yields an object that is already closed.
   */
  HandwritingProfile(long nativeRef)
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
      NativeFunctions.destroyHandwritingProfile(nativeRef);
      nativeRef = 0;
    }
  }

  /**
   * Called after native calls that use this profile, so it stays reachable and its finalizer
   * cannot run until they return.
   */
  synchronized void keepAlive()
  {
  }

  @Override
  public final void close()
  {
    if (nativeRef != 0)
    {
      long objectRef = nativeRef;
      nativeRef = 0;
      NativeFunctions.destroyHandwritingProfile(objectRef);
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
}
