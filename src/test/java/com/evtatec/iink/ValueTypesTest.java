/*
 * Checks the plain value types by worked numbers. It covers how Transform composes, inverts and
 * maps points and rectangles; how Color packs its channels into one int; how Style tracks which
 * properties changed and sends only those to a canvas; lookups on MimeType; and the PointerEvent
 * builder and its tilt check. None of these tests needs an editor or the Robolectric runner.
 */
package com.evtatec.iink;

import static org.junit.Assert.*;

import com.evtatec.iink.graphics.Color;
import com.evtatec.iink.graphics.LineCap;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Style;
import com.evtatec.iink.graphics.StyleFlag;
import com.evtatec.iink.graphics.Transform;

import java.util.EnumSet;

import org.junit.Test;

/** The value types. */
public class ValueTypesTest
{
  @Test
  public void transformComposesInvertsAndMapsRectangles()
  {
    Transform t = new Transform();
    t.translate(3, 4);
    // The scale is applied to the point first and the translation after: (1,1) doubles to (2,2),
    // then moves by (3,4) to (5,6).
    t.scale(2);
    Point p = t.apply(1, 1);
    assertEquals(5f, p.x, 1e-6);
    assertEquals(6f, p.y, 1e-6);

    // The copy is inverted, so t stays as it was for the rectangle check below. apply(Point)
    // changes p in place, which takes (5,6) back to (1,1).
    Transform inverse = new Transform(t);
    inverse.invert();
    inverse.apply(p);
    assertEquals(1f, p.x, 1e-6);
    assertEquals(1f, p.y, 1e-6);

    Rectangle r = new Rectangle(1, 1, 2, 3);
    // The rectangle (1,1,2,3) maps its corner to 1×2+3 = 5, and its sizes double to 4 and 6.
    t.apply(r);
    assertEquals(5f, r.x, 1e-6);
    assertEquals(4f, r.width, 1e-6);
    assertEquals(6f, r.height, 1e-6);

    // The source is 20 wide and the target 40, so the scale is 2 and the offset is −20. x = 10
    // maps to 0, and x = 30 maps to 40.
    Transform mapped = Transform.getTransform(new Rectangle(10, 0, 20, 10), new Rectangle(0, 0, 40, 20));
    assertEquals(0f, mapped.apply(10, 0).x, 1e-6);
    assertEquals(40f, mapped.apply(30, 0).x, 1e-6);
  }

  @Test
  public void transformRules()
  {
    // multiply: other acts first, then this
    Transform scale = new Transform(2, 0, 0, 0, 2, 0);
    // The second matrix moves x by 1, so (1,0) first goes to (2,0) and is then doubled to 4.
    // Applying them the other way round would give 3.
    scale.multiply(new Transform(1, 0, 1, 0, 1, 0));
    assertEquals(4f, scale.apply(1, 0).x, 1e-6);

    // rotation about a point keeps the point
    Transform rot = new Transform();
    rot.rotate(Math.PI / 2, 5, 5);
    Point centre = rot.apply(5, 5);
    assertEquals(5f, centre.x, 1e-5);
    assertEquals(5f, centre.y, 1e-5);
    // The offset (1,0) from the centre turns a quarter turn into (0,1), so (6,5) lands on (5,6).
    Point q = rot.apply(6, 5);
    assertEquals(5f, q.x, 1e-5);
    assertEquals(6f, q.y, 1e-5);

    // isNear tolerates a 1e-9 change in one entry that equals does not, while a 0.1 change is too
    // far for isNear as well.
    Transform almost = new Transform(1 + 1e-9, 0, 0, 0, 1, 0);
    assertTrue(almost.isNear(new Transform()));
    assertNotEquals(almost, new Transform());
    assertFalse(new Transform(1.1, 0, 0, 0, 1, 0).isNear(new Transform()));

    // equal sizes give a pure translation
    Transform moved = Transform.getTransform(new Rectangle(0, 0, 5, 5), new Rectangle(2, 3, 5, 5));
    // The six numbers go row by row with the translation last in each row, so (1,0,2,0,1,3) is a
    // pure move by (2,3).
    assertEquals(new Transform(1, 0, 2, 0, 1, 3), moved);
  }

  @Test
  public void transformErrors()
  {
    Transform tiny = new Transform();
    // A scale of 1e-6 gives a determinant of 1e-12, which invert treats as singular and refuses
    // with IllegalStateException.
    tiny.scale(1e-6);
    assertThrows(IllegalStateException.class, tiny::invert);

    Transform rot = new Transform();
    rot.rotate(0.5);
    // A rotated rectangle is not axis-aligned, so mapping a Rectangle through a rotation throws
    // instead of returning a bounding box.
    assertThrows(IllegalStateException.class, () -> rot.apply(new Rectangle(0, 0, 1, 1)));

    // A source rectangle of zero width cannot be scaled from, so getTransform rejects it.
    assertThrows(IllegalArgumentException.class,
        () -> Transform.getTransform(new Rectangle(0, 0, 0, 1), new Rectangle(0, 0, 1, 1)));
  }

