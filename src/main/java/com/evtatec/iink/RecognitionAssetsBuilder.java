/*
 * Wraps a native builder that lists supported asset types, reports the symbols a resource
 * supports, compiles asset data of a named type, exposes compilation error text and stores the
 * result to a file path. Each method runs checkNotClosed, then the native call, then keepAlive,
 * and a zero handle means closed.
 */
package com.evtatec.iink;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RecognitionAssetsBuilder implements AutoCloseable
{
  long nativeRef;

  RecognitionAssetsBuilder(long nativeRef)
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
      NativeFunctions.destroyRecognitionAssetsBuilder(nativeRef);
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
      NativeFunctions.destroyRecognitionAssetsBuilder(objectRef);
    }
    keepAlive();
  }

  public final boolean isClosed()
  {
    return nativeRef == 0;
  }

  protected final void checkNotClosed()
  {
    if (nativeRef == 0)
      throw new IllegalStateException(getClass().getName() + " closed");
  }

  @Nullable
  public final String[] getSupportedRecognitionAssetsTypes()
  {
    checkNotClosed();
    final String[] types = NativeFunctions.getSupportedRecognitionAssetsTypes(nativeRef);
    keepAlive();
    return types;
  }

  @Nullable
  public final String getSupportedSymbols(@NotNull String resourcePath) throws IllegalStateException, RuntimeException
  {
    checkNotClosed();
    final String symbols = NativeFunctions.getSupportedSymbols(nativeRef, resourcePath);
    keepAlive();
    return symbols;
  }

  /**
   * Unlike most methods here, compile and store are not final, so subclasses can override them.
   */
  public void compile(@NotNull String type, @NotNull String data) throws IllegalArgumentException, RuntimeException
  {
    checkNotClosed();
    NativeFunctions.compile(nativeRef, type, data);
    keepAlive();
  }

  @Nullable
  public final String getCompilationErrors()
  {
    checkNotClosed();
    // The result may be null, as annotated; it is whatever error text the native builder currently
    // holds.
    final String errors = NativeFunctions.getCompilationErrors(nativeRef);
    keepAlive();
    return errors;
  }

  public void store(@NotNull String path) throws IOException
  {
    checkNotClosed();
    NativeFunctions.store(nativeRef, path);
    keepAlive();
  }
}
