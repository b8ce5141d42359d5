package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ContentSelection class represents a selection in an ink document.
 */
public class ContentSelection implements AutoCloseable {
  /**
   * Also used by ContentBlock, whose close and finalizer replace the ones here. A value of 0 means
   * closed.
   */
  long nativeRef;

  ContentSelection(long nativeRef) {
    this.nativeRef = nativeRef;
  }

  @Override
  protected void finalize() throws Throwable {
    // Waits for any keepAlive in progress before nativeRef is read.
    synchronized (this) {}
    if (nativeRef != 0) {
      NativeFunctions.destroyContentSelection(nativeRef);
      nativeRef = 0;
    }
  }

  synchronized void keepAlive() {}

  /**
   * Release the ContentSelection.
   * <p>
   * The related C++ object is deleted.
   */
  @Override
  public void close() {
    // Not final, so ContentBlock can release its handle with its own destroy call. Clearing
    // nativeRef first makes close idempotent.
    if (nativeRef != 0) {
      long objectRef = nativeRef;
      nativeRef = 0;
      NativeFunctions.destroyContentSelection(objectRef);
    }
    keepAlive();
  }

  public boolean isClosed() {
    return nativeRef == 0;
  }

  /**
   * Package-private and overridable; ContentBlock supplies its own check.
   */
  void checkNotClosed() {
    if (nativeRef == 0)
      throw new IllegalStateException(getClass().getName() + " closed");
  }

  /**
   * Get the part of this selection.
   * @return the part this selection
   */
  @Nullable
  public ContentPart getPart() {
    checkNotClosed();
    ContentPart part = NativeFunctions.contentSelectionGetPart(nativeRef);
    keepAlive();
    return part;
  }

  /**
   * Is this Selection valid?
   * @return true if valid, false otherwise.
   */
  public boolean isValid() {
    checkNotClosed();
    final boolean valid = NativeFunctions.contentSelectionIsValid(nativeRef);
    keepAlive();
    return valid;
  }

  /**
   * Get a basic information string about the selection.
   * @return a basic information string about the selection.
   */
  @NotNull
  @Override
  public String toString() {
    String description = getClass().getSimpleName() + " ";
    if (!isClosed())
      description += NativeFunctions.contentSelectionToString(nativeRef);
    else
      description += "closed";
    keepAlive();
    return description;
  }
}
