/*
 * Tests GLRenderer's brush registry, its order of initialization, and stroke drawing, with an
 * engine from BehindCheck supplying ParameterSets. Brushes are configured before initialize and
 * cannot be changed afterwards. drawStroke and drawTemporary return the top-left of the area they
 * drew and leave bitmaps behind for saveStroke and saveTemporary. The helpers build an 8 by 8
 * bitmap, a stamp-reveal brush configuration, and InkPoints from x,y pairs.
 */
package com.evtatec.iink;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;

import com.evtatec.iink.graphics.ExtraBrushStyle;
import com.evtatec.iink.graphics.InkPoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GL stroke renderer, on Robolectric's GL shadows. */
@RunWith(RobolectricTestRunner.class)
public class GLRendererTest
{
  private static ParameterSet brush(Engine engine)
  {
    ParameterSet config = engine.createParameterSet();
    // Stamp distances of 0.1 to 0.5 are accepted; the rules test raises the minimum to 11 to get a
    // refusal, and sets both to 0, which is allowed.
    config.setString("draw-method", "stamp-reveal");
    config.setNumber("stamp-min-distance", 0.1);
    config.setNumber("stamp-max-distance", 0.5);
    config.setBoolean("mirror-background", false);
    return config;
  }

  private static Bitmap bitmap()
  {
    return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
  }

  private static InkPoints points(float... xy)
  {
    // A trailing odd value is dropped by the integer division; times go 0, 10, 20 and every f is
    // 0.5.
    int n = xy.length / 2;
    float[] x = new float[n], y = new float[n], f = new float[n];
    long[] t = new long[n];
    for (int i = 0; i < n; i++)
    {
      x[i] = xy[2 * i];
      y[i] = xy[2 * i + 1];
      t[i] = 10L * i;
      f[i] = 0.5f;
    }
    return new InkPoints(x, y, t, f, new float[0], new float[0]);
  }

  /**
   * A row-major 3 by 3 identity; shifted below puts its translation in indices 2 and 5.
   */
  private static final float[] IDENTITY = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

  @Test
  public void drawsStrokesWithAConfiguredBrush()
  {
    Engine engine = BehindCheck.engine();
    assertTrue(GLRenderer.isDeviceSupported());
    GLRenderer renderer = new GLRenderer();
    // Once pencil is configured, pencil-v2 also reports supported, while marker, never configured,
    // does not.
    assertTrue(renderer.configureBrush("pencil", bitmap(), bitmap(), brush(engine)));
    assertTrue(renderer.isBrushSupported("pencil-v2"));
    assertFalse(renderer.isBrushSupported("marker"));
    // A renderer initialized with no brush configured throws, as the rules test shows.
    renderer.initialize(false, 1000, 1000, 254, 254);
    assertTrue(renderer.isInitialized());

    // the stroke's box, with a margin of the brush's width, moved by the transform's translation
    ExtraBrushStyle style = new ExtraBrushStyle("pencil", 4, 0, 0, false);
    float[] shifted = { 1, 0, 10, 0, 1, 20, 0, 0, 1 };
    PointF at = renderer.drawStroke(new InkPoints[] { points(100, 100, 150, 120, 200, 110) }, 0, shifted, style, new Paint(), true, 1);
    // x spans 100 to 200 and y spans 100 to 120; with a margin of 5 on each side the origin is
    // (100 - 5 + 10, 100 - 5 + 20) = (105, 115) and the size 110 by 30.
    assertEquals(new PointF(105, 115), at);
    Bitmap stroke = renderer.saveStroke();
    assertEquals(110, stroke.getWidth());
    assertEquals(30, stroke.getHeight());

    // the temporary part: from the last drawn point to the end
    PointF temp = renderer.drawTemporary(new InkPoints[] { points(100, 100, 150, 120, 200, 110, 220, 130) }, 1, IDENTITY, style, new Paint());
    // The box covers the last two points, 200,110 and 220,130: 20 by 20 plus the margin makes 30
    // by 30 at (195, 105) under the identity.
    assertEquals(new PointF(195, 105), temp);
    Bitmap temporary = renderer.saveTemporary();
    assertEquals(30, temporary.getWidth());
    assertEquals(30, temporary.getHeight());

    renderer.destroy();
    // destroy also drops the configured brushes, so pencil is no longer supported.
    assertFalse(renderer.isInitialized());
    assertFalse(renderer.isBrushSupported("pencil"));
  }

