/*
 * Runs the library the way an app would. It tries Engine.create with INTERNET granted and prints
 * the refusal, then takes an engine from BehindCheck and writes two pen lines into a Text part.
 * The package is saved and closed, with the editor closed first, and is reopened from the same
 * file to print the part's id, type and view box. Output goes to standard out, and nothing is
 * asserted.
 */
package com.evtatec.iink;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README example: the library used as an app would, under Robolectric. Run it with
 * {@code mvn -B -q test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
  @Test
  public void run() throws Exception
  {
    // Android grants a manifest's normal permission at install; under Robolectric the app is granted
    // INTERNET here, so that the licence check asks the licence-server stand-in (which refuses).
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    try
    {
      Engine.create("my certificate".getBytes());
    }
    catch (IllegalArgumentException e)
    {
      System.out.println("Engine.create: " + e.getMessage());
    }

    Engine engine = BehindCheck.engine();
    System.out.println("engine: " + engine.getVersion());
    File file = new File(Files.createTempDirectory("example").toFile(), "notes.iink");
    ContentPackage contentPackage = engine.createPackage(file);
    ContentPart part = contentPackage.createPart("Text");

    Renderer renderer = engine.createRenderer(160, 160, null);
    Editor editor = engine.createEditor(renderer);
    editor.setPart(part);
    for (int line = 0; line < 2; line++)
    {
      // The lines lie at y 100 and 160; each is three events under the same pointer type and last
      // argument 1, with the third argument going 0, 20, 40.
      float y = 100 + 60 * line;
      editor.pointerDown(50, y, 0, 0.5f, PointerType.PEN, 1);
      editor.pointerMove(150, y - 10, 20, 0.5f, PointerType.PEN, 1);
      editor.pointerUp(250, y, 40, 0.5f, PointerType.PEN, 1);
    }
    System.out.println("JIIX: " + editor.export_(null, MimeType.JIIX));

    contentPackage.save();
    // The editor is closed before its package, and then the same engine reopens the file.
    editor.close();
    contentPackage.close();
    ContentPackage reopened = engine.openPackage(file);
    ContentPart again = reopened.getPart(0);
    System.out.println("reopened " + reopened + ": part " + again.getId() + " of type " + again.getType()
        + ", view box " + again.getViewBox());
  }
}
