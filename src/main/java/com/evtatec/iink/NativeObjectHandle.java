/*
 * Wraps an AutoCloseable that close() shuts down until get() hands it out. After that, close()
 * leaves it open, and exceptions from close are swallowed.
 */
package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;

public class NativeObjectHandle<T extends AutoCloseable> {
  T object;
  boolean ownsObject;

  NativeObjectHandle(@NotNull T object) {
    this.object = object;
    this.ownsObject = true;
  }

  public T get() {
    this.ownsObject = false;
    return object;
  }

  final void close() {
    if (this.ownsObject) {
      try {
        object.close();
      } catch (Exception ignored) {
      }
      this.ownsObject = false;
    }
  }
}
