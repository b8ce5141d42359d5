/*
 * Tests Engine.create's licence flow, then an engine from BehindCheck with its parameter sets and
 * Configuration. The create test reads the callback's preference names by reflection, so it looks
 * up exactly the keys the code writes. StandInLicence counts requests in a static counter that
 * other tests share, so only differences from a snapshot are asserted. The configuration tests
 * trace listener notifications, section views, inject, reset and the errors of missing or mistyped
 * keys.
 */
package com.evtatec.iink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.util.Base64;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence check, the engine behind it, its configuration. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
  /**
   * Reads a private static String constant of NativeUtils$CertificateCallbackAndroid by name.
   */
  private static String callbackConstant(String name) throws Exception
  {
    Field field = Class.forName("com.evtatec.iink.NativeUtils$CertificateCallbackAndroid").getDeclaredField(name);
    field.setAccessible(true);
    return (String) field.get(null);
  }

  @Test
  public void createRefusesEveryCertificate() throws Exception
  {
    Application app = RuntimeEnvironment.getApplication();
    // The first create runs with no INTERNET permission: it still stores the certificate, and
    // makes no request.
    byte[] certificate = { 1, 2, 3, 4 };

    int before = StandInLicence.requests.get();
    assertThrows(IllegalArgumentException.class, () -> Engine.create(certificate));
    // without the INTERNET permission the callback asks no server
    assertEquals(before, StandInLicence.requests.get());

    String stored = app.getSharedPreferences(callbackConstant("PREFERENCES_NAME"), Context.MODE_PRIVATE)
        .getString(callbackConstant("CERTIFICATE_KEY"), "");
    // The stored value is Base64 with default flags, and decoding it gives back the four bytes
    // that were passed in.
    assertArrayEquals(certificate, Base64.decode(stored, Base64.DEFAULT));

    shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    // With INTERNET granted, exactly one request is made, and its query starts with app= followed
    // by the package name and then &device=.
    IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> Engine.create(new byte[] { 9 }));
    assertTrue(refused.getMessage().contains("the licence server refused"));
    assertEquals(before + 1, StandInLicence.requests.get());
    assertTrue(StandInLicence.lastQuery.startsWith("app=" + app.getPackageName() + "&device="));
    // a refusal stores no licence and no connection date
    android.content.SharedPreferences preferences = app.getSharedPreferences(callbackConstant("PREFERENCES_NAME"), Context.MODE_PRIVATE);
    assertFalse(preferences.contains(callbackConstant("LICENSE_DATA_KEY")));
    assertFalse(preferences.contains(callbackConstant("LAST_CONNECTION_DATE_KEY")));

    // a stored licence cannot be verified either, and no server is asked
    preferences.edit().putString(callbackConstant("LICENSE_DATA_KEY"), Base64.encodeToString(new byte[] { 7 }, Base64.DEFAULT)).commit();
    refused = assertThrows(IllegalArgumentException.class, () -> Engine.create(new byte[] { 9 }));
    assertTrue(refused.getMessage().contains("stored licence cannot be verified"));
    assertEquals(before + 1, StandInLicence.requests.get());

    assertThrows(NullPointerException.class, () -> Engine.create(null));
  }

  @Test
  public void engineBehindTheCheck()
  {
    Engine engine = BehindCheck.engine();
    assertFalse(engine.getVersion().isEmpty());
    // The same Configuration object is returned on every call.
    assertSame(engine.getConfiguration(), engine.getConfiguration());
    assertTrue(java.util.Arrays.asList(engine.getSupportedPartTypes()).contains("Text"));
    assertTrue(java.util.Arrays.asList(engine.getSupportedRecognizerTypes()).contains("Gesture"));
    // nativeResources is a text report with lines such as "Engine: n", which count parses.
    assertTrue(Engine.nativeResources().contains("Engine: "));

    ParameterSet parameters = engine.createParameterSet();
    parameters.setString("a.b", "c");
    assertEquals("c", parameters.getSection("a").getString("b"));

    int engines = count(Engine.nativeResources(), "Engine");
    engine.close();
    assertTrue(engine.isClosed());
    // Closing lowers the live Engine count by one, and later calls throw IllegalStateException.
    assertEquals(engines - 1, count(Engine.nativeResources(), "Engine"));
    assertThrows(IllegalStateException.class, engine::getVersion);
    assertThrows(IllegalStateException.class, engine::getConfiguration);
    assertThrows(IllegalStateException.class, engine::createParameterSet);
  }

  /**
   * Returns the integer after "kind: " on the first line that starts with it, or 0 if no line
   * does; "Engine: 3" gives 3.
   */
  private static int count(String resources, String kind)
  {
    for (String line : resources.split("\n"))
      if (line.startsWith(kind + ": "))
        return Integer.parseInt(line.substring(kind.length() + 2));
    return 0;
  }

  @Test
  public void configurationValuesSectionsAndListeners()
  {
    Engine engine = BehindCheck.engine();
    Configuration configuration = engine.getConfiguration();
    List<String> heard = new ArrayList<>();
    // The listener reads lang on every notification, so heard gains one entry per change, whatever
    // key changed.
    configuration.addListener(c -> heard.add(c.getString("lang")));

    configuration.setNumber("math.precision", 3);
    configuration.setBoolean("gesture.enable", true);
    configuration.setStringArray("text.guides", new String[] { "x", "y" });
    configuration.setNumberArray("pen.widths", new Number[] { 1, 2.5 });
    assertEquals(3.0, configuration.getNumber("math.precision"));
    assertTrue(configuration.getBoolean("gesture.enable"));
    assertArrayEquals(new String[] { "x", "y" }, configuration.getStringArray("text.guides"));
    // Integers come back as doubles: 1 is read as 1.0.
    assertArrayEquals(new Number[] { 1.0, 2.5 }, configuration.getNumberArray("pen.widths"));
    // Four setters give four notifications.
    assertEquals(4, heard.size());

    // a section is a view on the same tree
    ParameterSet math = configuration.getSection("math");
    // A write through the section notifies the configuration's listener as well, bringing the
    // count to five.
    math.setNumber("precision", 5);
    assertEquals(5.0, configuration.getNumber("math.precision"));
    assertEquals(5, heard.size());

    // Inject adds math.angle and keeps math.precision at 5.0; it notifies once, and that entry
    // reads the injected fr_FR.
    configuration.inject("{\"math\": {\"angle\": \"deg\"}, \"lang\": \"fr_FR\"}");
    assertEquals("deg", configuration.getString("math.angle"));
    assertEquals(5.0, math.getNumber("precision"));
    assertEquals("fr_FR", heard.get(heard.size() - 1));

    // reset restores lang to en_US and gesture.enable to false, and removes math.angle so its
    // default is returned; it notifies once more, reaching 7.
    configuration.reset();
    assertEquals("en_US", configuration.getString("lang"));
    assertFalse(configuration.getBoolean("gesture.enable"));
    assertEquals("none", configuration.getString("math.angle", "none"));
    assertEquals(7, heard.size());
  }

  @Test
  public void configurationErrors()
  {
    Engine engine = BehindCheck.engine();
    Configuration configuration = engine.getConfiguration();
    configuration.setString("name", "x");
    // A missing key without a default, a type mismatch, and a section asked on a leaf all throw;
    // getters with a default return it instead, with 2 read back as 2.0.
    assertThrows(IllegalArgumentException.class, () -> configuration.getString("missing"));
    assertThrows(IllegalArgumentException.class, () -> configuration.getNumber("name"));
    assertThrows(IllegalArgumentException.class, () -> configuration.getSection("name"));
    assertEquals(2.0, configuration.getNumber("missing", 2));
    assertTrue(configuration.getBoolean("missing", true));
    assertArrayEquals(new String[] { "d" }, configuration.getStringArray("missing", new String[] { "d" }));
    // A failed inject leaves the earlier values as they were.
    assertThrows(IllegalArgumentException.class, () -> configuration.inject("{not json"));
    assertEquals("x", configuration.getString("name"));

    ParameterSet parameters = engine.createParameterSet();
    parameters.close();
    // A closed parameter set throws on read, and closing the engine closes its configuration too.
    assertThrows(IllegalStateException.class, () -> parameters.getString("name"));
    engine.close();
    assertTrue(configuration.isClosed());
  }
}
