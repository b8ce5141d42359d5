// Engine stand-in: the handwriting generator and its profiles. It writes each supported character
// as a plain stroke through a 3 by 3 grid of the glyph's box, the nodes chosen from the character's
// code point, sized and slanted by the profile, advancing along one line.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class StandInHandwriting
{
  /** A profile: the height of capitals in millimetres, and the slant (dx/dy of upstrokes). */
  static final class Profile
  {
    final String name;
    final float size;
    final float slant;

    Profile(String name, float size, float slant)
    {
      this.name = name;
      this.size = size;
      this.slant = slant;
    }
  }

  static final Profile[] PREDEFINED = { new Profile("small", 3, 0), new Profile("regular", 5, 0.2f), new Profile("large", 8, 0.1f) };
  private static final String PROFILE_MARK = "iink-stand-in-profile";
  private static final String SUPPORTED = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?'-";
  private static final String SHORT = "acemnorsuvwxz.,-";

  final HandwritingGenerator wrapper;
  private Profile profile;
  private boolean started;
  private float penX;
  private long time;
  private int lastId;
  final List<StandInStroke> strokes = new ArrayList<>();

  StandInHandwriting(HandwritingGenerator wrapper)
  {
    this.wrapper = wrapper;
  }

  static void checkContentType(String contentType)
  {
    if (!"Text".equals(contentType))
      throw new IllegalArgumentException("unsupported content type: " + contentType);
  }

  void start(String contentType, Profile newProfile)
  {
    checkContentType(contentType);
    if (started)
    {
      wrapper.onError(HandwritingGeneratorError.INVALID_STATE, "already started");
      return;
    }
    started = true;
    profile = newProfile;
    strokes.clear();
    penX = 0;
  }

  /** Writes the text after what was written; reports unsupported characters and skips them. */
  void add(String text, int mimeType)
  {
    if (!started)
    {
      wrapper.onError(HandwritingGeneratorError.INVALID_STATE, "add before start");
      return;
    }
    if (mimeType != MimeType.TEXT.value())
      throw new IllegalArgumentException("unsupported input type");
    List<StandInStroke> added = new ArrayList<>();
    for (int offset = 0; offset < text.length(); )
    {
      int c = text.codePointAt(offset);
      String character = new String(Character.toChars(c));
      if (Character.isWhitespace(c))
        penX += 0.6f * profile.size;
      else if (SUPPORTED.contains(character))
        added.add(glyph(c));
      else
        wrapper.onUnsupportedCharacter(text, character, text.codePointCount(0, offset));
      offset += Character.charCount(c);
    }
    strokes.addAll(added);
    wrapper.onPartialResult(new HandwritingResult(StandInRegistry.add("HandwritingResult", added)));
  }

  /** One character's stroke through four nodes of its 3 by 3 grid, then the pen advances. */
  private StandInStroke glyph(int c)
  {
    float width = 0.6f * profile.size;
    float height = SHORT.indexOf(c) >= 0 ? 0.6f * profile.size : profile.size;
    float baseline = profile.size;
    int[] nodes = { c % 9, (c / 9) % 9, (c / 81 + c) % 9, (c * 7) % 9 };
    for (int i = 1; i < nodes.length; i++)
      if (nodes[i] == nodes[i - 1])
        nodes[i] = (nodes[i] + 4) % 9;
    float[] x = new float[nodes.length], y = new float[nodes.length], f = new float[nodes.length];
    long[] t = new long[nodes.length];
    for (int i = 0; i < nodes.length; i++)
    {
      y[i] = baseline - height + (nodes[i] / 3) * height / 2;
      x[i] = penX + (nodes[i] % 3) * width / 2 + profile.slant * (baseline - y[i]);
      t[i] = time += 10;
      f[i] = 0.5f;
    }
    penX += width + 0.3f * profile.size;
    return new StandInStroke("stroke-" + (++lastId), x, y, t, f, StandInDrawing.DEFAULT_STYLE);
  }

  void end()
  {
    if (!started)
    {
      wrapper.onError(HandwritingGeneratorError.INVALID_STATE, "end before start");
      return;
    }
    started = false;
    wrapper.onEnd();
  }

  void cancel()
  {
    started = false;
    strokes.clear();
  }

  /** The text without the characters that the generator cannot write. */
  static String normalize(String text, String contentType)
  {
    checkContentType(contentType);
    StringBuilder kept = new StringBuilder();
    text.codePoints().forEach(c -> {
      String character = new String(Character.toChars(c));
      if (Character.isWhitespace(c) || SUPPORTED.contains(character))
        kept.append(character);
    });
    return kept.toString();
  }

  /** A result's strokes as pointer events, through the transform. */
  static PointerEvent[] toPointerEvents(List<StandInStroke> strokes, Transform transform)
  {
    List<PointerEvent> events = new ArrayList<>();
    for (StandInStroke stroke : strokes)
      for (int i = 0; i < stroke.size(); i++)
      {
        Point p = transform.apply(stroke.x[i], stroke.y[i]);
        PointerEventType type = i == 0 ? PointerEventType.DOWN : i == stroke.size() - 1 ? PointerEventType.UP : PointerEventType.MOVE;
        events.add(new PointerEvent(type, p.x, p.y, stroke.t[i], stroke.f[i], PointerType.PEN, 0));
      }
    return events.toArray(new PointerEvent[0]);
  }

  // Profiles

  /** A profile measured from ink: the mean stroke height, and the mean slant of strokes taller than wide. */
  static Profile measure(String name, List<StandInStroke> ink)
  {
    if (ink.isEmpty())
      throw new IllegalArgumentException("no ink to measure");
    float height = 0, slant = 0;
    int upright = 0;
    for (StandInStroke stroke : ink)
    {
      Rectangle box = stroke.bounds();
      height += box.height;
      int last = stroke.size() - 1;
      if (box.height > box.width && stroke.y[0] != stroke.y[last])
      {
        slant += (stroke.x[last] - stroke.x[0]) / (stroke.y[0] - stroke.y[last]);
        upright++;
      }
    }
    return new Profile(name, height / ink.size(), upright == 0 ? 0 : slant / upright);
  }

  static Profile fromFile(String path)
  {
    try
    {
      return measure(new File(path).getName(), StandInPackage.strokes(new File(path)));
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("cannot read " + path, e);
    }
  }

  static void store(Profile profile, String path)
  {
    try
    {
      Files.write(new File(path).toPath(), (PROFILE_MARK + "\n" + profile.name + "\n" + profile.size + "\n" + profile.slant + "\n").getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("cannot write " + path, e);
    }
  }

  static Profile load(String path)
  {
    try
    {
      List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
      if (lines.size() < 4 || !lines.get(0).equals(PROFILE_MARK))
        throw new IllegalArgumentException("not a profile: " + path);
      return new Profile(lines.get(1), Float.parseFloat(lines.get(2)), Float.parseFloat(lines.get(3)));
    }
    catch (IOException | NumberFormatException e)
    {
      throw new IllegalArgumentException("cannot read profile " + path, e);
    }
  }
}
