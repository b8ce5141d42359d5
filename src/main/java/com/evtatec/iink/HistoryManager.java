package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;

/**
 * The history manager.
 *
 * <p>The history manager defines methods for undo and redo operations, and
 * gives access to the undo/redo stack and the changesets between its entries.
 */
public class HistoryManager implements AutoCloseable
{
  /**
   * Wraps an existing native handle and owns it; close or the finalizer destroys it.
   */
  HistoryManager(long nativeRef)
  {
    this.nativeRef = nativeRef;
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
      NativeFunctions.destroyHistoryManager(nativeRef);
      nativeRef = 0;
    }
  }

  /**
   * Called after every native call, so this object stays reachable and is not finalized while
   * native code uses its handle.
   */
  synchronized void keepAlive()
  {
  }

  @Override
  public final void close()
  {
    if (nativeRef != 0)
    {
      // The field is cleared before destruction, so repeated close never destroys the handle
      // twice.
      long objectRef = nativeRef;
      nativeRef = 0;
      NativeFunctions.destroyHistoryManager(objectRef);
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
   * Apply an undo operation if possible.
   */
  @SuppressWarnings("unused")
  public final void undo()
  {
    checkNotClosed();
    NativeFunctions.historyManagerUndo(nativeRef);
    keepAlive();
  }

  /**
   * Apply a redo operation if possible.
   */
  @SuppressWarnings("unused")
  public final void redo()
  {
    checkNotClosed();
    NativeFunctions.historyManagerRedo(nativeRef);
    keepAlive();
  }

  /**
   * Get the undo/redo stack index.
   *
   * @return The current undo/redo stack index
   */
  @SuppressWarnings("unused")
  public final int getUndoRedoStackIndex()
  {
    checkNotClosed();
    int ret = NativeFunctions.historyManagerGetUndoRedoStackIndex(nativeRef);
    keepAlive();
    return ret;
  }

  // Low level API

  /**
   * Get the number of possible undo operations.
   *
   * @return the possible undo count
   * @see #getUndoChangesetTo(String)
   */
  @SuppressWarnings("unused")
  public final int getPossibleUndoCount()
  {
    checkNotClosed();
    int ret = NativeFunctions.historyManagerGetPossibleUndoCount(nativeRef);
    keepAlive();
    return ret;
  }

  /**
   * Get the number of possible redo operations.
   *
   * @return the possible redo count
   * @see #getRedoChangesetFrom(String)
   */
  @SuppressWarnings("unused")
  public final int getPossibleRedoCount()
  {
    checkNotClosed();
    int ret = NativeFunctions.historyManagerGetPossibleRedoCount(nativeRef);
    keepAlive();
    return ret;
  }

  /**
   * Get the id of the undo/redo stack entry at given index.
   *
   * @param index the stack index
   * @return the entry id
   */
  @NotNull
  @SuppressWarnings("unused")
  public final String getUndoRedoIdAt(int index)
  {
    checkNotClosed();
    // The index is not range-checked here; native code receives it as given.
    String ret = NativeFunctions.historyManagerGetUndoRedoIdAt(nativeRef, index);
    keepAlive();
    return ret;
  }

  /**
   * Get the undo changeset that leads to the given undo stack entry.
   *
   * @param undoId the undo stack entry id
   * @return the changeset operations
   * @see #getPossibleUndoCount()
   */
  @NotNull
  @SuppressWarnings("unused")
  public final ChangesetOperation[] getUndoChangesetTo(@NotNull String undoId)
  {
    checkNotClosed();
    // The undo id is expected to be an entry id such as the ones returned by getUndoRedoIdAt.
    ChangesetOperation[] ret = NativeFunctions.historyManagerGetUndoChangesetTo(nativeRef, undoId);
    keepAlive();
    return ret;
  }

  /**
   * Get the redo changeset starting from the given redo stack entry.
   *
   * @param redoStackId the redo stack entry id
   * @return the changeset operations
   * @see #getPossibleRedoCount()
   */
  @NotNull
  @SuppressWarnings("unused")
  public final ChangesetOperation[] getRedoChangesetFrom(@NotNull String redoStackId)
  {
    checkNotClosed();
    // The redo id is expected to be an entry id such as the ones returned by getUndoRedoIdAt.
    ChangesetOperation[] ret = NativeFunctions.historyManagerGetRedoChangesetFrom(nativeRef, redoStackId);
    keepAlive();
    return ret;
  }
}
