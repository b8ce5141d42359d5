/*
 * Checks what pointer input does in an editor: pen strokes becoming content and renderer paths,
 * event batches and cancels, and the mapping from pointer type to tool. It also covers theme
 * styling, view clamping, the background image and closing. Heard records every IEditorListener
 * call as a string so a test can compare exact sequences; GestureTest reuses it. paths renders the
 * whole model into a RecordingCanvas and keeps only the drawPath calls. In these tests that is one
 * call per stroke, so counting them counts strokes.
 */
package com.evtatec.iink;

import static org.junit.Assert.*;

import com.evtatec.iink.graphics.IPath;
import com.evtatec.iink.graphics.Point;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tool controller and ink input. */
@RunWith(RobolectricTestRunner.class)
public class InputTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** An IEditorListener that records its calls. */
  static class Heard implements IEditorListener
  {
    final List<String> calls = new ArrayList<>();

    @Override public void partChanging(@NotNull Editor e, ContentPart o, ContentPart n) { calls.add("partChanging"); }
    @Override public void partChanged(@NotNull Editor e) { calls.add("partChanged"); }
    @Override public void contentChanged(@NotNull Editor e, @NotNull String[] ids) { calls.add("contentChanged " + String.join(",", ids)); }
    /**
     * The added, removed and updated ids are joined with "|" between the three lists, so "||root"
     * means only the root was updated.
     */
    @Override public void contentChanged2(@NotNull Editor e, @NotNull String[] a, @NotNull String[] r, @NotNull String[] u)
    {
      calls.add("contentChanged2 " + String.join(",", a) + "|" + String.join(",", r) + "|" + String.join(",", u));
    }
    @Override public void selectionChanged(@NotNull Editor e) { calls.add("selectionChanged"); }
    @Override public void activeBlockChanged(@NotNull Editor e, @NotNull String id) { calls.add("activeBlockChanged " + id); }
    @Override public void onError(@NotNull Editor e, @NotNull String id, @NotNull EditorError error, @NotNull String m) { calls.add("onError " + error); }
  }

  /**
   * Marks every path operation type unsupported on the canvas, then draws the model from 0 to 1000
   * on both axes. The expected paths in these tests hold only M and L steps.
   */
  private static List<String> paths(Ink ink)
  {
    RecordingCanvas canvas = new RecordingCanvas();
    canvas.unsupported = EnumSet.allOf(IPath.OperationType.class);
    ink.renderer.drawModel(0, 0, 1000, 1000, canvas);
    return canvas.named("drawPath");
  }

  @Test
  public void penStrokesBecomeContent() throws IOException
  {
    Ink ink = new Ink(folder.getRoot(), "Text");
    Heard heard = new Heard();
    ink.editor.addListener(heard);
    String root = ink.editor.getRootBlock().getId();
    // Invalidations from setup are dropped, so the assertion below sees only the new stroke's
    // region.
    ink.target.invalidations.clear();

    String id = ink.editor.pointerDown(10, 10, 0, 0.5f, PointerType.PEN, 1);
    assertNotNull(id);
    ink.editor.pointerMove(20, 10, 5, 0.5f, PointerType.PEN, 1);
    PointerEvent[] predicted = new PointerEvent[2];
    // Asks for two predicted points. The expected values continue the last step, from (20,10) at t
    // 5 to (30,12) at t 10, in a straight line: (40,14) at t 15, then x 50 at t 20.
    ink.editor.pointerMove(30, 12, 10, 0.5f, 0.3f, 0.1f, PointerType.PEN, 1, predicted);
    assertEquals(40f, predicted[0].x, 1e-3);
    assertEquals(14f, predicted[0].y, 1e-3);
    assertEquals(50f, predicted[1].x, 1e-3);
    assertEquals(20, predicted[1].t);
    ink.editor.pointerUp(40, 20, 15, 0.5f, PointerType.PEN, 1);

    assertEquals(List.of("contentChanged " + root, "contentChanged2 ||" + root), heard.calls); // the root was active since setPart
    // The stroke spans x 10 to 40 and y 10 to 20; the invalidated rect 8 8 34 14 is that box
    // widened by 2 on each side.
    assertTrue(ink.target.invalidations.contains("8 8 34 14 [MODEL]"));
    // The path holds the four reported points, not the predicted ones.
    assertEquals(List.of("drawPath M10.0,10.0 L20.0,10.0 L30.0,12.0 L40.0,20.0"), paths(ink));
    // The view box ends at 4: the stroke's right edge is 40 view pixels, which at 10 pixels a
    // millimetre is 4.
    assertEquals(4f, ink.part.getViewBox().x + ink.part.getViewBox().width, 1e-5);

    // a batch of events, and a cancelled stroke that leaves nothing
    ink.editor.pointerEvents(new PointerEvent[] {
        new PointerEvent().id(2).down(100, 100), new PointerEvent().id(2).move(110, 100), new PointerEvent().id(2).up(120, 100) }, true);
    // Pointer 3 is cancelled before any up, so it adds no path; the batch with pointer 2 made the
    // second path.
    ink.editor.pointerDown(300, 300, 0, 1, 0.2f, 0.2f, PointerType.PEN, 3);
    ink.editor.pointerCancel(3);
    assertEquals(2, paths(ink).size());
    // Moving a pointer id that is not down throws, rather than starting a stroke.
    assertThrows(IllegalStateException.class, () -> ink.editor.pointerMove(1, 1, 0, 1, PointerType.PEN, 9));

    // with gestures on, a line through ink in a batch that is not to process gestures stays ink
    ink.editor.getConfiguration().setBoolean("gesture.enable", true);
    // This horizontal line crosses the first stroke. Because the second argument is false, it is
    // not treated as a gesture and becomes a third path.
    ink.editor.pointerEvents(new PointerEvent[] {
        new PointerEvent().id(4).down(0, 15), new PointerEvent().id(4).move(25, 15), new PointerEvent().id(4).up(50, 15) }, false);
    assertEquals(3, paths(ink).size());

    // a forced reconfiguration sets the current part again
    heard.calls.clear();
    // true forces the reconfiguration even though this part is already set.
    ink.editor.setPart(ink.part, true);
    assertTrue(heard.calls.contains("partChanged"));
  }

  @Test
  public void editorViewThemeAndClear() throws IOException
  {
    Ink ink = new Ink(folder.getRoot(), "Drawing");
    ink.editor.setViewSize(800, 600);
    assertEquals(800, ink.editor.getViewWidth());
    assertEquals(600, ink.editor.getViewHeight());
    assertTrue(ink.editor.isScrollAllowed());
    assertTrue(ink.editor.isIdle());
    ink.editor.waitForIdle();

    // An eight-digit hex colour includes alpha. Width 1 comes back as stroke width 10.0, one
    // millimetre at the renderer's 10 pixels a millimetre.
    ink.editor.setTheme("stroke { color: #00ff00ff; width: 1 }");
    assertEquals("stroke { color: #00ff00ff; width: 1 }", ink.editor.getTheme());
    ink.pen(100, 100, 200, 200);
    RecordingCanvas canvas = new RecordingCanvas();
    ink.renderer.drawModel(0, 0, 1000, 1000, canvas);
    assertTrue(canvas.calls.contains("setStrokeColor Color(0, 255, 0, 255)"));
    assertTrue(canvas.calls.contains("setStrokeWidth 10.0"));

    // a rule whose selector is a class applies only to a tool whose style classes name it
    ink.editor.setTheme(".big { color: #00aa00; width: 2 } .small { color: #0000aa; width: 0.2 }");
    // Only the pen gets class "big", so its stroke draws width 2 as 20.0 and colour #00aa00 as
    // (0,170,0,255) with full alpha; the colour of .small never appears.
    ink.editor.getToolController().setToolStyleClasses(PointerTool.PEN, "big");
    ink.pen(120, 120, 180, 180);
    canvas = new RecordingCanvas();
    ink.renderer.drawModel(0, 0, 1000, 1000, canvas);
    assertTrue(canvas.calls.contains("setStrokeColor Color(0, 170, 0, 255)"));
    assertTrue(canvas.calls.contains("setStrokeWidth 20.0"));
    assertFalse(canvas.calls.contains("setStrokeColor Color(0, 0, 170, 255)"));

    Point offset = new Point(-50, 500);
    // clampViewOffset writes the clamped value into the given point: (-50, 500) comes back as (10,
    // 20) for this view and content.
    ink.editor.clampViewOffset(offset);
    assertEquals(10f, offset.x, 1e-5);
    assertEquals(20f, offset.y, 1e-5);

    File background = folder.newFile("paper.png");
    // Three bytes are written as the image file. The background reads back as a PNG data URL
    // holding those bytes in base64, and passing null clears it to an empty string.
    java.nio.file.Files.write(background.toPath(), new byte[] { 1, 2, 3 });
    ink.editor.setBackgroundImage(background, MimeType.PNG, ImageFit.STRETCH);
    assertEquals("data:image/png;base64,AQID", ink.editor.getBackgroundImage());
    ink.editor.setBackgroundImage(null, MimeType.PNG, ImageFit.STRETCH);
    assertEquals("", ink.editor.getBackgroundImage());

    // clear removes the strokes but leaves the editor open; after close, even a plain getter
    // throws IllegalStateException.
    ink.editor.clear();
    assertTrue(paths(ink).isEmpty());
    assertFalse(ink.editor.isClosed());
    ink.editor.close();
    assertThrows(IllegalStateException.class, ink.editor::getViewWidth);
  }

  @Test
  public void toolsDecideWhatInputDoes() throws IOException
  {
    Ink ink = new Ink(folder.getRoot(), "Drawing");
    ToolController tools = ink.editor.getToolController();
    // By default, pen input uses the pen tool and eraser input the eraser.
    assertEquals(PointerTool.PEN, tools.getToolForType(PointerType.PEN));
    assertEquals(PointerTool.ERASER, tools.getToolForType(PointerType.ERASER));
    // Style classes and the inline style are stored per tool and read back unchanged.
    tools.setToolStyleClasses(PointerTool.PEN, "thick");
    assertEquals("thick", tools.getToolStyleClasses(PointerTool.PEN));
    tools.setToolStyle(PointerTool.PEN, "color: #0000ffff");
    assertEquals("color: #0000ffff", tools.getToolStyle(PointerTool.PEN));

    ink.pen(10, 10, 50, 10);
    ink.pen(10, 100, 50, 100);

    // the eraser erases what it crosses
    Ink.stroke(ink.editor, PointerType.ERASER, 30, -20, 30, 40); // two points that cross the stroke
    assertEquals(List.of("drawPath M10.0,100.0 L50.0,100.0"), paths(ink));

    // the hand pans the view
    tools.setToolForType(PointerType.TOUCH, PointerTool.HAND);
    // A touch drag from (100,100) to (80,90), 20 pixels left and 10 up, leaves the view offset at
    // (2,1), the drag's length in millimetres.
    Ink.stroke(ink.editor, PointerType.TOUCH, 100, 100, 80, 90);
    assertEquals(2f, ink.renderer.getViewOffset().x, 1e-5);
    assertEquals(1f, ink.renderer.getViewOffset().y, 1e-5);

    // the selector lassoes strokes into the selection
    Heard heard = new Heard();
    ink.editor.addListener(heard);
    tools.setToolForType(PointerType.MOUSE, PointerTool.SELECTOR);
    assertFalse(ink.editor.hasSelection());
    // The lasso spans x -20 to 60 and y 60 to 120 in view pixels. It selects the one stroke left,
    // and the listener sees a single selectionChanged for the whole lasso.
    Ink.stroke(ink.editor, PointerType.MOUSE, -20, 60, 60, 60, 60, 120, -20, 120);
    assertTrue(ink.editor.hasSelection());
    assertEquals(List.of("selectionChanged"), heard.calls);
    // toString lists the mapping from pointer type to tool, including the mouse change made above.
    assertTrue(tools.toString().contains("MOUSE=SELECTOR"));
    // Closing the controller makes its later calls throw IllegalStateException.
    tools.close();
    assertThrows(IllegalStateException.class, () -> tools.getToolForType(PointerType.PEN));
  }
}
