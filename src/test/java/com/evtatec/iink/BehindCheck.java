/*
 * Builds a working Engine for tests without running Engine's constructor. Unsafe allocates the
 * instance, and then the native handle and the configuration field are filled in by hand. Each
 * call gives a fresh handle and a fresh Configuration, so the tests that call engine() share no
 * engine state.
 */
package com.evtatec.iink;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Starts tests behind the licence check: an Engine made without its constructor, holding an engine
 * handle of the stand-in made past the check and the Configuration that the constructor would make.
 */
final class BehindCheck
{
  private BehindCheck() {}

  static Engine engine()
  {
    try
    {
      Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
      unsafeField.setAccessible(true);
      // allocateInstance runs no constructor and no field initialisers, so every field that the
      // tests touch has to be set below.
      Engine engine = (Engine) ((Unsafe) unsafeField.get(null)).allocateInstance(Engine.class);
      engine.nativeRef = StandInEngine.create();
      Field configuration = Engine.class.getDeclaredField("configuration");
      configuration.setAccessible(true);
      // The Configuration reads from the handle, so nativeRef has to be assigned before this line.
      configuration.set(engine, new Configuration(NativeFunctions.getConfiguration(engine.nativeRef)));
      return engine;
    }
    catch (ReflectiveOperationException e)
    {
      // Reflection failures become unchecked, so that tests calling engine() need no throws clause
      // for them.
      throw new IllegalStateException(e);
    }
  }
}
