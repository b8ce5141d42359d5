/*
 * Exercises Editor content operations end to end. Each test opens an Ink helper on a temporary
 * folder with a part type, drives it with pen strokes or API calls, and checks the outcome through
 * JIIX export, block boxes or the calls a RecordingCanvas heard. Painter records the image export
 * sequence so its order can be asserted. Box and export coordinates read a tenth of the pen,
 * addBlock and canvas coordinates in these tests: 100 comes back as 10.
 */
package com.evtatec.iink;

import static org.junit.Assert.*;

import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.text.GlyphMetrics;
import com.evtatec.iink.text.IFontMetricsProvider2;
import com.evtatec.iink.text.Text;
import com.evtatec.iink.text.TextSpan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Blocks, export, import, copy and paste, conversion, undo, font metrics. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest
{
  /**
   * JUnit gives every test a fresh folder and deletes it afterwards, so packages made in one test
   * never reach another.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** An IImagePainter that records its calls and saves a small file. */
  static class Painter implements IImagePainter
  {
    /**
     * Each callback appends one line, so a test can assert the exact order: prepare, canvas, save.
     */
    final List<String> calls = new ArrayList<>();
    final RecordingCanvas canvas = new RecordingCanvas();

    /**
     * Logged as width, height and dpi, for example "prepare 10 10 254.0" for the page in
     * exportFormats.
     */
    @Override public void prepareImage(int width, int height, float dpi) { calls.add("prepare " + width + " " + height + " " + dpi); }
    /**
     * Returns the same canvas on every call, so whatever is drawn stays available for inspection
     * after the export.
     */
    @Override public ICanvas createCanvas() { calls.add("canvas"); return canvas; }
    @Override public void saveImage(String fileName) throws IOException
    {
      calls.add("save");
      // Writes the three bytes PNG; the stream export reads them back, which shows that the saved
      // file's bytes reach the output stream.
      Files.write(new File(fileName).toPath(), "PNG".getBytes(StandardCharsets.UTF_8));
    }
  }

  @Test
  public void blocksInAContainerPart() throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), "Raw Content");
    Editor editor = ink.editor;
    // A Raw Content part's root block reports that type and offers exactly the Text, Math and
    // Drawing block types, in that order.
    assertEquals("Raw Content", editor.getRootBlock().getType());
    assertEquals(Arrays.asList("Text", "Math", "Drawing"), Arrays.asList(editor.getSupportedAddBlockTypes()));
    assertArrayEquals(new MimeType[] { MimeType.TEXT }, editor.getSupportedAddBlockDataMimeTypes("Text"));

    // With no font metrics provider set, the text box comes from the engine's own estimate: it
    // sits at x 10 for the addBlock point 100, and is 12 wide for five characters.
    ContentBlock text = editor.addBlock(100, 100, "Text", MimeType.TEXT, "hello");
    assertEquals("Text", text.getType());
    assertEquals(editor.getRootBlock().getId(), text.getParent().getId());
    Rectangle box = text.getBox();
    assertEquals(10f, box.x, 1e-4);
    assertEquals(12f, box.width, 1e-4); // five characters of the plain estimate
    assertEquals(EnumSet.of(ConversionState.DIGITAL_EDIT), text.getConversionState());
    // getOrientedBox yields four points even for this unrotated block.
    assertEquals(4, text.getOrientedBox().length);

    ContentBlock drawing = editor.addBlock(0, 300, "Drawing");
    // The drawing block sits at y 300, so a stroke from (10, 310) to (50, 350) falls inside it and
    // is exported with it, one stroke in all.
    ink.pen(10, 310, 50, 350);
    assertEquals(1, new JSONObject(editor.export_(drawing, MimeType.JIIX)).getJSONArray("strokes").length());
    assertEquals(drawing.getId(), editor.hitBlock(20, 320).getId());
    assertEquals(drawing.getId(), editor.hitSubBlock(20, 320).getId());
    // A point far from every block returns null rather than the root block.
    assertNull(editor.hitBlock(5000, 5000));
    assertFalse(editor.isEmpty(drawing));
    // A Math block that has just been added holds no content and reports empty.
    assertTrue(editor.isEmpty(editor.addBlock(500, 0, "Math")));

    File png = folder.newFile("photo.png");
    Files.write(png.toPath(), new byte[] { 1, 2, 3 });
    // The file's three bytes are copied into the package as an object, whose name is read from the
    // block's object attribute.
    ContentBlock image = editor.addImage(600, 600, png, MimeType.PNG);
    String object = new JSONObject(image.getAttributes()).getString("object");
    RecordingCanvas canvas = new RecordingCanvas();
    ink.renderer.drawModel(0, 0, 2000, 2000, canvas);
    // Only the image and the text draw as named calls here; the image is drawn at 600, 600 with
    // size 400 by 300.
    assertEquals(List.of("drawObject image/png 600.0 600.0 400.0 300.0"), canvas.named("drawObject"));
    assertEquals(List.of("drawText hello 100.0 100.0 120.0"), canvas.named("drawText"));
    File extracted = new File(folder.getRoot(), "out.png");
    ink.contentPackage.extractObject(object, extracted);
    assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(extracted.toPath()));

    editor.erase(text);
    // Erasing the text removes it from id lookup and leaves the drawing, the math block and the
    // image, so the root has three children.
    assertNull(editor.getBlockById(text.getId()));
    assertEquals(3, editor.getRootBlock().getChildren().length);
    // a closed block is no selection: erase refuses it and keeps the part
    ContentBlock closed = editor.getBlockById(drawing.getId());
    closed.close();
    assertThrows(IllegalArgumentException.class, () -> editor.erase(closed));
    assertEquals(3, editor.getRootBlock().getChildren().length);

    // blocks are saved and come back with the package
    ink.contentPackage.save();
    // A second engine reopens the saved file and an editor of the first engine shows its part; the
    // drawing keeps its id and its stroke across the save.
    ContentPackage reopened = BehindCheck.engine().openPackage(ink.contentPackage.getPath());
    Editor other = ink.engine.createEditor(ink.engine.createRenderer(254, 254, null));
    other.setPart(reopened.getPart(0));
    ContentBlock drawingAgain = other.getBlockById(drawing.getId());
    assertEquals("Drawing", drawingAgain.getType());
    assertFalse(other.isEmpty(drawingAgain));
  }

  @Test
  public void exportFormats() throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), "Text");
    ink.pen(10, 10, 20, 20);
    // The Text part now holds one pen stroke together with the imported label hi, and both appear
    // in the JIIX export.
    ink.editor.import_(MimeType.TEXT, "hi", null);
    assertTrue(Arrays.asList(ink.editor.getSupportedExportMimeTypes(null)).containsAll(List.of(MimeType.JIIX, MimeType.PNG)));

    JSONObject jiix = new JSONObject(ink.editor.export_(null, MimeType.JIIX));
    assertEquals("Text", jiix.getString("type"));
    assertEquals("hi", jiix.getString("label"));
    // The pen helper's stroke exports two points, so its x array has length 2.
    assertEquals(2, jiix.getJSONArray("strokes").getJSONObject(0).getJSONArray("x").length());
    ParameterSet noPoints = ink.engine.createParameterSet();
    // With export.jiix.strokes set to false the stroke entries stay in the export but lose their
    // point arrays.
    noPoints.setBoolean("export.jiix.strokes", false);
    assertFalse(new JSONObject(ink.editor.export_(null, MimeType.JIIX, noPoints)).getJSONArray("strokes").getJSONObject(0).has("x"));

    assertEquals("hi", ink.editor.export_(null, MimeType.TEXT));
    // The pen stroke from 10,10 to 20,20 appears in the SVG as M1.0 1.0 L2.0 2.0, at a tenth of
    // the pen coordinates.
    assertTrue(ink.editor.export_(null, MimeType.SVG).contains("d=\"M1.0 1.0 L2.0 2.0\""));

    File svg = new File(folder.getRoot(), "page.svg");
    // With a null MIME type the format follows the file extension: .svg gives SVG here, while .png
    // without a painter and .docx throw in exportErrors.
    ink.editor.export_(null, svg.getPath(), null);
    assertTrue(new String(Files.readAllBytes(svg.toPath()), StandardCharsets.UTF_8).startsWith("<svg"));

    ByteArrayOutputStream text = new ByteArrayOutputStream();
    ink.editor.export_(null, text, MimeType.TEXT, null);
    assertEquals("hi", text.toString("UTF-8"));

    Painter painter = new Painter();
    File png = new File(folder.getRoot(), "page.png");
    // PNG export sizes a 10 by 10 image at 254 dpi, asks once for a canvas, draws the stroke moved
    // to the image origin, 0,0 to 10,10, and then has the painter save.
    ink.editor.export_(null, png.getPath(), MimeType.PNG, painter);
    assertEquals(List.of("prepare 10 10 254.0", "canvas", "save"), painter.calls);
    assertEquals(List.of("drawPath M0.0,0.0 L10.0,10.0"), painter.canvas.named("drawPath"));
    ByteArrayOutputStream image = new ByteArrayOutputStream();
    // Export to a stream goes through the painter's saved file, so the bytes are the PNG text that
    // Painter wrote.
    ink.editor.export_(null, image, MimeType.PNG, new Painter());
    assertEquals("PNG", image.toString("UTF-8"));
  }

  @Test
  public void exportErrors() throws IOException
  {
    Ink ink = new Ink(folder.getRoot(), "Text");
    ink.pen(10, 10, 20, 20);
    // PNG without a painter, and HTML from a Text part, both throw IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> ink.editor.export_(null, MimeType.PNG));
    assertThrows(IllegalArgumentException.class, () -> ink.editor.export_(null, MimeType.HTML));
    assertThrows(IllegalArgumentException.class, () -> ink.editor.export_(null, new File(folder.getRoot(), "a.png").getPath(), null));
    assertThrows(IllegalArgumentException.class, () -> ink.editor.export_(null, new File(folder.getRoot(), "a.docx").getPath(), null));
    // In this overload a null MIME type throws NullPointerException, unlike the file overload,
    // where null means the extension decides.
    assertThrows(NullPointerException.class, () -> ink.editor.export_(null, (MimeType) null));
    // Malformed JIIX fails with IllegalStateException rather than an argument error.
    assertThrows(IllegalStateException.class, () -> ink.editor.import_(MimeType.JIIX, "{broken", null));
    // A Text part accepts no added blocks, unlike the Raw Content root.
    assertThrows(IllegalArgumentException.class, () -> ink.editor.addBlock(0, 0, "Text"));
    File png = folder.newFile("a.jpg");
    // An empty file cannot be added as a JPEG image.
    assertThrows(IllegalStateException.class, () -> ink.editor.addImage(0, 0, png, MimeType.JPEG));
    ink.editor.clear();
    // After clear there is nothing to copy, and copying the whole part throws.
    assertThrows(IllegalStateException.class, () -> ink.editor.copy(null));
  }

  @Test
  public void importCopyAndPaste() throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), "Raw Content");
    ink.editor.addBlock(0, 0, "Text", MimeType.TEXT, "note");
    ink.pen(300, 300, 350, 320);
    String exported = ink.editor.export_(null, MimeType.JIIX);
    // A Raw Content part lists TEXT before JIIX among its import types.
    assertEquals(List.of(MimeType.TEXT, MimeType.JIIX), Arrays.asList(ink.editor.getSupportedImportMimeTypes(null)));

    ContentPart second = ink.contentPackage.createPart("Raw Content");
    ink.editor.setPart(second);
    // Importing the export into a new, empty part of the same package must reproduce the children
    // and strokes as identical JSON text.
    ink.editor.import_(MimeType.JIIX, exported, null);
    JSONObject again = new JSONObject(ink.editor.export_(null, MimeType.JIIX));
    JSONObject before = new JSONObject(exported);
    assertEquals(before.getJSONArray("children").toString(), again.getJSONArray("children").toString());
    assertEquals(before.getJSONArray("strokes").toString(), again.getJSONArray("strokes").toString());

    ink.editor.copy(null);
    // Copying null copies the whole part. After the paste at 1000, 1000 the root has two children
    // with different ids, the pasted one with box x 100, and the stroke exists twice.
    ink.editor.paste(1000, 1000);
    ContentBlock[] children = ink.editor.getRootBlock().getChildren();
    assertEquals(2, children.length);
    Rectangle pasted = children[1].getBox();
    assertEquals(100f, pasted.x, 1e-4);
    assertNotEquals(children[0].getId(), children[1].getId());
    assertEquals(2, new JSONObject(ink.editor.export_(null, MimeType.JIIX)).getJSONArray("strokes").length());
  }

  @Test
  public void conversionChangesTheState() throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), "Math");
    ink.pen(10, 10, 20, 20);
    // A Math part that holds a stroke offers publish and then edit as targets.
    assertArrayEquals(new ConversionState[] { ConversionState.DIGITAL_PUBLISH, ConversionState.DIGITAL_EDIT },
        ink.editor.getSupportedTargetConversionStates(null));
    ContentBlock root = ink.editor.getRootBlock();
    assertEquals(EnumSet.of(ConversionState.HANDWRITING), ink.editor.getConversionState(root));
    // A null selection converts the whole part; the stroke is still in the JIIX export afterwards.
    ink.editor.convert(null, ConversionState.DIGITAL_EDIT);
    assertEquals(EnumSet.of(ConversionState.DIGITAL_EDIT), ink.editor.getRootBlock().getConversionState());
    assertEquals(1, new JSONObject(ink.editor.export_(null, MimeType.JIIX)).getJSONArray("strokes").length());

    Ink drawing = new Ink(folder.getRoot(), "Drawing");
    assertEquals(0, drawing.editor.getSupportedTargetConversionStates(null).length);
    // A Drawing part offers no target, and asking for one anyway throws.
    assertThrows(IllegalArgumentException.class, () -> drawing.editor.convert(null, ConversionState.DIGITAL_EDIT));

    // a lasso of strokes converts the block that holds them
    Ink text = new Ink(folder.getRoot(), "Text");
    text.pen(10, 10, 20, 20);
    text.editor.getToolController().setToolForType(PointerType.MOUSE, PointerTool.SELECTOR);
    // The mouse, set to the selector tool, traces a closed square around the stroke, which leaves
    // a lasso selection.
    Ink.stroke(text.editor, PointerType.MOUSE, 0, 0, 30, 0, 30, 30, 0, 30);
    ContentSelection lasso = text.editor.getSelection();
    assertEquals(2, text.editor.getSupportedTargetConversionStates(lasso).length);
    text.editor.convert(lasso, ConversionState.DIGITAL_EDIT);
    assertEquals(EnumSet.of(ConversionState.DIGITAL_EDIT), text.editor.getConversionState(lasso));
    assertEquals(EnumSet.of(ConversionState.DIGITAL_EDIT), text.editor.getRootBlock().getConversionState());

    // converting a container converts only the blocks that offer the state
    Ink raw = new Ink(folder.getRoot(), "Raw Content");
    ContentBlock sketch = raw.editor.addBlock(0, 0, "Drawing");
    ContentBlock note = raw.editor.addBlock(0, 700, "Text");
    assertEquals(0, raw.editor.getSupportedTargetConversionStates(sketch).length);
    // Publishing the whole container leaves the drawing in handwriting state while the text block
    // moves to published.
    raw.editor.convert(null, ConversionState.DIGITAL_PUBLISH);
    assertEquals(EnumSet.of(ConversionState.HANDWRITING), sketch.getConversionState());
    assertEquals(EnumSet.of(ConversionState.DIGITAL_PUBLISH), note.getConversionState());
  }

  @Test
  public void undoAndRedo() throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), "Drawing");
    // The listener's call count below covers three strokes, two undos and one redo: twelve calls
    // for those six operations.
    InputTest.Heard heard = new InputTest.Heard();
    ink.editor.addListener(heard);
    assertFalse(ink.editor.canUndo());
    ink.pen(10, 10, 20, 20);
    ink.pen(30, 30, 40, 40);
    ink.pen(50, 50, 60, 60);
    // Each pen stroke is one undo step, so after three strokes the index and the undo count are
    // both 3.
    assertEquals(3, ink.editor.getUndoStackIndex());
    assertEquals(3, ink.editor.getPossibleUndoCount());
    ink.editor.undo();
    ink.editor.undo();
    ink.editor.redo();
    // Two undos and one redo leave two steps to undo and one to redo, with two strokes in the
    // export.
    assertEquals(2, ink.editor.getPossibleUndoCount());
    assertEquals(1, ink.editor.getPossibleRedoCount());
    assertTrue(ink.editor.canRedo());
    assertEquals(2, new JSONObject(ink.editor.export_(null, MimeType.JIIX)).getJSONArray("strokes").length());
    assertEquals(12, heard.calls.size());
    // Distinct steps carry distinct ids.
    assertNotEquals(ink.editor.getUndoRedoIdAt(1), ink.editor.getUndoRedoIdAt(2));

    // a new change drops what could be redone
    ink.pen(70, 70, 80, 80);
    assertFalse(ink.editor.canRedo());
    // Clearing the history keeps the content: the three strokes stay in the export while the index
    // returns to 0.
    ink.editor.clearUndoRedoStack();
    assertFalse(ink.editor.canUndo());
    // with nothing to undo or redo, both do nothing
    ink.editor.undo();
    ink.editor.redo();
    assertEquals(0, ink.editor.getUndoStackIndex());
    assertEquals(3, new JSONObject(ink.editor.export_(null, MimeType.JIIX)).getJSONArray("strokes").length());
  }

  @Test
  public void fontMetricsProviderMeasuresText() throws IOException
  {
    Ink ink = new Ink(folder.getRoot(), "Raw Content");
    List<String> measured = new ArrayList<>();
    // The provider places each character 3 wide and 5 high at x = 3i, so four characters give a
    // box 12 wide and 5 high.
    ink.editor.setFontMetricsProvider(new IFontMetricsProvider2()
    {
      @Override public GlyphMetrics[] getGlyphMetrics(Text text, TextSpan[] spans)
      {
        // Records the label and the first span's font size, showing one call for the whole text at
        // size 4.
        measured.add(text.label + " " + spans[0].style.getFontSize());
        GlyphMetrics[] glyphs = new GlyphMetrics[text.label.length()];
        for (int i = 0; i < glyphs.length; i++)
          glyphs[i] = new GlyphMetrics(new Rectangle(3 * i, 0, 3, 5));
        return glyphs;
      }

      @Override public Rectangle[] getCharacterBoundingBoxes(Text text, TextSpan[] spans)
      {
        // Throwing here makes the test fail if the engine asks for character boxes instead of
        // glyph metrics.
        throw new AssertionError("the glyph metrics are asked for");
      }
    });
    ContentBlock block = ink.editor.addBlock(0, 0, "Text", MimeType.TEXT, "abcd");
    assertEquals(List.of("abcd 4.0"), measured);
    assertEquals(12f, block.getBox().width, 1e-4);
    assertEquals(5f, block.getBox().height, 1e-4);
    RecordingCanvas canvas = new RecordingCanvas();
    ink.renderer.drawModel(0, 0, 500, 500, canvas);
    // The provider changes the block's box but not the drawText call, whose last figure matches
    // the unmeasured block in blocksInAContainerPart.
    assertEquals(List.of("drawText abcd 0.0 0.0 120.0"), canvas.named("drawText"));
  }
}
