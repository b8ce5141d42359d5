package com.evtatec.iink;

import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ContentPart class is a unique part of a package's content.
 */
public class ContentPart implements AutoCloseable {
  /**
   * Native handle, also read by ContentPackage. A value of 0 means closed.
   */
  long nativeRef;

  ContentPart(long nativeRef) {
    this.nativeRef = nativeRef;
  }

  @Override
  protected void finalize() throws Throwable {
    // Waits for any keepAlive in progress so the latest nativeRef is read. A part that is already
    // closed is not destroyed again.
    synchronized (this) {}
    if (nativeRef != 0) {
      NativeFunctions.destroyPart(nativeRef);
      nativeRef = 0;
    }
  }

  /**
   * Called after each native call so the finalizer cannot release the handle while the call runs.
   */
  synchronized void keepAlive() {}

  /**
   * Close this part.
   * <p>
   * The related C++ object is deleted.
   */
  @Override
  public final void close() {
    // nativeRef is cleared first, so repeated close calls and the finalizer skip the destroy.
    if (nativeRef != 0) {
      long objectRef = nativeRef;
      nativeRef = 0;
      NativeFunctions.destroyPart(objectRef);
    }
    keepAlive();
  }

  public final boolean isClosed() {
    return nativeRef == 0;
  }

  /**
   * Package-private so ContentPackage can reject a closed part before passing its handle to native
   * code.
   */
  final void checkNotClosed() {
    if (nativeRef == 0)
      throw new IllegalStateException(getClass().getName() + " closed");
  }

  /**
   * Get the package in which this part is located.
   * @return the package in which this part is located
   */
  @NotNull
  public final ContentPackage getPackage() {
    checkNotClosed();
    ContentPackage contentPackage = NativeFunctions.getPartPackage(nativeRef);
    keepAlive();
    return contentPackage;
  }

  /**
   * Get the part ID.
   * @return the part ID or null if the part does not exist within a package.
   */
  @Nullable
  public final String getId() {
    checkNotClosed();
    String id = NativeFunctions.getPartId(nativeRef);
    keepAlive();
    return id;
  }

  /**
   * Get the part type.
   * @return the part type or null if the part does not exist within a package.
   */
  @Nullable
  public final String getType() {
    checkNotClosed();
    String type = NativeFunctions.getPartType(nativeRef);
    keepAlive();
    return type;
  }

  /**
   * Get part view box.<br>
   * Null can be returned if this part does not exist in package, or has not been initialized.
   *
   * @return the ViewBox of the current part or null in case of error
   */
  @Nullable
  public Rectangle getViewBox() {
    checkNotClosed();
    Rectangle viewBox = NativeFunctions.getPartViewBox(nativeRef);
    keepAlive();
    return viewBox;
  }

  /**
   * Get part fixed size.<br>
   * Null can be returned if this part does not exist in package, has not been initialized
   * or has dynamic size.
   *
   * @return the fixed size of the current part or null if the part has dynamic size
   *         or in case of error
   */
  @Nullable
  public Point getFixedSize() {
    checkNotClosed();
    Point fixedSize = NativeFunctions.getPartFixedSize(nativeRef);
    keepAlive();
    return fixedSize;
  }

  /**
   * Get the part language.
   * @return the language of the part
   */
  @NotNull
  public final String getLanguage() {
    checkNotClosed();
    String language = NativeFunctions.getPartLanguage(nativeRef);
    keepAlive();
    return language;
  }

  /**
   * Get the metadata object associated with the part.
   * @return the metadata object
   */
  @NotNull
  public final ParameterSet getMetadata() {
    checkNotClosed();
    // Each call builds a new ParameterSet wrapper.
    ParameterSet metadata = new ParameterSet(NativeFunctions.getPartMetadata(nativeRef));
    keepAlive();
    return metadata;
  }

  /**
   * Set the metadata object associated with the part.
   * @param parameters the new metadata object
   */
  public final void setMetadata(@NotNull ParameterSet parameters) {
    checkNotClosed();
    parameters.checkNotClosed();
    // Both handles must be open, and parameters is kept alive until the call returns.
    NativeFunctions.setPartMetadata(nativeRef, parameters.nativeRef);
    parameters.keepAlive();
    keepAlive();
  }

  /**
   * Get a basic information string about the part.
   * @return a basic information string about the part.
   */
  @NotNull
  @Override
  public String toString() {
    String description = getClass().getSimpleName() + " ";
    // Reports "closed" rather than throwing once the part is closed.
    if (!isClosed())
      description += NativeFunctions.contentPartToString(nativeRef);
    else
      description += "closed";
    keepAlive();
    return description;
  }
}
