/*
 * Wraps a native parameter set, held as a long handle, behind typed getters and setters for
 * strings, booleans, numbers, string arrays and number arrays, plus JSON injection and nested
 * sections. Every public accessor runs in the same order: checkNotClosed, then the native call,
 * then keepAlive, so the wrapper stays reachable until the native call returns. A handle of 0
 * marks the set as closed. Both close and finalize release the native object and leave the field
 * at 0, so a later close or finalize skips the release.
 */
package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;

public class ParameterSet implements AutoCloseable
{
  /**
   * Native handle, 0 once closed; package-private, so other classes in this package can read it.
   */
  long nativeRef;

  ParameterSet(long nativeRef)
  {
    this.nativeRef = nativeRef;
  }

  @Override
  protected void finalize() throws Throwable
  {
    // The empty synchronized block pairs with the synchronized keepAlive, so writes to nativeRef
    // made before another thread's last keepAlive are visible here before the handle is tested.
    synchronized (this)
    {
    }
    if (nativeRef != 0)
    {
      NativeFunctions.destroyParameterSet(nativeRef);
      nativeRef = 0;
    }
  }

  /**
   * The body is empty, but calling this after a native call keeps the object reachable up to that
   * point, so the finalizer cannot destroy the handle while native code is still using it.
   */
  synchronized void keepAlive()
  {
  }

  @Override
  public final void close()
  {
    if (nativeRef != 0)
    {
      // The field is zeroed before the native destroy, so isClosed reports true and a repeated
      // close skips the destroy.
      long objectRef = nativeRef;
      nativeRef = 0;
      NativeFunctions.destroyParameterSet(objectRef);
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

  @NotNull
  public final ParameterSet getSection(@NotNull String key)
  {
    checkNotClosed();
    // The section comes back as a new wrapper around its own handle; closing or finalizing that
    // wrapper destroys that handle.
    final ParameterSet section = new ParameterSet(NativeFunctions.getSection(nativeRef, key));
    keepAlive();
    return section;
  }

  @NotNull
  public final String getString(@NotNull String key)
  {
    checkNotClosed();
    final String value = NativeFunctions.getString(nativeRef, key);
    keepAlive();
    return value;
  }

  @NotNull
  public final String getString(@NotNull String key, @NotNull String defaultValue)
  {
    checkNotClosed();
    final String value = NativeFunctions.getString2(nativeRef, key, defaultValue);
    keepAlive();
    return value;
  }

  public final void setString(@NotNull String key, @NotNull String value)
  {
    checkNotClosed();
    NativeFunctions.setString(nativeRef, key, value);
    keepAlive();
  }

  @NotNull
  public final Boolean getBoolean(@NotNull String key)
  {
    checkNotClosed();
    final Boolean value = NativeFunctions.getBoolean(nativeRef, key);
    keepAlive();
    return value;
  }

  @NotNull
  public final Boolean getBoolean(@NotNull String key, boolean defaultValue)
  {
    checkNotClosed();
    final Boolean value = NativeFunctions.getBoolean2(nativeRef, key, defaultValue);
    keepAlive();
    return value;
  }

  public final void setBoolean(@NotNull String key, Boolean value)
  {
    checkNotClosed();
    NativeFunctions.setBoolean(nativeRef, key, value);
    keepAlive();
  }

  @NotNull
  public final Number getNumber(@NotNull String key)
  {
    checkNotClosed();
    final Number value = NativeFunctions.getNumber(nativeRef, key);
    keepAlive();
    return value;
  }

  @NotNull
  public final Number getNumber(@NotNull String key, @NotNull Number defaultValue)
  {
    checkNotClosed();
    // The default reaches native code as a double, so an Integer 3 becomes 3.0, and long values
    // beyond 2^53 lose precision.
    final Number value = NativeFunctions.getNumber2(nativeRef, key, defaultValue.doubleValue());
    keepAlive();
    return value;
  }

  public final void setNumber(@NotNull String key, @NotNull Number value)
  {
    checkNotClosed();
    NativeFunctions.setNumber(nativeRef, key, value.doubleValue());
    keepAlive();
  }

  @NotNull
  public final String[] getStringArray(@NotNull String key)
  {
    checkNotClosed();
    final String[] value = NativeFunctions.getStringArray(nativeRef, key);
    keepAlive();
    return value;
  }

  @NotNull
  public final String[] getStringArray(@NotNull String key, @NotNull String[] defaultValue)
  {
    checkNotClosed();
    final String[] value = NativeFunctions.getStringArray2(nativeRef, key, defaultValue);
    keepAlive();
    return value;
  }

  public final void setStringArray(@NotNull String key, @NotNull String[] value)
  {
    checkNotClosed();
    NativeFunctions.setStringArray(nativeRef, key, value);
    keepAlive();
  }

  @NotNull
  public final Number[] getNumberArray(@NotNull String key)
  {
    checkNotClosed();
    // Native code returns a primitive double array and each entry is boxed as a Double, so {1.5,
    // 2} comes back as Number values 1.5 and 2.0.
    final double[] value = NativeFunctions.getNumberArray(nativeRef, key);
    keepAlive();
    Number[] numberValue = new Number[value.length];
    for (int i = 0; i < value.length; i++)
      numberValue[i] = value[i];
    return numberValue;
  }

  @NotNull
  public final Number[] getNumberArray(@NotNull String key, @NotNull Number[] defaultValue)
  {
    checkNotClosed();
    // Defaults are unboxed with doubleValue first, so a null element throws NullPointerException
    // before any native call.
    double[] doubleDefault = new double[defaultValue.length];
    for (int i = 0; i < defaultValue.length; i++)
      doubleDefault[i] = defaultValue[i].doubleValue();
    final double[] value = NativeFunctions.getNumberArray2(nativeRef, key, doubleDefault);
    keepAlive();
    Number[] numberValue = new Number[value.length];
    for (int i = 0; i < value.length; i++)
      numberValue[i] = value[i];
    return numberValue;
  }

  public final void setNumberArray(@NotNull String key, @NotNull Number[] value)
  {
    checkNotClosed();
    double[] doubleValue = new double[value.length];
    for (int i = 0; i < value.length; i++)
      doubleValue[i] = value[i].doubleValue();
    NativeFunctions.setNumberArray(nativeRef, key, doubleValue);
    keepAlive();
  }

  public final void inject(@NotNull String json)
  {
    checkNotClosed();
    NativeFunctions.injectJson(nativeRef, json);
    keepAlive();
  }
}