  @Test
  public void brushRulesAndStateErrors()
  {
    Engine engine = BehindCheck.engine();
    GLRenderer renderer = new GLRenderer();
    assertThrows(RuntimeException.class, () -> renderer.initialize(false, 100, 100, 160, 160));
    assertTrue(renderer.configureBrush("pencil", bitmap(), bitmap(), brush(engine)));
    // Configuring a name that exists returns false rather than throwing, whereas pencil-v2, a too
    // large minimum distance and a null second bitmap throw.
    assertFalse(renderer.configureBrush("pencil", bitmap(), bitmap(), brush(engine)));
    assertThrows(IllegalArgumentException.class, () -> renderer.configureBrush("pencil-v2", bitmap(), bitmap(), brush(engine)));
    ParameterSet far = brush(engine);
    far.setNumber("stamp-min-distance", 11);
    assertThrows(IllegalArgumentException.class, () -> renderer.configureBrush("chalk", bitmap(), bitmap(), far));
    assertThrows(IllegalArgumentException.class, () -> renderer.configureBrush("chalk", bitmap(), null, brush(engine)));
    ParameterSet packed = brush(engine);
    packed.setNumber("stamp-min-distance", 0);
    packed.setNumber("stamp-max-distance", 0);
    assertTrue(renderer.configureBrush("chalk", bitmap(), bitmap(), packed));
    assertThrows(IllegalArgumentException.class, () -> renderer.removeBrush(""));
    // Removing pencil-v9 returns true and takes pencil with it, so removing pencil afterwards
    // returns false.
    assertTrue(renderer.removeBrush("pencil-v9"));
    assertFalse(renderer.removeBrush("pencil"));

    renderer.configureBrush("pencil", bitmap(), bitmap(), brush(engine));
    renderer.initialize(false, 100, 100, 160, 160);
    // After initialize, a second initialize and any brush configuration or removal throw
    // RuntimeException.
    assertThrows(RuntimeException.class, () -> renderer.initialize(false, 100, 100, 160, 160));
    assertThrows(RuntimeException.class, () -> renderer.configureBrush("marker", bitmap(), bitmap(), brush(engine)));
    assertThrows(RuntimeException.class, () -> renderer.removeBrush("pencil"));

    ExtraBrushStyle style = new ExtraBrushStyle("pencil", 4, 0, 0, false);
    InkPoints[] stroke = { points(10, 10, 20, 20) };
    assertThrows(IllegalArgumentException.class,
        () -> renderer.drawStroke(stroke, 0, IDENTITY, new ExtraBrushStyle("marker", 4, 0, 0, false), new Paint(), true, 1));
    // A style naming an unknown brush, and index 1 for this stroke, are refused; neither leaves a
    // bitmap behind, so saveStroke returns null.
    assertThrows(IllegalArgumentException.class, () -> renderer.drawStroke(stroke, 1, IDENTITY, style, new Paint(), true, 1));
    assertNull(renderer.saveStroke());
    // a maximum distance of 0 stamps each point once
    assertNotNull(renderer.drawStroke(stroke, 0, IDENTITY, new ExtraBrushStyle("chalk", 4, 0, 0, false), new Paint(), true, 1));
    // drawTemporary refuses index 0 here, where the first test drew from index 1.
    assertThrows(IllegalArgumentException.class, () -> renderer.drawTemporary(stroke, 0, IDENTITY, style, new Paint()));
    renderer.destroy();
  }
}
