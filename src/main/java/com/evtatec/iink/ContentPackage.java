package com.evtatec.iink;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Notebook Data Model main class.
 * <p>
 * A ContentPackage is used to store (inside a file) multiple parts of different types.
 * A new package can be created through {@link Engine#createPackage(File)}, or an already
 * existing package can be opened through {@link Engine#openPackage(File)}.
 */
public class ContentPackage implements AutoCloseable {
  /**
   * Native handle, read directly by other wrappers in this package. A value of 0 means closed, and
   * every method except close, isClosed and toString throws once it is 0.
   */
  long nativeRef;

  ContentPackage(long nativeRef) {
    this.nativeRef = nativeRef;
  }

  @Override
  protected void finalize() throws Throwable {
    // Waits for any keepAlive in progress so the finalizer reads the latest nativeRef. A package
    // that is already closed is not destroyed twice.
    synchronized (this) {}
    if (nativeRef != 0) {
      NativeFunctions.destroyPackage(nativeRef);
      nativeRef = 0;
    }
  }

  /**
   * Called after each native call so this object stays reachable until the call returns and the
   * finalizer cannot release the handle mid-call.
   */
  synchronized void keepAlive() {}

  /**
   * Release the package.
   * <p>
   * The related C++ object is deleted.
   */
  @Override
  public final void close() {
    // Clearing nativeRef before the destroy makes close idempotent and keeps the finalizer from
    // destroying the handle again.
    if (nativeRef != 0) {
      long objectRef = nativeRef;
      nativeRef = 0;
      NativeFunctions.destroyPackage(objectRef);
    }
    keepAlive();
  }

  public final boolean isClosed() {
    return nativeRef == 0;
  }

  private void checkNotClosed() {
    if (nativeRef == 0)
      throw new IllegalStateException(getClass().getName() + " closed");
  }

  /**
   * Save the package to its current file.
   */
  public final void save() throws IOException {
    checkNotClosed();
    NativeFunctions.save(nativeRef);
    keepAlive();
  }

  /**
   * Save the package to a temporary location on disk.
   */
  public final void saveToTemp() throws IOException {
    checkNotClosed();
    NativeFunctions.saveToTemp(nativeRef);
    keepAlive();
  }

  /**
   * Save the package to a file.
   * @param file the new path of the package on disk
   */
  public final void saveAs(@NotNull File file) throws IOException {
    checkNotClosed();
    // The path is made absolute, so a relative file resolves against the process working
    // directory.
    NativeFunctions.saveAs(nativeRef, file.getAbsolutePath());
    keepAlive();
  }

  /**
   * Get the number of parts in the package.
   * @return the number of parts in the package
   */
  public final int getPartCount() {
    checkNotClosed();
    int partCount = NativeFunctions.getPartCount(nativeRef);
    keepAlive();
    return partCount;
  }

  /**
   * Get the part by its index.
   * @param index index of the part to get
   * @return part found at index.
   * @exception IndexOutOfBoundsException - if the index is out of range
   *         (index &lt; 0 || index &gt;= getPartCount())
   */
  @NotNull
  public final ContentPart getPart(int index) throws IndexOutOfBoundsException {
    checkNotClosed();
    ContentPart part = NativeFunctions.getPartByIndex(nativeRef, index);
    keepAlive();
    return part;
  }

  /**
   * Get this package's part with specified id.
   * @param id part identifier
   * @return the part whose identifier corresponds with the given id
   * @exception IllegalArgumentException - if no part is found.
   */
  @NotNull
  public final ContentPart getPart(@NotNull String id) throws IllegalArgumentException {
    checkNotClosed();
    ContentPart part = NativeFunctions.getPartById(nativeRef, id);
    keepAlive();
    return part;
  }

  /**
   * Get the index of specified part.
   * @param part the part whose index position to query
   * @return index of part or -1 if part cannot be found
   */
  public final int indexOfPart(@NotNull ContentPart part) {
    checkNotClosed();
    // Both wrappers are checked first and kept alive until the native call returns.
    part.checkNotClosed();
    int index = NativeFunctions.indexOfPart(nativeRef, part.nativeRef);
    part.keepAlive();
    keepAlive();
    return index;
  }

  /**
   * Create a new part of the given type at the end of the package.
   * @param type type of the part to create
   * @return the created part
   * @exception IllegalArgumentException - if the type of part is not supported
   */
  @NotNull
  public final ContentPart createPart(@NotNull String type) throws IllegalArgumentException {
    checkNotClosed();
    // Each call returns a new wrapper that releases its handle on close or finalization.
    ContentPart part = new ContentPart(NativeFunctions.createPart(nativeRef, type));
    keepAlive();
    return part;
  }

  /**
   * Create a new part of the given type at the end of the package, with a specified preferred side in mm.
   * @param type the type of part to create
   * @param width width in mm
   * @param height height in mm
   * @return the created part
   * @exception IllegalArgumentException - if the type of part is not supported
   */
  @NotNull
  public final ContentPart createPart(@NotNull String type, float width, float height) throws IllegalArgumentException {
    checkNotClosed();
    ContentPart part = new ContentPart(NativeFunctions.createPart2(nativeRef, type, width, height));
    keepAlive();
    return part;
  }

  /**
   * Delete a part from this package.
   * @param part the part to remove
   * @exception IllegalArgumentException - if part is not found
   */
  public final void removePart(@NotNull ContentPart part) throws IllegalArgumentException {
    checkNotClosed();
    part.checkNotClosed();
    NativeFunctions.removePart(nativeRef, part.nativeRef);
    part.keepAlive();
    keepAlive();
  }

  /**
   * Change the position of a part in the package.
   * @param fromIndex current index of the part to move
   * @param toIndex new index of the part
   */
  public final void movePart(int fromIndex, int toIndex) throws IndexOutOfBoundsException {
    checkNotClosed();
    NativeFunctions.movePart(nativeRef, fromIndex, toIndex);
    keepAlive();
  }

  /**
   * Clone an existing part, including content.
   * @param part the part to clone
   * @return the cloned part
   */
  @NotNull
  public final ContentPart clonePart(@NotNull ContentPart part) {
    checkNotClosed();
    part.checkNotClosed();
    // The source part must be open. The clone comes back as a new wrapper around the native copy.
    ContentPart newPart = new ContentPart(NativeFunctions.clonePart(nativeRef, part.nativeRef));
    part.keepAlive();
    keepAlive();
    return newPart;
  }

  /**
   * Extract an embedded object
   * @param url object url
   * @param file the path in which the file containing the object should be created
   */
  public final void extractObject(@NotNull String url, @NotNull File file) throws IOException, IllegalArgumentException {
    checkNotClosed();
    NativeFunctions.extractObject(nativeRef, url, file.getAbsolutePath());
    keepAlive();
  }

  /**
   * Get the metadata object associated with the package
   * @return the metadata object
   */
  @NotNull
  public final ParameterSet getMetadata() {
    checkNotClosed();
    // A new ParameterSet wrapper is built on every call.
    ParameterSet metadata = new ParameterSet(NativeFunctions.getPackageMetadata(nativeRef));
    keepAlive();
    return metadata;
  }

  /**
   * Sets the metadata object associated with the package
   * @param parameters the new metadata object
   */
  public final void setMetadata(@NotNull ParameterSet parameters) {
    checkNotClosed();
    parameters.checkNotClosed();
    // The metadata set must be open, and it is kept alive until the native call returns.
    NativeFunctions.setPackageMetadata(nativeRef, parameters.nativeRef);
    parameters.keepAlive();
    keepAlive();
  }

  /**
   * Get the path of the file associated with the package
   * @return the path of the file associated with the package
   */
  @NotNull
  public final String getPath() {
    checkNotClosed();
    String path = NativeFunctions.getPackagePath(nativeRef);
    keepAlive();
    return path;
  }

  /**
   * Get a basic information string about the package.
   * @return a basic information string about the package.
   */
  @NotNull
  @Override
  public String toString() {
    String description = getClass().getSimpleName() + " ";
    // Does not throw after close; it reports "closed" instead.
    if (!isClosed())
      description += NativeFunctions.contentPackageToString(nativeRef);
    else
      description += "closed";
    keepAlive();
    return description;
  }
}
