/*
 * Checks content packages on disk. Parts, their order and metadata survive a save and are read
 * back by a second engine. Removed parts lose their package data. saveToTemp leaves the file
 * unchanged, while saveAs points the package at a new file. The open options decide whether a
 * missing or existing file is created, opened or refused.
 */
package com.evtatec.iink;

import static org.junit.Assert.*;

import com.evtatec.iink.graphics.Rectangle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Content packages and their parts. */
@RunWith(RobolectricTestRunner.class)
public class PackageTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void packageKeepsPartsAndMetadataAcrossReopen() throws IOException
  {
    Engine engine = BehindCheck.engine();
    // Set before the parts are created; the reopened Text part reports this language.
    engine.getConfiguration().setString("lang", "fr_FR");
    File file = new File(folder.getRoot(), "notes.iink");
    ContentPackage contentPackage = engine.createPackage(file);
    ContentPart text = contentPackage.createPart("Text");
    // A Drawing with fixed size 210 by 297; the Text part has no fixed size.
    ContentPart drawing = contentPackage.createPart("Drawing", 210, 297);
    ParameterSet metadata = contentPackage.getMetadata();
    metadata.setString("title", "Notes");
    // Metadata is edited on the returned set and stored by setMetadata; the check after reopening
    // shows that it persisted.
    contentPackage.setMetadata(metadata);
    ParameterSet partMetadata = text.getMetadata();
    partMetadata.setNumber("page", 2);
    text.setMetadata(partMetadata);
    // Moves the Drawing from index 1 to 0, so it comes back first.
    contentPackage.movePart(1, 0);
    contentPackage.save();
    assertEquals(file.getAbsolutePath(), contentPackage.getPath());
    contentPackage.close();

    // A second engine reads the file, so the checks below see what was written to disk.
    Engine other = BehindCheck.engine();
    ContentPackage reopened = other.openPackage(file);
    assertEquals(2, reopened.getPartCount());
    ContentPart first = reopened.getPart(0);
    assertEquals(drawing.getId(), first.getId());
    assertEquals("Drawing", first.getType());
    assertEquals(210f, first.getFixedSize().x, 0f);
    Rectangle box = first.getViewBox();
    assertEquals(297f, box.height, 0f);
    ContentPart second = reopened.getPart(text.getId());
    assertEquals(1, reopened.indexOfPart(second));
    assertEquals("fr_FR", second.getLanguage());
    assertNull(second.getFixedSize());
    // Numbers come back as doubles, so the stored 2 reads as 2.0.
    assertEquals(2.0, second.getMetadata().getNumber("page"));
    assertEquals("Notes", reopened.getMetadata().getString("title"));
    assertEquals(reopened.getPath(), second.getPackage().getPath());
    assertTrue(second.toString().contains(second.getId()));
  }

  @Test
  public void partsCloneAndRemove() throws IOException
  {
    Engine engine = BehindCheck.engine();
    // Uses the String path overload of createPackage.
    ContentPackage contentPackage = engine.createPackage(new File(folder.getRoot(), "a.iink").getPath());
    ContentPart math = contentPackage.createPart("Math");
    ContentPart clone = contentPackage.clonePart(math);
    assertNotEquals(math.getId(), clone.getId());
    assertEquals("Math", clone.getType());
    assertEquals(2, contentPackage.getPartCount());
    contentPackage.removePart(math);
    assertEquals(1, contentPackage.getPartCount());
    assertEquals(clone.getId(), contentPackage.getPart(0).getId());
    // The removed part has no index, so the result is -1.
    assertEquals(-1, contentPackage.indexOfPart(math));
    // a removed part is no longer in a package: no id, type or view box
    assertNull(math.getId());
    assertNull(math.getType());
    assertNull(math.getViewBox());
  }

  @Test
  public void saveAsAndSaveToTemp() throws IOException
  {
    Engine engine = BehindCheck.engine();
    File file = new File(folder.getRoot(), "b.iink");
    ContentPackage contentPackage = engine.createPackage(file);
    contentPackage.createPart("Text");
    // Keeps the created part out of b.iink itself, which the next check confirms.
    contentPackage.saveToTemp();
    // the saved file still holds no part
    assertEquals(0, engine.openPackage(file).getPartCount());

    File copy = new File(folder.getRoot(), "c.iink");
    // saveAs writes the Text part to the copy and makes the copy the package's path.
    contentPackage.saveAs(copy);
    assertEquals(copy.getAbsolutePath(), contentPackage.getPath());
    assertEquals(1, engine.openPackage(copy).getPartCount());

    // Removes the copy from disk.
    engine.deletePackage(copy);
    assertFalse(copy.exists());
  }

  @Test
  public void openOptionsAndErrors() throws IOException
  {
    Engine engine = BehindCheck.engine();
    File file = new File(folder.getRoot(), "d.iink");
    // Opening a missing file with no option throws IOException, while CREATE makes the file.
    assertThrows(IOException.class, () -> engine.openPackage(file));
    ContentPackage created = engine.openPackage(file, PackageOpenOption.CREATE);
    assertTrue(file.exists());
    // Once the file exists, createPackage and CREATE_NEW refuse it, while CREATE just opens it.
    assertThrows(IOException.class, () -> engine.createPackage(file));
    assertThrows(IOException.class, () -> engine.openPackage(file, PackageOpenOption.CREATE_NEW));
    assertEquals(0, engine.openPackage(file, PackageOpenOption.CREATE).getPartCount());

    // In an empty package, index 0 is out of bounds, and an unknown id or an unknown part type is
    // an argument error.
    assertThrows(IndexOutOfBoundsException.class, () -> created.getPart(0));
    assertThrows(IllegalArgumentException.class, () -> created.getPart("nope"));
    assertThrows(IllegalArgumentException.class, () -> created.createPart("Spreadsheet"));
    created.createPart("Text");
    // With one part, index 1 does not exist.
    assertThrows(IndexOutOfBoundsException.class, () -> created.movePart(0, 1));

    ContentPackage other = engine.createPackage(new File(folder.getRoot(), "e.iink"));
    ContentPart foreign = other.createPart("Text");
    // A part from another package cannot be removed here.
    assertThrows(IllegalArgumentException.class, () -> created.removePart(foreign));

    File notAPackage = folder.newFile("plain.txt");
    Files.write(notAPackage.toPath(), "hello".getBytes());
    // A file that is not a package is an argument error, and a missing one gives IOException.
    assertThrows(IllegalArgumentException.class, () -> engine.deletePackage(notAPackage));
    assertThrows(IOException.class, () -> engine.deletePackage(new File(folder.getRoot(), "missing.iink")));

    created.close();
    // A closed package reports itself as closed, and its queries throw IllegalStateException.
    assertEquals("ContentPackage closed", created.toString());
    assertThrows(IllegalStateException.class, created::getPartCount);
  }
}
