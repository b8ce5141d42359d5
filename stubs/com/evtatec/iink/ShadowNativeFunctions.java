// Engine stand-in: the Robolectric shadow of NativeFunctions. Each native that the Java code calls
// has its method here, a short hand-off to the stand-in's state classes beside it.
package com.evtatec.iink;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeFunctions.class, isInAndroidSdk = false)
public class ShadowNativeFunctions
{
  private static StandInParams params(long handle)
  {
    return StandInRegistry.get(handle, StandInParams.class);
  }

  private static StandInEngine engine(long handle)
  {
    return StandInRegistry.get(handle, StandInEngine.class);
  }

  // Engine

  @Implementation
  protected static long createEngine(byte[] applicationKey)
  {
    throw StandInLicence.refuse(applicationKey);
  }

  @Implementation
  protected static void destroyEngine(long engine)
  {
    StandInRegistry.remove(engine);
  }

  @Implementation
  protected static String getVersion(long engine)
  {
    engine(engine);
    return StandInEngine.VERSION;
  }

  @Implementation
  protected static String listJniObjects()
  {
    return StandInRegistry.list();
  }

  @Implementation
  protected static String[] getSupportedPartTypes(long engineOrEditor)
  {
    return StandInEngine.PART_TYPES.clone();
  }

  @Implementation
  protected static String[] getSupportedRecognizerTypes(long engine)
  {
    engine(engine);
    return StandInEngine.RECOGNIZER_TYPES.clone();
  }

  // Configuration and ParameterSet

  @Implementation
  protected static long createParameterSet(long engine)
  {
    engine(engine);
    return StandInRegistry.add("ParameterSet", new StandInParams(new JSONObject()));
  }

  @Implementation
  protected static void destroyParameterSet(long parameterSet)
  {
    params(parameterSet).unlisten(parameterSet);
    StandInRegistry.remove(parameterSet);
  }

  @Implementation
  protected static long getConfiguration(long engine)
  {
    return StandInRegistry.add("Configuration", engine(engine).configuration);
  }

  @Implementation
  protected static void configurationReset(long configuration)
  {
    params(configuration).reset();
  }

  @Implementation
  protected static void setConfigurationListener(long configuration, Configuration listener)
  {
    params(configuration).listen(configuration, listener);
  }

  @Implementation
  protected static long getSection(long configuration, String path)
  {
    return StandInRegistry.add("ParameterSet", params(configuration).section(path));
  }

  @Implementation
  protected static String getString(long configuration, String key)
  {
    return params(configuration).getString(key);
  }

  @Implementation
  protected static String getString2(long configuration, String key, String def)
  {
    return params(configuration).getString(key, def);
  }

  @Implementation
  protected static void setString(long configuration, String key, String str)
  {
    params(configuration).put(key, str);
  }

  @Implementation
  protected static boolean getBoolean(long configuration, String key)
  {
    return params(configuration).getBoolean(key);
  }

  @Implementation
  protected static boolean getBoolean2(long configuration, String key, boolean def)
  {
    return params(configuration).getBoolean(key, def);
  }

  @Implementation
  protected static void setBoolean(long configuration, String key, boolean boo)
  {
    params(configuration).put(key, boo);
  }

  @Implementation
  protected static double getNumber(long configuration, String key)
  {
    return params(configuration).getNumber(key);
  }

  @Implementation
  protected static double getNumber2(long configuration, String key, double def)
  {
    return params(configuration).getNumber(key, def);
  }

  @Implementation
  protected static void setNumber(long configuration, String key, double num)
  {
    params(configuration).put(key, num);
  }

  @Implementation
  protected static String[] getStringArray(long configuration, String key)
  {
    return params(configuration).getStringArray(key);
  }

  @Implementation
  protected static String[] getStringArray2(long configuration, String key, String[] def)
  {
    return params(configuration).getStringArray(key, def);
  }

  @Implementation
  protected static void setStringArray(long configuration, String key, String[] strArray)
  {
    params(configuration).putStringArray(key, strArray);
  }

  @Implementation
  protected static double[] getNumberArray(long configuration, String key)
  {
    return params(configuration).getNumberArray(key);
  }

  @Implementation
  protected static double[] getNumberArray2(long configuration, String key, double[] def)
  {
    return params(configuration).getNumberArray(key, def);
  }

  @Implementation
  protected static void setNumberArray(long configuration, String key, double[] numArray)
  {
    params(configuration).putNumberArray(key, numArray);
  }

  @Implementation
  protected static void injectJson(long configuration, String json)
  {
    params(configuration).inject(json);
  }
}
