/*
 * Wraps a native placeholder controller handle and exposes operations on placeholder content:
 * adding one from an input file inside a rectangle, updating it, reading and writing its user data
 * and visibility, and testing whether a selection is a placeholder. Each method checks that the
 * handle is open and calls native code. It then calls keepAlive on the selection argument and on
 * itself, so neither wrapper can be finalized during the native call. Closing zeroes the handle
 * before destroying it, so a second close or a later finalize does nothing.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import org.jetbrains.annotations.NotNull;

public class PlaceholderController implements AutoCloseable
{
  /**
   * Plain mutable flags handed to native code as one object by add; each flag starts false unless
   * the caller sets it.
   */
  public static class PlaceholderInteractivityOptions
  {
    public boolean selectOnTapAllowed;
    public boolean selectOnLassoAllowed;
    public boolean resizeAllowed;
    public boolean rotationAllowed;
    public boolean keepAspectRatio;
  }

  long nativeRef;

  PlaceholderController(long nativeRef)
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
      NativeFunctions.destroyPlaceholderController(nativeRef);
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
      nativeRef = 0;
      NativeFunctions.destroyPlaceholderController(objectRef);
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

  @NotNull
  public final ContentBlock add(@NotNull Rectangle box, @NotNull String inputFile, @NotNull MimeType mimeType, @NotNull String userData, boolean selectOnAdd, @NotNull PlaceholderInteractivityOptions interactivityOptions)
  {
    checkNotClosed();
    // The MIME type is passed as its int value, and the returned ContentBlock comes straight from
    // the native call.
    final ContentBlock placeholder = NativeFunctions.placeholderControllerAdd(nativeRef, box, inputFile, mimeType.value(), userData, selectOnAdd, interactivityOptions);
    keepAlive();
    return placeholder;
  }

  public final void update(@NotNull ContentSelection placeholder, @NotNull Rectangle box, @NotNull String inputFile, @NotNull MimeType mimeType, @NotNull String userData)
  {
    checkNotClosed();
    // A null placeholder is sent as handle 0 instead of throwing here, so native code decides what
    // happens in that case.
    NativeFunctions.placeholderControllerUpdate(nativeRef, placeholder == null ? 0 : placeholder.nativeRef, box, inputFile, mimeType.value(), userData);
    if (placeholder != null)
    {
      // Touching the selection after the call keeps its handle reachable for the whole native
      // call, the same role keepAlive plays for this controller.
      placeholder.keepAlive();
    }
    keepAlive();
  }

  public final void setUserData(@NotNull ContentSelection placeholder, @NotNull String userData)
  {
    checkNotClosed();
    NativeFunctions.placeholderControllerSetUserData(nativeRef, placeholder == null ? 0 : placeholder.nativeRef, userData);
    if (placeholder != null)
    {
      placeholder.keepAlive();
    }
    keepAlive();
  }

  @NotNull
  public final String getUserData(@NotNull ContentSelection placeholder)
  {
    checkNotClosed();
    final String userData = NativeFunctions.placeholderControllerGetUserData(nativeRef, placeholder == null ? 0 : placeholder.nativeRef);
    if (placeholder != null)
    {
      placeholder.keepAlive();
    }
    keepAlive();
    return userData;
  }

  public final void setVisible(@NotNull ContentSelection placeholder, boolean visible)
  {
    checkNotClosed();

    NativeFunctions.placeholderControllerSetVisible(nativeRef, placeholder == null ? 0 : placeholder.nativeRef, visible);
    if (placeholder != null)
    {
      placeholder.keepAlive();
    }
    keepAlive();
  }

  public final boolean isVisible(@NotNull ContentSelection placeholder)
  {
    checkNotClosed();
    final boolean visible = NativeFunctions.placeholderControllerIsVisible(nativeRef, placeholder == null ? 0 : placeholder.nativeRef);
    if (placeholder != null)
    {
      placeholder.keepAlive();
    }
    keepAlive();
    return visible;
  }

  public final boolean isPlaceholder(@NotNull ContentSelection selection)
  {
    checkNotClosed();
    // The argument can be any content selection, not only a placeholder, so a false result is an
    // expected answer.
    final boolean placeholder = NativeFunctions.placeholderControllerIsPlaceholder(nativeRef, selection == null ? 0 : selection.nativeRef);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
    return placeholder;
  }
}
