package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;

/**
 * A profile builder used to create, load or store handwriting profiles.
 */
public class HandwritingProfileBuilder implements AutoCloseable
{
  /**
   * Reads the generator's handle once. createHandwritingProfileBuilder checks that the generator
   * is open before calling this.
   */
  HandwritingProfileBuilder(@NotNull HandwritingGenerator generator)
  {
    nativeRef = NativeFunctions.createHandwritingProfileBuilder(generator.nativeRef);
  }

  @Override
  protected void finalize() throws Throwable
  {
    // This empty block synchronizes with keepAlive, so the finalizer sees the latest nativeRef.
    synchronized (this)
    {
    }
    if (nativeRef != 0)
    {
      NativeFunctions.destroyHandwritingProfileBuilder(nativeRef);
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
      // The field is cleared before destruction, so repeated close or a later finalize never
      // destroys the handle twice.
      long objectRef = nativeRef;
      nativeRef = 0;
      NativeFunctions.destroyHandwritingProfileBuilder(objectRef);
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
   * The number of predefined profiles, see {@link #getPredefinedProfileAt(int)}.
   *
   * @return The number of predefined profiles
   */
  @SuppressWarnings("unused")
  public final int getPredefinedProfileCount()
  {
    checkNotClosed();
    int ret = NativeFunctions.handwritingProfileBuilderGetPredefinedProfileCount(nativeRef);
    keepAlive();
    return ret;
  }

  /**
   * Get a predefined profile by index.
   *
   * @param index of the predefined profile
   * @return The predefined profile at the given index
   */
  @NotNull
  @SuppressWarnings("unused")
  public final HandwritingProfile getPredefinedProfileAt(int index)
  {
    checkNotClosed();
    // Each call wraps the native profile in a new HandwritingProfile, which destroys its handle
    // when closed or finalized.
    HandwritingProfile ret = new HandwritingProfile(NativeFunctions.handwritingProfileBuilderGetPredefinedProfileAt(nativeRef, index));
    keepAlive();
    return ret;
  }

  /**
   * Creates a handwriting profile from the content of a selection.
   */
  @NotNull
  @SuppressWarnings("unused")
  public final HandwritingProfile createFromSelection(@NotNull ContentSelection selection)
  {
    checkNotClosed();
    if (selection == null)
    {
      throw new IllegalArgumentException("selection is null");
    }
    // A closed selection holds handle 0. Rejecting it here raises IllegalArgumentException instead
    // of handing 0 to native code.
    if (selection.isClosed())
    {
      throw new IllegalArgumentException("selection is closed");
    }
    HandwritingProfile ret = new HandwritingProfile(NativeFunctions.handwritingProfileBuilderCreateFromSelection(nativeRef, ((selection == null) ? 0L : selection.nativeRef)));
    // Keeps the selection reachable until the native call has finished with its handle.
    selection.keepAlive();
    keepAlive();
    return ret;
  }

  /**
   * Creates a handwriting profile from the content of a file.
   */
  @NotNull
  @SuppressWarnings("unused")
  public final HandwritingProfile createFromFile(@NotNull String fileName)
  {
    checkNotClosed();
    if (fileName == null)
    {
      throw new IllegalArgumentException("fileName is null");
    }
    HandwritingProfile ret = new HandwritingProfile(NativeFunctions.handwritingProfileBuilderCreateFromFile(nativeRef, fileName));
    keepAlive();
    return ret;
  }

  /**
   * Load a profile from a file.
   */
  @NotNull
  @SuppressWarnings("unused")
  public final HandwritingProfile load(@NotNull String fileName)
  {
    checkNotClosed();
    if (fileName == null)
    {
      throw new IllegalArgumentException("fileName is null");
    }
    HandwritingProfile ret = new HandwritingProfile(NativeFunctions.handwritingProfileBuilderLoad(nativeRef, fileName));
    keepAlive();
    return ret;
  }

  /**
   * Save a profile to a file.
   */
  @SuppressWarnings("unused")
  public final void store(@NotNull HandwritingProfile profile, @NotNull String fileName)
  {
    checkNotClosed();
    if (profile == null)
    {
      throw new IllegalArgumentException("profile is null");
    }
    // Same rule as for a selection: a closed profile would pass handle 0, so it is rejected before
    // any native call.
    if (profile.isClosed())
    {
      throw new IllegalArgumentException("profile is closed");
    }
    if (fileName == null)
    {
      throw new IllegalArgumentException("fileName is null");
    }
    NativeFunctions.handwritingProfileBuilderStore(nativeRef, profile.nativeRef, fileName);
    if (profile != null)
    {
      // Keeps the profile reachable until the native store has finished with its handle.
      profile.keepAlive();
    }
    keepAlive();
  }
}
