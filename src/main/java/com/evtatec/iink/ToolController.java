/*
 * Wraps a native tool controller handle that maps each pointer type to a tool and stores a style
 * string and style classes per tool. Every accessor first rejects a closed object, then calls into
 * NativeFunctions with the handle and enum ordinals, then calls keepAlive so the object stays
 * reachable until the native call returns. close and the finalizer share one path that clears the
 * handle, so the native object is destroyed only once.
 */
package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents the mapping between a {@link PointerType} and a {@link PointerTool}.
 */
@SuppressWarnings("unused")
public class ToolController implements AutoCloseable {

  // synchronizes on this instance so the object stays reachable until the native call returns
  synchronized void keepAlive() {}
  /**
   * Runs under the same lock as keepAlive and closes only if the handle is still set.
   */
  protected void finalize() throws Throwable { synchronized(this) {if (nativeRef != 0) close();}}

  @Override
  public final void close() {
    if (this.nativeRef != 0) {
      // The handle is copied and zeroed before it is destroyed, so a second close or a later
      // finalize sees 0 and skips destruction.
      long objectRef = this.nativeRef;
      this.nativeRef = 0;
      NativeFunctions.destroyToolController(objectRef);
    }

    keepAlive();
  }

  public final boolean isClosed() {
    return (nativeRef == 0);
  }

  private void checkNotClosed() {
    if (nativeRef == 0) {
      throw new IllegalStateException(getClass().getName() + " closed");
    }
  }

  /**
   * Creates a new native controller tied to the engine's handle.
   */
  ToolController(Engine engine) {
    this.nativeRef = NativeFunctions.createToolController(engine.nativeRef);
  }

  /**
   * Adopts an existing handle as is, without creating anything.
   */
  ToolController(long nativeRef) {
    this.nativeRef = nativeRef;
  }

  @Nullable
  public final PointerTool getToolForType(@NotNull PointerType pointerType) {
    checkNotClosed();
    int result = NativeFunctions.getToolForType(nativeRef, pointerType.ordinal());
    keepAlive();
    // The returned int indexes PointerTool.values(); a value outside 0 to length minus 1 throws
    // ArrayIndexOutOfBoundsException.
    return PointerTool.values()[result];
  }

  public final void setToolForType(@NotNull PointerType pointerType, @NotNull PointerTool tool) {
    checkNotClosed();
    NativeFunctions.setToolForType(nativeRef, pointerType.ordinal(), tool.ordinal());
    keepAlive();
  }

  @Nullable
  public final String getToolStyle(@NotNull PointerTool tool) {
    checkNotClosed();
    String result = NativeFunctions.getToolStyle(nativeRef, tool.ordinal());
    keepAlive();
    return result;
  }

  public final void setToolStyle(@NotNull PointerTool tool, @NotNull String style) {
    checkNotClosed();
    NativeFunctions.setToolStyle(nativeRef, tool.ordinal(), style);
    keepAlive();
  }

  @Nullable
  public final String getToolStyleClasses(@NotNull PointerTool tool) {
    checkNotClosed();
    String result = NativeFunctions.getToolStyleClasses(nativeRef, tool.ordinal());
    keepAlive();
    return result;
  }

  public final void setToolStyleClasses(@NotNull PointerTool tool, @NotNull String styleClasses) {
    checkNotClosed();
    NativeFunctions.setToolStyleClasses(nativeRef, tool.ordinal(), styleClasses);
    keepAlive();
  }

  @Override @NotNull
  public String toString() {

    // Unlike the other members, this skips checkNotClosed and prints "closed" instead of throwing.
    String description = getClass().getSimpleName() + " ";
    if (!isClosed())
      description += NativeFunctions.toolControllerToString(nativeRef);
    else
      description += "closed";
    keepAlive();
    return description;
  }

  // private members
  long nativeRef;
}
