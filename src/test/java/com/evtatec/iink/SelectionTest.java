/*
 * Tests selecting content blocks and lasso-selected strokes, moving, formatting and styling them,
 * the errors these editor calls raise, and placeholder image blocks. Each test builds a fresh Ink
 * in a temporary folder, which is emptied after every test, and drives its editor directly.
 * selectTransformAndStyle also registers an InputTest.Heard listener so it can check the order of
 * the callbacks that a selection change fires.
 */
package com.evtatec.iink;

import static org.junit.Assert.*;

import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Transform;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Selection, and placeholders. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static int strokes(Editor editor) throws Exception
  {
    return new JSONObject(editor.export_(null, MimeType.JIIX)).getJSONArray("strokes").length();
  }

  @Test
  public void selectTransformAndStyle() throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), "Raw Content");
    Editor editor = ink.editor;
    InputTest.Heard heard = new InputTest.Heard();
    editor.addListener(heard);
    ContentBlock text = editor.addBlock(0, 0, "Text", MimeType.TEXT, "abc");
    ink.pen(300, 300, 400, 300);
    assertFalse(editor.hasSelection());

    // Selecting the text block in ITEM mode turns hasSelection from false to true; before this
    // line only a block and a stroke existed, with nothing selected.
    editor.setSelection(text, ContentSelectionMode.ITEM);
    assertTrue(editor.hasSelection());
    assertEquals(ContentSelectionMode.ITEM, editor.getSelectionMode());
    // Only the last six calls are compared, because adding the block and the stroke fired earlier
    // callbacks. The order is: a content change for the text block, then for the root, then
    // selectionChanged, and last activeBlockChanged. In each contentChanged2 entry the block's id
    // sits in a different ||-separated field: the first for the text block, the last for the root.
    assertEquals(List.of("contentChanged " + text.getId(), "contentChanged2 " + text.getId() + "||",
        "contentChanged " + editor.getRootBlock().getId(), "contentChanged2 ||" + editor.getRootBlock().getId(), "selectionChanged", "activeBlockChanged " + text.getId()),
        heard.calls.subList(heard.calls.size() - 6, heard.calls.size()));
    ContentSelection selection = editor.getSelection();
    assertTrue(selection.isValid());
    assertEquals(ink.part.getId(), selection.getPart().getId());
    // The text block sits at (0,0), so (10,10) lands inside the selection. (300,300) lies on the
    // ink stroke, which is not selected, so the hit there is null.
    assertNotNull(editor.hitSelection(10, 10));
    assertNull(editor.hitSelection(300, 300));
    assertArrayEquals(new String[] { text.getId() }, editor.getIncludedBlocks(selection));
    assertEquals(EnumSet.allOf(ContentSelectionMode.class), editor.getAvailableSelectionModes());
    assertEquals(EnumSet.allOf(TextFormat.class), editor.getSupportedTextFormats(selection));
    editor.setTextFormat(selection, TextFormat.H1);
    assertEquals("H1", new JSONObject(editor.getBlockById(text.getId()).getAttributes()).getString("textFormat"));
    // Indenting to level 2 is then read back as the low level, next to a maximum of 8.
    editor.indent(selection, 2);
    IndentationLevels levels = editor.getIndentationLevels(selection);
    assertEquals(2, levels.low);
    assertEquals(8, levels.max);

    Transform move = new Transform();
    move.translate(5, 5);
    // A pure translation by (5,5) is allowed on a text block. The box's x going from 0 to 5 shows
    // that the move took effect.
    assertEquals(EnumSet.of(TransformError.ALLOWED), editor.getTransformStatus(selection, move));
    editor.transform(selection, move);
    assertEquals(5f, editor.getBox(selection).x, 1e-4);

    // the strokes in the lasso's box become a Math block, and take a style
    ContentSelection strokes = editor.getSelection();
    editor.setSelection(null);
    assertFalse(editor.hasSelection());
    // The mouse becomes the selector, so the next mouse stroke draws a lasso instead of ink.
    ink.editor.getToolController().setToolForType(PointerType.MOUSE, PointerTool.SELECTOR);
    // The lasso is the rectangle from (280,280) to (420,320). It encloses the ink drawn between
    // (300,300) and (400,300), and it misses the text block at the origin.
    Ink.stroke(editor, PointerType.MOUSE, 280, 280, 420, 280, 420, 320, 280, 320);
    strokes = editor.getSelection();
    assertEquals(Arrays.asList("Text", "Math", "Drawing"), Arrays.asList(editor.getAvailableSelectionTypes(strokes)));
    // The lasso caught strokes only, so no block intersects it; this is why its available types
    // include turning the strokes into a new block.
    assertEquals(0, editor.getIntersectingBlocks(strokes).length);
    editor.applyStyle(strokes, "color: #ff0000ff");
    // The red style shows up as the stroke attribute of the SVG export of the whole content.
    assertTrue(ink.editor.export_(null, MimeType.SVG).contains("stroke=\"#ff0000ff\""));
    editor.setSelectionType(strokes, "Math", false);
    ContentBlock[] children = editor.getRootBlock().getChildren();
    // Index 0 is still the text block; the new Math block built from the lassoed strokes comes
    // after it.
    assertEquals("Math", children[1].getType());
    // The Math block holds exactly the one ink stroke, counted in its own JIIX export.
    assertEquals(1, new JSONObject(editor.export_(children[1], MimeType.JIIX)).getJSONArray("strokes").length());
    assertTrue(editor.toString(strokes).startsWith("ContentSelection "));
  }

  @Test
  public void selectionErrors() throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), "Raw Content");
    Editor editor = ink.editor;
    ContentBlock text = editor.addBlock(0, 0, "Text", MimeType.TEXT, "abc");
    ContentBlock math = editor.addBlock(0, 200, "Math");
    Transform turn = new Transform();
    turn.rotate(0.3);
    // A rotation of 0.3 radians is reported as not allowed for a text block, and applying it
    // anyway throws.
    assertEquals(EnumSet.of(TransformError.ROTATION_NOT_ALLOWED), editor.getTransformStatus(text, turn));
    assertThrows(IllegalArgumentException.class, () -> editor.transform(text, turn));
    Transform flat = new Transform(0, 0, 0, 0, 0, 0);
    // No selection was set, so getSelection gives an empty one. The all-zero matrix is also
    // singular, so both errors are reported together.
    assertEquals(EnumSet.of(TransformError.EMPTY_SELECTION, TransformError.NON_INVERTIBLE), editor.getTransformStatus(editor.getSelection(), flat));
    assertThrows(IllegalArgumentException.class, () -> editor.setSelectionType(text, "Spreadsheet", false));
    // A negative indentation level is rejected.
    assertThrows(IllegalArgumentException.class, () -> editor.indent(text, -1));
    // A Math block supports no text formats at all, so setting H2 on it throws.
    assertEquals(EnumSet.noneOf(TextFormat.class), editor.getSupportedTextFormats(math));
    assertThrows(IllegalArgumentException.class, () -> editor.setTextFormat(math, TextFormat.H2));
    assertThrows(NullPointerException.class, () -> editor.getTransformStatus(text, null));

    // Erasing the block leaves its Java handle alive but invalid. After close, toString may name
    // the handle either ContentBlock or ContentSelection, so both spellings are folded before the
    // comparison.
    editor.erase(math);
    assertFalse(math.isValid());
    math.close();
    assertEquals("ContentBlock closed", editor.toString(math).replace("ContentSelection", "ContentBlock"));
  }

  @Test
  public void placeholders() throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), "Raw Content");
    PlaceholderController placeholders = ink.editor.getPlaceholderController();
    // A one-byte file is enough for the placeholder's image: the test checks the block and its
    // drawing, never the pixels.
    File file = folder.newFile("chart.png");
    Files.write(file.toPath(), new byte[] { 7 });
    PlaceholderController.PlaceholderInteractivityOptions options = new PlaceholderController.PlaceholderInteractivityOptions();
    options.resizeAllowed = true;
    // The box is x 10, y 10, width 20, height 10. Passing true for the fifth argument selects the
    // new block, which the hasSelection check relies on. Only resizing is enabled in the options.
    ContentBlock block = placeholders.add(new Rectangle(10, 10, 20, 10), file.getPath(), MimeType.PNG, "user", true, options);
    assertTrue(placeholders.isPlaceholder(block));
    assertFalse(placeholders.isPlaceholder(ink.editor.getRootBlock()));
    assertTrue(ink.editor.hasSelection());
    JSONObject attributes = new JSONObject(block.getAttributes());
    assertTrue(attributes.getBoolean("resize"));
    // Rotation was left at its default in the options, so the attribute reads false.
    assertFalse(attributes.getBoolean("rotation"));
    assertEquals("user", placeholders.getUserData(block));
    placeholders.setUserData(block, "other");
    assertEquals("other", placeholders.getUserData(block));

    RecordingCanvas canvas = new RecordingCanvas();
    ink.renderer.drawModel(0, 0, 1000, 1000, canvas);
    // The model box (10,10,20,10) is drawn as (100,100,200,100), ten times larger in pixels under
    // the renderer this Ink sets up.
    assertEquals(List.of("drawObject image/png 100.0 100.0 200.0 100.0"), canvas.named("drawObject"));
    // Updating with a 5×5 box replaces the size, so the width read back is 5.
    placeholders.update(block, new Rectangle(0, 0, 5, 5), file.getPath(), MimeType.PNG, "moved");
    assertEquals(5f, ink.editor.getBlockById(block.getId()).getBox().width, 1e-4);
    placeholders.setVisible(block, false);
    assertFalse(placeholders.isVisible(block));
    RecordingCanvas hidden = new RecordingCanvas();
    ink.renderer.drawModel(0, 0, 1000, 1000, hidden);
    // A hidden placeholder sends no drawObject call at all, not even an empty one.
    assertTrue(hidden.named("drawObject").isEmpty());

    // The root block is not a placeholder, so asking it for user data throws instead of returning
    // null.
    assertThrows(IllegalArgumentException.class, () -> placeholders.getUserData(ink.editor.getRootBlock()));
    Ink text = new Ink(folder.getRoot(), "Text");
    // Only some part types accept placeholders: a "Text" part refuses the add with
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> text.editor.getPlaceholderController()
        .add(new Rectangle(0, 0, 1, 1), file.getPath(), MimeType.PNG, "", false, options));
  }
}