  @Test
  public void colorPacksChannels()
  {
    Color c = new Color(255, 16, 1, 0.5f);
    // The channels pack as red, green, blue, alpha from the top byte down, and alpha 0.5 becomes
    // 0x80, which is 128.
    assertEquals(0xff100180, c.rgba);
    assertEquals(255, c.r());
    assertEquals(16, c.g());
    assertEquals(1, c.b());
    assertEquals(128, c.a());
    // A red value of 256 reads back as 0, not 255, so out-of-range channels wrap rather than
    // clamp.
    assertEquals(0, new Color(256, 0, 0, 0).r());
    assertEquals(1f, Color.WHITE.a_f(), 0f);
  }

  @Test
  public void styleSendsOnlyChangedProperties()
  {
    Style style = new Style();
    RecordingCanvas canvas = new RecordingCanvas();
    style.applyTo(canvas);
    // A fresh style carries no change flags, so applyTo sends nothing.
    assertTrue(canvas.calls.isEmpty());

    style.setStrokeColor(Color.BLACK);
    // Setting a property to the value it already holds does not mark it as changed, so only three
    // flags end up set.
    style.setStrokeWidth(1f); // the default: no change
    style.setStrokeLineCap(LineCap.ROUND);
    style.setFontSize(12f);
    assertEquals(EnumSet.of(StyleFlag.STROKE_COLOR, StyleFlag.STROKE_LINE_CAP, StyleFlag.FONT_SIZE), style.getChangeFlags());

    style.applyTo(canvas);
    // One call is made per changed property, in a fixed order. The four font fields travel
    // together in one setFontProperties call that also carries the unchanged family, line height,
    // style, variant and weight.
    assertEquals(3, canvas.calls.size());
    assertEquals("setStrokeColor " + Color.BLACK, canvas.calls.get(0));
    assertEquals("setStrokeLineCap ROUND", canvas.calls.get(1));
    // family, line height, size, style, variant, weight, as ICanvas names them
    assertEquals("setFontProperties sans-serif 1.2 12.0 normal normal 400", canvas.calls.get(2));

    Style copy = new Style(style);
    style.clearChangeFlags();
    // The copy keeps the three flags even after the original's flags are cleared, and the two
    // still compare equal, so equals ignores the flags.
    assertEquals(3, copy.getChangeFlags().size());
    assertEquals(copy, style);

    // clearing a used style brings the canvas back to the defaults
    style.clear();
    canvas.calls.clear();
    style.applyTo(canvas);
    assertTrue(canvas.calls.contains("setStrokeLineCap BUTT"));
    // After clear, the line cap goes back from ROUND to BUTT and the font size from 12 to 10;
    // these differ from what was last applied, so they are sent again.
    assertTrue(canvas.calls.contains("setFontProperties sans-serif 1.2 10.0 normal normal 400"));
  }

  @Test
  public void mimeTypeLookups()
  {
    // 1 << 7 is 128, the value of JIIX, while 3 maps to no type and gives null rather than
    // throwing.
    assertEquals(MimeType.JIIX, MimeType.forValue(1 << 7));
    assertNull(MimeType.forValue(3));
    // Every type's name must lead back to that same type. An unknown name throws instead.
    for (MimeType m : MimeType.values())
      assertEquals(m, MimeType.fromTypeName(m.getTypeName()));
    assertThrows(IllegalArgumentException.class, () -> MimeType.fromTypeName("text/x-unknown"));
    assertTrue(MimeType.SVG.isTextual());
    assertTrue(MimeType.SVG.isImage());
    assertFalse(MimeType.PNG.isTextual());
    assertTrue(MimeType.PNG.isImage());
    assertFalse(MimeType.TEXT.isImage());
  }

  @Test
  public void pointerEventBuildersAndTilt()
  {
    // Each builder call returns the event, so the calls chain, and down both sets the position and
    // makes the event a DOWN.
    PointerEvent e = new PointerEvent().type(PointerType.ERASER).id(3).timestamp(10).force(0.5f).down(1, 2);
    assertEquals(PointerEventType.DOWN, e.eventType);
    assertEquals(PointerType.ERASER, e.pointerType);
    e.move(4, 5);
    assertEquals(PointerEventType.MOVE, e.eventType);
    // move changes the type and the position but keeps the timestamp and the other fields, so the
    // event equals one built field by field.
    assertEquals(10, e.t);
    assertEquals(new PointerEvent(PointerEventType.MOVE, 4, 5, 10, 0.5f, PointerType.ERASER, 3), e);
    // up is applied to a copy, so e itself stays a MOVE.
    assertEquals(PointerEventType.UP, new PointerEvent(e).up(0, 0).eventType);

    assertFalse(e.hasTiltInfo());
    // A tilt of 1.5708 with orientation 0 counts as tilt information. A tilt of 1.6, and a tilt of
    // 1 with orientation 4, do not.
    assertTrue(e.tiltAngle(1.5708f).orientationAngle(0f).hasTiltInfo());
    assertFalse(e.tiltAngle(1.6f).hasTiltInfo());
    assertFalse(e.tiltAngle(1f).orientationAngle(4f).hasTiltInfo());
  }
}
