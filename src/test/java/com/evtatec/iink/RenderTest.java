/*
 * Checks the renderer's view transform and listeners, then draws model and capture strokes into
 * RecordingCanvas objects and compares the recorded calls. The Ink helper supplies an editor, a
 * renderer and a RecordingTarget. Its numbers show 10 pixels per millimetre, since a pen width of
 * 0.1 draws 1.0 wide. Canvases from lines() refuse every path operation type, which keeps paths as
 * M and L tokens, so whole strokes compare as text.
 */
package com.evtatec.iink;

import static org.junit.Assert.*;

import com.evtatec.iink.graphics.IPath;
import com.evtatec.iink.graphics.IStroker;
import com.evtatec.iink.graphics.InkPoint;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Transform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The renderer's view, and drawing into an ICanvas. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Marks all IPath.OperationType values unsupported, so the renderer sends straight segments
   * only.
   */
  private static RecordingCanvas lines()
  {
    RecordingCanvas canvas = new RecordingCanvas();
    canvas.unsupported = EnumSet.allOf(IPath.OperationType.class);
    return canvas;
  }

  @Test
  public void rendererView()
  {
    Engine engine = BehindCheck.engine();
    RecordingTarget target = new RecordingTarget();
    Renderer renderer = engine.createRenderer(254, 127, target);
    List<Float> heard = new ArrayList<>();
    renderer.addListener(r -> heard.add(r.getViewScale()));
    assertEquals(254f, renderer.getDpiX(), 0f);
    assertEquals(127f, renderer.getDpiY(), 0f);
    // 254 dpi is 254 / 25.4 = 10 pixels per millimetre, so one pixel is 0.1 mm.
    assertEquals(0.1f, renderer.getPixelSize(), 1e-6);
    // The x scale is 254 / 25.4 = 10 and the y scale 127 / 25.4 = 5, with no translation.
    assertTrue(new Transform(10, 0, 0, 0, 5, 0).isNear(renderer.getViewTransform()));

    renderer.setViewScale(2);
    renderer.setViewOffset(3, 4);
    // Scale 2 doubles the factors to 20 and 10, and the offset (3, 4) in model units becomes -3 ×
    // 20 = -60 and -4 × 10 = -40.
    assertTrue(new Transform(20, 0, -60, 0, 10, -40).isNear(renderer.getViewTransform()));

    // the model point under the cursor stays put
    Transform before = renderer.getViewTransform();
    before.invert();
    // The model point under view point (100, 50) before zooming.
    Point under = before.apply(100, 50);
    renderer.zoomAt(new Point(100, 50), 1.5f);
    Point after = renderer.getViewTransform().apply(under.x, under.y);
    assertEquals(100f, after.x, 1e-3);
    assertEquals(50f, after.y, 1e-3);
    // zoomAt multiplies scale 2 by 1.5, and zoom(2) then gives 6.
    assertEquals(3f, renderer.getViewScale(), 1e-6);
    renderer.zoom(2);
    assertEquals(6f, renderer.getViewScale(), 1e-6);

    // setViewScale, setViewOffset, zoomAt and zoom each notified the listener once and invalidated
    // once; the first invalidation covers the whole view on the MODEL and CAPTURE layers.
    assertEquals(4, heard.size());
    assertEquals("all [MODEL, CAPTURE]", target.invalidations.get(0));
    assertEquals(4, target.invalidations.size());

    // Zero and NaN factors are refused.
    assertThrows(IllegalArgumentException.class, () -> renderer.setViewScale(0));
    assertThrows(IllegalArgumentException.class, () -> renderer.zoom(Float.NaN));
    renderer.close();
    assertThrows(IllegalStateException.class, renderer::getViewScale);
  }

  @Test
  public void strokesAreDrawnAsPathsInViewSpace() throws IOException
  {
    Ink ink = new Ink(folder.getRoot(), "Drawing");
    ink.pen(10, 10, 20, 10, 30, 20);
    // The new width applies to the next stroke only; the first stroke keeps its own.
    ink.editor.getToolController().setToolStyle(PointerTool.PEN, "width: 0.1");
    ink.pen(100, 100, 110, 120);

    RecordingCanvas canvas = lines();
    ink.renderer.drawModel(0, 0, 500, 500, canvas);
    // each stroke sends its own width, the first one to a fresh canvas too
    assertEquals(List.of("setStrokeWidth 5.0", "setStrokeWidth 1.0"), canvas.named("setStrokeWidth"));
    // At 10 pixels per mm, with view scale 1 and no offset, model points land back on the input
    // pixels.
    assertEquals(List.of("drawPath M10.0,10.0 L20.0,10.0 L30.0,20.0", "drawPath M100.0,100.0 L110.0,120.0"), canvas.named("drawPath"));

    // after zoom and offset, the same model points land where the new transform puts them
    ink.renderer.setViewScale(2);
    ink.renderer.setViewOffset(1, 1);
    RecordingCanvas moved = lines();
    ink.renderer.drawModel(0, 0, 500, 500, moved);
    // Input 10 px is 1 mm, less the offset of 1 mm, times 20 px per mm, which gives 0; 30 px gives
    // (3 - 1) × 20 = 40.
    assertEquals("drawPath M0.0,0.0 L20.0,0.0 L40.0,20.0", moved.named("drawPath").get(0));

    // only what meets the drawn rectangle is drawn
    RecordingCanvas corner = lines();
    ink.renderer.drawModel(0, 0, 50, 50, corner);
    // The second stroke starts at 10 mm, which is (10 - 1) × 20 = 180 px and outside the 50 by 50
    // rectangle, so only the first stroke is drawn.
    assertEquals(1, corner.named("drawPath").size());

    // asynchronous drawing happens at commit
    RecordingCanvas later = lines();
    long id = ink.renderer.drawModelAsync(0, 0, 500, 500, later);
    assertTrue(later.calls.isEmpty());
    ink.renderer.commitModelDraw(id);
    assertEquals(2, later.named("drawPath").size());
    // A second commit of the same id throws.
    assertThrows(IllegalArgumentException.class, () -> ink.renderer.commitModelDraw(id));

    // with quadratic curves the path is smoothed
    RecordingCanvas curves = new RecordingCanvas();
    ink.renderer.drawModel(0, 0, 500, 500, curves);
    // This canvas accepts every operation, so the path is smoothed with Q segments, and the first
    // stroke's width of 5.0 doubles to 10.0 under view scale 2.
    assertTrue(curves.named("drawPath").get(0).contains("Q"));
    assertTrue(curves.calls.contains("setStrokeWidth 10.0"));
  }

  @Test
  public void captureStrokesStrokersBrushesAndOffscreen() throws IOException
  {
    Ink ink = new Ink(folder.getRoot(), "Drawing");
    ink.editor.pointerDown(10, 10, 0, 1, PointerType.PEN, 7);
    ink.editor.pointerMove(30, 10, 10, 1, PointerType.PEN, 7);
    RecordingCanvas capture = lines();
    // While the pen is down, drawCaptureStrokes draws the stroke with the points so far.
    ink.renderer.drawCaptureStrokes(0, 0, 100, 100, capture);
    assertEquals(List.of("drawPath M10.0,10.0 L30.0,10.0"), capture.named("drawPath"));
    ink.editor.pointerUp(30, 20, 20, 1, PointerType.PEN, 7);
    RecordingCanvas none = lines();
    ink.renderer.drawCaptureStrokes(0, 0, 100, 100, none);
    // After the up, the stroke is no longer on the capture layer, so nothing is drawn there.
    assertTrue(none.calls.isEmpty());

    List<Integer> stroked = new ArrayList<>();
    // The factory's stroker fills its path; it logs each call's point count and draws just a move
    // and a close.
    ink.renderer.registerStroker("Marker", () -> new IStroker()
    {
      @Override public boolean isFill() { return true; }
      @Override public void stroke(InkPoint[] points, float width, float scale, IPath path)
      {
        stroked.add(points.length);
        path.moveTo(points[0].x, points[0].y);
        path.closePath();
      }
    });
    ink.editor.getToolController().setToolStyle(PointerTool.PEN, "brush: Marker");
    ink.pen(50, 50, 60, 60);
    RecordingCanvas canvas = lines();
    canvas.supportedBrush = "Pencil";
    ink.renderer.drawModel(0, 0, 500, 500, canvas);
    // Only the two-point Marker stroke went through the stroker; the earlier pen stroke did not.
    assertEquals(List.of(2), stroked);
    assertTrue(canvas.calls.contains("drawPath M50.0,50.0 Z"));
    // the black fill reaches the canvas after the line stroke's transparent one
    assertEquals("setFillColor " + com.evtatec.iink.graphics.Color.BLACK, canvas.calls.get(canvas.calls.indexOf("drawPath M50.0,50.0 Z") - 1));

    ink.renderer.unregisterStroker("Marker");
    ink.editor.getToolController().setToolStyle(PointerTool.PEN, "color: #00aa00; brush: Pencil");
    ink.editor.pointerDown(70, 70, 0, 1, 0.5f, 1f, PointerType.PEN, 1);
    ink.editor.pointerUp(80, 80, 10, 1, 0.6f, 1.5f, PointerType.PEN, 1);
    // The same canvas is reused, so calls accumulate, and only this Pencil stroke is drawn with
    // the extra brush.
    ink.renderer.drawModel(0, 0, 500, 500, canvas);
    // the brush stroke gets its colour, and each point's tilt and orientation
    assertEquals(List.of("drawStrokeWithExtraBrush Pencil 2 tilt 0.5 1.0"), canvas.named("drawStrokeWithExtraBrush"));
    // The colour #00aa00 is (0, 170, 0) with full alpha.
    assertTrue(canvas.calls.contains("setStrokeColor Color(0, 170, 0, 255)"));

    ink.target.offscreen = true;
    RecordingCanvas main = lines();
    // With offscreen rendering on, the model is drawn on surface 1 and blended into the main
    // canvas.
    ink.renderer.drawModel(0, 0, 500, 500, main);
    assertEquals(List.of("blendOffscreen 1"), main.named("blend"));
    // Surface 1's canvas has no supportedBrush set, and three paths are drawn there.
    assertEquals(3, ink.target.offscreenCanvases.get(0).named("drawPath").size());
    // Surface 1 is released after the draw.
    assertEquals(List.of(1), ink.target.released);

    RecordingCanvas preview = lines();
    preview.supportedBrush = "Pencil";
    // drawStroke draws the given events directly with the current Pencil style; these
    // PointerEvents give no tilt, so none is recorded.
    ink.editor.drawStroke(new PointerEvent[] {
        new PointerEvent().down(5, 5), new PointerEvent().move(15, 5), new PointerEvent().up(15, 15) }, preview);
    assertEquals(List.of("drawStrokeWithExtraBrush Pencil 3"), preview.named("drawStrokeWithExtraBrush"));
    assertThrows(NullPointerException.class, () -> ink.editor.drawStroke(null, preview));
  }
}
