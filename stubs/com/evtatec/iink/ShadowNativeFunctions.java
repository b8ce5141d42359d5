// Engine stand-in: the Robolectric shadow of NativeFunctions. Each native that the Java code calls
// has its method here, a short hand-off to the stand-in's state classes beside it.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;

import java.io.IOException;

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

  private static StandInPackage contentPackage(long handle)
  {
    return StandInRegistry.get(handle, StandInPackage.class);
  }

  private static StandInPart part(long handle)
  {
    return StandInRegistry.get(handle, StandInPart.class);
  }

  static ContentPackage wrap(StandInPackage contentPackage)
  {
    return new ContentPackage(StandInRegistry.add("ContentPackage", contentPackage));
  }

  static ContentPart wrap(StandInPart part)
  {
    return new ContentPart(StandInRegistry.add("ContentPart", part));
  }

  /** A ParameterSet handle on a copy of the given values. */
  private static long copyOf(StandInParams values)
  {
    return StandInRegistry.add("ParameterSet", new StandInParams(values.json()));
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

  // ContentPackage

  @Implementation
  protected static ContentPackage openPackage(long engine, String path, int openMode) throws IOException
  {
    return wrap(StandInPackage.open(engine(engine), path, PackageOpenOption.values()[openMode]));
  }

  @Implementation
  protected static void deletePackage(long engine, String path) throws IOException
  {
    engine(engine);
    StandInPackage.delete(path);
  }

  @Implementation
  protected static void destroyPackage(long contentPackage)
  {
    StandInRegistry.remove(contentPackage);
  }

  @Implementation
  protected static void save(long contentPackage) throws IOException
  {
    contentPackage(contentPackage).save();
  }

  @Implementation
  protected static void saveToTemp(long contentPackage) throws IOException
  {
    contentPackage(contentPackage).saveToTemp();
  }

  @Implementation
  protected static void saveAs(long contentPackage, String path) throws IOException
  {
    contentPackage(contentPackage).saveAs(path);
  }

  @Implementation
  protected static int getPartCount(long contentPackage)
  {
    return contentPackage(contentPackage).parts.size();
  }

  @Implementation
  protected static ContentPart getPartByIndex(long contentPackage, int index)
  {
    return wrap(contentPackage(contentPackage).part(index));
  }

  @Implementation
  protected static ContentPart getPartById(long contentPackage, String id)
  {
    return wrap(contentPackage(contentPackage).part(id));
  }

  @Implementation
  protected static int indexOfPart(long contentPackage, long contentPart)
  {
    return contentPackage(contentPackage).parts.indexOf(part(contentPart));
  }

  @Implementation
  protected static long createPart(long contentPackage, String partType)
  {
    return StandInRegistry.add("ContentPart", contentPackage(contentPackage).createPart(partType, null));
  }

  @Implementation
  protected static long createPart2(long contentPackage, String partType, float scaleX, float scaleY)
  {
    return StandInRegistry.add("ContentPart", contentPackage(contentPackage).createPart(partType, new Point(scaleX, scaleY)));
  }

  @Implementation
  protected static void removePart(long contentPackage, long contentPart)
  {
    contentPackage(contentPackage).remove(part(contentPart));
  }

  @Implementation
  protected static void movePart(long contentPackage, int sourceIndex, int destIndex)
  {
    contentPackage(contentPackage).move(sourceIndex, destIndex);
  }

  @Implementation
  protected static long clonePart(long contentPackage, long contentPart)
  {
    StandInPart copy = part(contentPart).copy();
    contentPackage(contentPackage).add(copy);
    return StandInRegistry.add("ContentPart", copy);
  }

  @Implementation
  protected static void extractObject(long contentPackage, String objectId, String path) throws IOException
  {
    contentPackage(contentPackage).extractObject(objectId, path);
  }

  @Implementation
  protected static long getPackageMetadata(long contentPackage)
  {
    return copyOf(contentPackage(contentPackage).metadata);
  }

  @Implementation
  protected static void setPackageMetadata(long contentPackageHandle, long metadataHandle)
  {
    contentPackage(contentPackageHandle).metadata = new StandInParams(params(metadataHandle).json());
  }

  @Implementation
  protected static String getPackagePath(long contentPackage)
  {
    return contentPackage(contentPackage).file.getPath();
  }

  @Implementation
  protected static String contentPackageToString(long contentPackage)
  {
    StandInPackage p = contentPackage(contentPackage);
    return p.file.getPath() + " (" + p.parts.size() + " parts)";
  }

  // ContentPart

  @Implementation
  protected static void destroyPart(long contentPart)
  {
    StandInRegistry.remove(contentPart);
  }

  @Implementation
  protected static ContentPackage getPartPackage(long contentPart)
  {
    StandInPackage owner = part(contentPart).contentPackage;
    if (owner == null)
      throw new IllegalStateException("the part was removed from its package");
    return wrap(owner);
  }

  @Implementation
  protected static String getPartId(long contentPart)
  {
    return part(contentPart).id;
  }

  @Implementation
  protected static String getPartType(long contentPart)
  {
    return part(contentPart).type;
  }

  @Implementation
  protected static Rectangle getPartViewBox(long contentPart)
  {
    return part(contentPart).viewBox();
  }

  @Implementation
  protected static Point getPartFixedSize(long contentPart)
  {
    Point size = part(contentPart).fixedSize;
    return size == null ? null : new Point(size.x, size.y);
  }

  @Implementation
  protected static String getPartLanguage(long contentPart)
  {
    return part(contentPart).language;
  }

  @Implementation
  protected static long getPartMetadata(long contentPart)
  {
    return copyOf(part(contentPart).metadata);
  }

  @Implementation
  protected static void setPartMetadata(long contentPartHandle, long metadataHandle)
  {
    part(contentPartHandle).metadata = new StandInParams(params(metadataHandle).json());
  }

  @Implementation
  protected static String contentPartToString(long contentPart)
  {
    StandInPart p = part(contentPart);
    return p.id + " (" + p.type + ")";
  }
}
