// Engine stand-in: an editor. It takes pointer input in view pixels through its tool controller,
// keeps its part's content with an undo stack of snapshots, and calls the Editor wrapper back.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Transform;
import com.evtatec.iink.graphics.Style;
import com.evtatec.iink.text.GlyphMetrics;
import com.evtatec.iink.text.IFontMetricsProvider;
import com.evtatec.iink.text.IFontMetricsProvider2;
import com.evtatec.iink.text.Text;
import com.evtatec.iink.text.TextSpan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks each pointer from down to up as a Capture keyed by pointer id, so pointerDown must come
 * first or later calls for that id throw. A HAND pointer pans the renderer offset; any other
 * pointer collects model-space points and redraws the capture layer. On pointer up the points
 * become a stroke: the pen adds it as ink or reads it as a gesture, the eraser erases what it
 * crosses, and the selector uses it as a lasso. A gesture's callback answer decides whether the
 * stroke stays ink, the gesture is applied, or neither. Block, selection, conversion, clipboard
 * and placeholder edits report their changes, and notifyChange forwards them to the renderer's
 * model layer and the wrapper.
 */
final class StandInEditor extends StandInContentEditor
{
  /** A pointer's input from down to up, in model units. */
  static final class Capture
  {
    final PointerTool tool;
    final String strokeId;
    final List<Float> x = new ArrayList<>(), y = new ArrayList<>(), f = new ArrayList<>(), tilts = new ArrayList<>(), orientations = new ArrayList<>();
    final List<Long> t = new ArrayList<>();
    float lastViewX, lastViewY;
    boolean previewed;

    Capture(PointerTool tool, String strokeId)
    {
      this.tool = tool;
      this.strokeId = strokeId;
    }

    /** Adds a point; a NaN tilt and orientation when the input has none. */
    void add(Point model, long time, float force, float tilt, float orientation)
    {
      x.add(model.x);
      y.add(model.y);
      t.add(time);
      f.add(force);
      tilts.add(tilt);
      orientations.add(orientation);
    }

    void add(Point model, PointerEvent e)
    {
      add(model, e.t, e.f, tilt(e), orientation(e));
    }

    /** An event's tilt, or NaN when it has none. */
    static float tilt(PointerEvent e)
    {
      return e.hasTiltInfo() ? e.tilt : Float.NaN;
    }

    /** An event's orientation, or NaN when it has no tilt. */
    static float orientation(PointerEvent e)
    {
      return e.hasTiltInfo() ? e.orientation : Float.NaN;
    }

    StandInStroke stroke(String style)
    {
      int n = x.size();
      boolean tilted = !tilts.contains(Float.NaN);
      float[] xs = new float[n], ys = new float[n], fs = new float[n], as = new float[tilted ? n : 0], zs = new float[tilted ? n : 0];
      long[] ts = new long[n];
      for (int i = 0; i < n; i++)
      {
        xs[i] = x.get(i);
        ys[i] = y.get(i);
        ts[i] = t.get(i);
        fs[i] = f.get(i);
        if (tilted)
        {
          as[i] = tilts.get(i);
          zs[i] = orientations.get(i);
        }
      }
      StandInStroke stroke = new StandInStroke(strokeId, xs, ys, ts, fs, style);
      stroke.tilts = as;
      stroke.orientations = zs;
      return stroke;
    }
  }

  final StandInRenderer renderer;
  final StandInTools tools;
  final Editor wrapper;
  int viewWidth;
  int viewHeight;
  String theme = "";
  String backgroundImage = "";
  IFontMetricsProvider fontMetricsProvider;
  StandInSelection selection;
  int selectionMode;
  String activeBlock;
  private String lastTapId;
  private long lastTapTime;
  private float lastTapX, lastTapY;
  private final Map<Integer, Capture> captures = new HashMap<>();
  /** False while a batch of pointer events that is not to process gestures is handled. */
  private boolean processGestures = true;

  StandInEditor(StandInEngine engine, StandInRenderer renderer, StandInTools tools, Editor wrapper)
  {
    super(engine);
    this.renderer = renderer;
    this.tools = tools;
    this.wrapper = wrapper;
    renderer.editor = this;
  }

  @Override
  void notifyChange(Rectangle dirty, String[] added, String[] removed, String[] updated)
  {
    renderer.invalidate(dirty, StandInRenderer.MODEL);
    wrapper.contentChanged(all(added, removed, updated));
    wrapper.contentChanged2(added, removed, updated);
  }

  @Override
  void contentReplaced()
  {
    selection = null;
  }

  @Override
  StandInBlock addStroke(StandInStroke stroke, ChangesetOperation... operations)
  {
    StandInBlock target = super.addStroke(stroke, operations);
    activate(target.id);
    return target;
  }

  /** The model box of a label measured through the font metrics provider, or the plain estimate. */
  @Override
  Rectangle measure(String label)
  {
    Style style = new Style();
    style.setFontSize(StandInDrawing.FONT_SIZE);
    TextSpan[] spans = { new TextSpan(0, label.length(), style) };
    Text text = new Text(label);
    Rectangle r = null;
    if (fontMetricsProvider instanceof IFontMetricsProvider2)
    {
      for (GlyphMetrics glyph : ((IFontMetricsProvider2) fontMetricsProvider).getGlyphMetrics(text, spans))
        r = StandInBlock.union(r, glyph.boundingBox);
    }
    else if (fontMetricsProvider != null)
    {
      for (Rectangle box : fontMetricsProvider.getCharacterBoundingBoxes(text, spans))
        r = StandInBlock.union(r, box);
    }
    return r != null ? r : super.measure(label);
  }

  void setPart(StandInPart newPart)
  {
    part = newPart;
    selection = null;
    captures.clear();
    clearUndo();
    activeBlock = null;
    wrapper.partChanged();
    if (newPart != null)
      activate(newPart.root.id);
    if (renderer.target != null)
      renderer.target.invalidate(renderer.wrapper, NativeLibrary.getLayerSet(StandInRenderer.MODEL | StandInRenderer.CAPTURE));
  }

  // Pointer input

  String strokeStyle()
  {
    int pen = PointerTool.PEN.ordinal();
    return StandInDrawing.format(StandInDrawing.parse(StandInDrawing.DEFAULT_STYLE, StandInDrawing.rules(theme, tools.styleClasses[pen]), tools.styles[pen]));
  }

  List<StandInStroke> captureStrokes()
  {
    List<StandInStroke> strokes = new ArrayList<>();
    for (Capture c : captures.values())
      if (c.tool == PointerTool.PEN)
        strokes.add(c.stroke(strokeStyle()));
    return strokes;
  }

  String pointerDown(float x, float y, long t, float f, float a, float z, int pointerType, int pointerId)
  {
    part();
    PointerTool tool = tools.tool(pointerType);
    Capture capture = new Capture(tool, tool == PointerTool.PEN ? part.newId("stroke") : null);
    captures.put(pointerId, capture);
    capture.add(renderer.toModel(x, y), t, f, a, z);
    capture.lastViewX = x;
    capture.lastViewY = y;
    return capture.strokeId;
  }

  private Capture capture(int pointerId)
  {
    Capture capture = captures.get(pointerId);
    if (capture == null)
      throw new IllegalStateException("no pointer down for pointer " + pointerId);
    return capture;
  }

  void pointerMove(float x, float y, long t, float f, float a, float z, int pointerId)
  {
    Capture capture = capture(pointerId);
    if (capture.tool == PointerTool.HAND)
    {
      Point from = renderer.toModel(capture.lastViewX, capture.lastViewY), to = renderer.toModel(x, y);
      capture.lastViewX = x;
      capture.lastViewY = y;
      renderer.setOffset(renderer.offsetX - (to.x - from.x), renderer.offsetY - (to.y - from.y));
      return;
    }
    capture.add(renderer.toModel(x, y), t, f, a, z);
    capture.lastViewX = x;
    capture.lastViewY = y;
    StandInStroke stroke = capture.stroke(strokeStyle());
    renderer.invalidate(stroke.bounds(), StandInRenderer.CAPTURE);
    if (capture.tool == PointerTool.PEN && !capture.previewed && holdsShapes() && StandInGestures.held(stroke))
    {
      capture.previewed = true;
      wrapper.onShapeOnHold(PointerTool.PEN, stroke.id, ShapeOnHoldAction.PREVIEW, StandInGestures.shapeJiix(StandInGestures.shape(stroke)));
    }
  }

  private boolean holdsShapes()
  {
    return gesturesOn() && part.type.equals("Drawing");
  }

  /** Fills the caller's array with moves extrapolated from the last two points, in view pixels. */
  void predict(int pointerId, PointerEvent[] predicted)
  {
    Capture c = capture(pointerId);
    int n = c.x.size();
    if (n < 2)
      return;
    Transform view = renderer.transform();
    Point last = view.apply(c.x.get(n - 1), c.y.get(n - 1)), before = view.apply(c.x.get(n - 2), c.y.get(n - 2));
    long dt = c.t.get(n - 1) - c.t.get(n - 2);
    for (int i = 0; i < predicted.length; i++)
    {
      if (predicted[i] == null)
        predicted[i] = new PointerEvent();
      predicted[i].eventType = PointerEventType.MOVE;
      predicted[i].x = last.x + (i + 1) * (last.x - before.x);
      predicted[i].y = last.y + (i + 1) * (last.y - before.y);
      predicted[i].t = c.t.get(n - 1) + (i + 1) * dt;
      predicted[i].f = c.f.get(n - 1);
      predicted[i].pointerId = pointerId;
    }
  }

  void pointerUp(float x, float y, long t, float f, float a, float z, int pointerId)
  {
    Capture capture = capture(pointerId);
    if (capture.tool == PointerTool.HAND)
      pointerMove(x, y, t, f, a, z, pointerId);
    else
      capture.add(renderer.toModel(x, y), t, f, a, z);
    captures.remove(pointerId);
    StandInStroke stroke = capture.stroke(strokeStyle());
    renderer.invalidate(stroke.bounds(), StandInRenderer.CAPTURE);
    switch (capture.tool)
    {
    case PEN:
      if (!gesturesOn() || !gesture(stroke))
        addStroke(stroke);
      break;
    case ERASER:
      erase(StandInGeometry.crossed(ink(), stroke, 1f));
      break;
    case SELECTOR:
      StandInSelection lassoed = new StandInSelection(part);
      for (StandInBlock block : part.root.all())
        for (StandInStroke s : block.strokes)
          if (StandInGeometry.inside(s, stroke))
            lassoed.strokes.add(s);
      select(lassoed.strokes.isEmpty() ? null : lassoed);
      break;
    default:
      break;
    }
  }

  void pointerCancel(int pointerId)
  {
    Capture capture = captures.remove(pointerId);
    if (capture != null && capture.tool == PointerTool.PEN)
      renderer.invalidate(capture.stroke("").bounds(), StandInRenderer.CAPTURE);
  }

  /** A batch of events; gestures are processed only when asked. */
  void pointerEvents(PointerEvent[] events, boolean process)
  {
    processGestures = process;
    try
    {
      for (PointerEvent e : events)
      {
        float a = Capture.tilt(e), z = Capture.orientation(e);
        switch (e.eventType)
        {
        case DOWN:
          pointerDown(e.x, e.y, e.t, e.f, a, z, e.pointerType.ordinal(), e.pointerId);
          break;
        case MOVE:
          pointerMove(e.x, e.y, e.t, e.f, a, z, e.pointerId);
          break;
        case UP:
          pointerUp(e.x, e.y, e.t, e.f, a, z, e.pointerId);
          break;
        default:
          pointerCancel(e.pointerId);
          break;
        }
      }
    }
    finally
    {
      processGestures = true;
    }
  }

  @Override
  boolean gesturesOn()
  {
    return processGestures && super.gesturesOn();
  }

  private void activate(String blockId)
  {
    if (!blockId.equals(activeBlock))
    {
      activeBlock = blockId;
      wrapper.activeBlockChanged(blockId);
    }
  }

  void select(StandInSelection newSelection)
  {
    selection = newSelection;
    wrapper.selectionChanged();
  }

  /** Clamps a view offset (model units) to the part's content box. */
  void clamp(Point offset)
  {
    Rectangle box = part().viewBox();
    offset.x = Math.max(box.x, Math.min(offset.x, box.x + box.width));
    offset.y = Math.max(box.y, Math.min(offset.y, box.y + box.height));
  }

  // Blocks

  /** The selection of a handle, or the whole part for handle 0. */
  StandInSelection selection(long handle)
  {
    return handle == 0 ? StandInSelection.of(part(), part().root) : StandInRegistry.get(handle, StandInSelection.class);
  }

  int[] addBlockDataMimeTypes(String type)
  {
    if (!java.util.Arrays.asList(addBlockTypes()).contains(type))
      throw new IllegalArgumentException("unsupported block type: " + type);
    return type.equals("Drawing") ? new int[0] : new int[] { MimeType.TEXT.value() };
  }

  /** A new child block of the container part at a view point, with its default box. */
  private StandInBlock newBlock(float x, float y, String type, float width, float height)
  {
    if (!CONTAINER.equals(part().type))
      throw new IllegalStateException("a " + part.type + " part takes no added blocks");
    Point p = renderer.toModel(x, y);
    StandInBlock block = new StandInBlock(part.newId("block"), type);
    block.box = new Rectangle(p.x, p.y, width, height);
    part.root.add(block);
    return block;
  }

  StandInBlock addBlock(float x, float y, String type, int mimeType, String data)
  {
    addBlockDataMimeTypes(type);
    if (mimeType != -1 && mimeType != MimeType.TEXT.value() || mimeType != -1 && type.equals("Drawing"))
      throw new IllegalArgumentException("unsupported data type for " + type);
    StandInBlock block = newBlock(x, y, type, type.equals("Drawing") ? 80 : 60, type.equals("Drawing") ? 60 : 10);
    if (!data.isEmpty())
    {
      setLabel(block, data);
      block.state = 1 << ConversionState.DIGITAL_EDIT.ordinal();
    }
    changed(block.bounds(), new String[] { block.id }, new String[0], new String[0]);
    return block;
  }

  StandInBlock addImage(float x, float y, String path, int mimeType) throws IOException
  {
    byte[] data = Files.readAllBytes(new File(path).toPath());
    StandInBlock block = newBlock(x, y, "Image", 40, 30);
    String objectId = part.newId("object");
    part.contentPackage.objects.put(objectId, data);
    try
    {
      block.attributes = new JSONObject().put("object", objectId).put("mimeType", MimeType.forValue(mimeType).getTypeName()).toString();
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
    block.state = 1 << ConversionState.DIGITAL_EDIT.ordinal();
    changed(block.bounds(), new String[] { block.id }, new String[0], new String[0]);
    return block;
  }

  /** The block at a view point: a top-level one (or the root when it is not a container), or the deepest. */
  StandInBlock hit(float x, float y, boolean deepest)
  {
    Point p = renderer.toModel(x, y);
    StandInBlock hit = blockAt(p.x, p.y, deepest);
    return hit == part.root && CONTAINER.equals(part.type) ? null : hit;
  }

  void erase(StandInSelection selection)
  {
    Rectangle dirty = selection.bounds();
    Set<String> removed = new LinkedHashSet<>(), updated = new LinkedHashSet<>();
    for (StandInStroke stroke : selection.strokes)
      for (StandInBlock b : part().root.all())
        if (b.strokes.remove(stroke))
          updated.add(b.id);
    for (StandInBlock block : selection.blocks)
    {
      if (block.parent == null)
      {
        block.strokes.clear();
        block.children.clear();
        block.label = "";
        updated.add(block.id);
      }
      else if (block.parent.children.remove(block))
        removed.add(block.id);
    }
    if (this.selection != null && !this.selection.isValid())
      select(null);
    changed(dirty, new String[0], removed.toArray(new String[0]), updated.toArray(new String[0]));
  }

  // Conversion: ink stays ink, the state bits change.

  /** The blocks that a conversion of the selection reaches: its blocks (deep: with all below them) and those holding its strokes. */
  private List<StandInBlock> converted(StandInSelection selection, boolean deep)
  {
    Set<StandInBlock> blocks = new LinkedHashSet<>();
    for (StandInBlock block : touched(selection))
      blocks.addAll(deep && selection.blocks.contains(block) ? block.all() : List.of(block));
    return new ArrayList<>(blocks);
  }

  private static int[] targetStates(StandInBlock block)
  {
    if (block.type.equals("Drawing") || block.type.equals("Image"))
      return new int[0];
    return new int[] { 1 << ConversionState.DIGITAL_PUBLISH.ordinal(), 1 << ConversionState.DIGITAL_EDIT.ordinal() };
  }

  private static boolean offers(int[] targets, int state)
  {
    return java.util.Arrays.stream(targets).anyMatch(target -> target == state);
  }

  int[] targetStates(StandInSelection selection)
  {
    List<StandInBlock> blocks = converted(selection, false);
    for (StandInBlock block : blocks)
      if (targetStates(block).length == 0)
        return new int[0];
    return blocks.isEmpty() ? new int[0] : targetStates(blocks.get(0));
  }

  void convert(StandInSelection selection, int state)
  {
    if (!offers(targetStates(selection), state))
      throw new IllegalArgumentException("unsupported conversion state " + state);
    List<String> updated = new ArrayList<>();
    for (StandInBlock b : converted(selection, true))
      if (offers(targetStates(b), state))
      {
        b.state = state;
        updated.add(b.id);
      }
    changed(selection.bounds(), new String[0], new String[0], updated.toArray(new String[0]));
  }

  int state(StandInSelection selection)
  {
    int state = 0;
    for (StandInBlock b : converted(selection, true))
      state |= b.state;
    return state;
  }

  // Import, copy and paste

  void importData(int mimeType, String data, StandInSelection selection)
  {
    StandInBlock target = selection.blocks.isEmpty() ? part().root : selection.blocks.get(0);
    if (mimeType == MimeType.TEXT.value())
      setLabel(target, data);
    else if (mimeType == MimeType.JIIX.value())
    {
      try
      {
        StandInBlock imported = StandInBlock.fromJson(new JSONObject(data));
        for (StandInBlock b : imported.all())
        {
          part.reserve(b.id);
          for (StandInStroke stroke : b.strokes)
            part.reserve(stroke.id);
        }
        target.strokes.addAll(imported.strokes);
        for (StandInBlock child : imported.children)
          target.add(child);
        target.label = imported.label;
        target.state = imported.state;
      }
      catch (JSONException e)
      {
        throw new IllegalStateException("incorrect JIIX data: " + e.getMessage());
      }
    }
    else
      throw new IllegalArgumentException("unsupported import type " + mimeType);
    changed(target.bounds(), new String[0], new String[0], new String[] { target.id });
  }

  void copy(StandInSelection selection)
  {
    if (isEmpty(selection))
      throw new IllegalStateException("nothing to copy");
    try
    {
      JSONObject clip = new JSONObject().put("strokes", new JSONArray()).put("children", new JSONArray());
      for (StandInStroke stroke : selection.strokes)
        clip.getJSONArray("strokes").put(stroke.toJson(true));
      for (StandInBlock block : selection.blocks)
      {
        JSONObject json = block.toJson(true);
        if (block.parent == null)
        {
          for (int i = 0; i < json.getJSONArray("strokes").length(); i++)
            clip.getJSONArray("strokes").put(json.getJSONArray("strokes").get(i));
          for (int i = 0; i < json.getJSONArray("children").length(); i++)
            clip.getJSONArray("children").put(json.getJSONArray("children").get(i));
        }
        else
          clip.getJSONArray("children").put(json);
      }
      engine.clipboard = clip;
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** Pastes the clipboard with its top left corner at a view point, under new ids. */
  void paste(float x, float y)
  {
    if (engine.clipboard == null)
      throw new IllegalStateException("the clipboard is empty");
    StandInBlock pasted;
    try
    {
      JSONObject json = new JSONObject(engine.clipboard.toString()).put("id", "clip").put("type", "clip");
      pasted = StandInBlock.fromJson(json);
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
    Rectangle box = pasted.bounds();
    Point p = renderer.toModel(x, y);
    com.evtatec.iink.graphics.Transform move = new com.evtatec.iink.graphics.Transform();
    move.translate(p.x - box.x, p.y - box.y);
    List<String> added = new ArrayList<>();
    for (StandInStroke stroke : pasted.strokes)
      part().root.strokes.add(renew(stroke, move));
    for (StandInBlock child : pasted.children)
    {
      StandInBlock copy = renew(child, move);
      if (CONTAINER.equals(part.type))
      {
        part.root.add(copy);
        added.add(copy.id);
      }
      else
        for (StandInBlock b : copy.all())
          part.root.strokes.addAll(b.strokes);
    }
    changed(part.root.bounds(), added.toArray(new String[0]), new String[0], new String[] { part.root.id });
  }

  private StandInStroke renew(StandInStroke stroke, com.evtatec.iink.graphics.Transform move)
  {
    StandInStroke copy = stroke.copy(part.newId("stroke"));
    copy.transform(move);
    return copy;
  }

  private StandInBlock renew(StandInBlock block, com.evtatec.iink.graphics.Transform move)
  {
    StandInBlock copy = new StandInBlock(part.newId("block"), block.type);
    copy.state = block.state;
    copy.attributes = block.attributes;
    copy.label = block.label;
    if (block.box != null)
    {
      copy.box = new Rectangle(block.box.x, block.box.y, block.box.width, block.box.height);
      move.apply(copy.box);
    }
    for (StandInStroke stroke : block.strokes)
      copy.strokes.add(renew(stroke, move));
    for (StandInBlock child : block.children)
      copy.add(renew(child, move));
    return copy;
  }

  // Gestures

  private ContentSelection wrap(List<StandInStroke> strokes)
  {
    StandInSelection s = new StandInSelection(part);
    s.strokes.addAll(strokes);
    return ShadowNativeFunctions.wrap(s);
  }

  /** Handles a finished pen stroke as a gesture; false when it stays ink. */
  private boolean gesture(StandInStroke stroke)
  {
    if (holdsShapes() && StandInGestures.held(stroke))
    {
      StandInStroke shape = StandInGestures.shape(stroke);
      addStroke(shape);
      wrapper.onShapeOnHold(PointerTool.PEN, stroke.id, ShapeOnHoldAction.APPLY, StandInGestures.shapeJiix(shape));
      return true;
    }
    StandInGestures.Gesture g = StandInGestures.classify(stroke, ink());
    if (g == null)
      return false;
    Point view = renderer.transform().apply(stroke.x[0], stroke.y[0]);
    PointerTool pen = PointerTool.PEN;
    int action;
    Runnable apply;
    switch (g.kind)
    {
    case TAP:
    case LONG_PRESS:
      boolean twice = g.kind == StandInGestures.Kind.TAP && lastTapId != null && stroke.t[0] - lastTapTime <= 300
          && Math.hypot(stroke.x[0] - lastTapX, stroke.y[0] - lastTapY) <= 2;
      if (twice)
      {
        action = wrapper.onDoubleTap(pen, new String[] { lastTapId, stroke.id }, view.x, view.y);
        lastTapId = null;
        apply = () -> select(StandInSelection.of(part, part.root));
        break;
      }
      lastTapId = g.kind == StandInGestures.Kind.TAP ? stroke.id : null;
      lastTapTime = stroke.t[0];
      lastTapX = stroke.x[0];
      lastTapY = stroke.y[0];
      action = g.kind == StandInGestures.Kind.TAP ? wrapper.onTap(pen, stroke.id, view.x, view.y) : wrapper.onLongPress(pen, stroke.id, view.x, view.y);
      StandInBlock hit = hit(view.x, view.y, true);
      apply = () -> select(hit == null ? null : StandInSelection.of(part, hit));
      break;
    case UNDERLINE:
    case SURROUND:
      action = g.kind == StandInGestures.Kind.UNDERLINE ? wrapper.onUnderline(pen, stroke.id, wrap(g.targets)) : wrapper.onSurround(pen, stroke.id, wrap(g.targets));
      apply = () -> {
        StandInSelection s = new StandInSelection(part);
        s.strokes.addAll(g.targets);
        select(s);
      };
      break;
    case SCRATCH:
    case STRIKETHROUGH:
      action = g.kind == StandInGestures.Kind.SCRATCH ? wrapper.onScratch(pen, stroke.id, wrap(g.targets)) : wrapper.onStrikethrough(pen, stroke.id, wrap(g.targets));
      apply = () -> erase(g.targets);
      break;
    default:
      StandInBlock drawing = drawingAt(stroke);
      if (drawing != null)
      {
        wrapper.onError(drawing.id, EditorError.INVALID_GESTURE, g.name() + " does not apply to drawings");
        return false;
      }
      boolean join = g.kind == StandInGestures.Kind.JOIN;
      action = join ? wrapper.onJoin(pen, stroke.id, wrap(g.before), wrap(g.after)) : wrapper.onInsert(pen, stroke.id, wrap(g.before), wrap(g.after));
      apply = () -> shift(g.after, join ? -g.gap : 5);
      break;
    }
    GestureAction answer = GestureAction.values()[action];
    if (answer == GestureAction.ADD_STROKE)
      return false;
    if (answer == GestureAction.APPLY_GESTURE)
      apply.run();
    return true;
  }

  // Selection

  void setSelection(StandInSelection newSelection, int mode)
  {
    StandInSelection copy = null;
    if (newSelection != null)
    {
      copy = new StandInSelection(newSelection.part);
      copy.blocks.addAll(newSelection.blocks);
      copy.strokes.addAll(newSelection.strokes);
    }
    selectionMode = mode;
    select(copy);
    if (copy != null && copy.blocks.size() == 1 && copy.strokes.isEmpty())
      activate(copy.blocks.get(0).id);
  }

  StandInSelection hitSelection(float x, float y)
  {
    Point p = renderer.toModel(x, y);
    Rectangle box = selection == null ? null : selection.bounds();
    return box != null && StandInGeometry.contains(box, p.x, p.y) ? selection : null;
  }

  /** The ids of the blocks that meet (or lie inside) the selection's box: the root's children, or the root. */
  String[] blocks(StandInSelection s, boolean included)
  {
    Rectangle box = s.bounds();
    List<String> ids = new ArrayList<>();
    List<StandInBlock> candidates = CONTAINER.equals(part().type) ? part.root.children : java.util.Collections.singletonList(part.root);
    for (StandInBlock block : candidates)
    {
      Rectangle b = block.bounds();
      if (box == null || b == null)
        continue;
      if (included ? b.x >= box.x && b.y >= box.y && b.x + b.width <= box.x + box.width && b.y + b.height <= box.y + box.height
          : StandInDrawing.intersects(b, box))
        ids.add(block.id);
    }
    return ids.toArray(new String[0]);
  }

  void applyStyle(StandInSelection s, String style)
  {
    for (StandInStroke stroke : s.allStrokes())
      stroke.style = StandInDrawing.format(StandInDrawing.parse(stroke.style, style));
    changed(s.bounds(), new String[0], new String[0], blockIds(s));
  }

  private List<StandInBlock> textBlocks(StandInSelection s)
  {
    List<StandInBlock> texts = new ArrayList<>();
    for (StandInBlock block : s.blocks)
      for (StandInBlock b : block.all())
        if (b.type.equals("Text"))
          texts.add(b);
    return texts;
  }

  int[] textFormats(StandInSelection s)
  {
    if (textBlocks(s).isEmpty())
      return new int[0];
    int[] formats = new int[TextFormat.values().length];
    for (int i = 0; i < formats.length; i++)
      formats[i] = i;
    return formats;
  }

  void setTextFormat(StandInSelection s, int format)
  {
    if (textFormats(s).length == 0)
      throw new IllegalArgumentException("no text in the selection");
    for (StandInBlock b : textBlocks(s))
      setAttribute(b, "textFormat", TextFormat.values()[format].name());
    changed(s.bounds(), new String[0], new String[0], blockIds(s));
  }

  int[] selectionModes(StandInSelection s)
  {
    if (s == null || !s.isValid())
      return new int[] { ContentSelectionMode.NONE.ordinal() };
    if (s.blocks.isEmpty())
      return new int[] { ContentSelectionMode.NONE.ordinal(), ContentSelectionMode.LASSO.ordinal() };
    return new int[] { ContentSelectionMode.NONE.ordinal(), ContentSelectionMode.LASSO.ordinal(), ContentSelectionMode.ITEM.ordinal(), ContentSelectionMode.RESIZE.ordinal() };
  }

  static final int MAX_INDENTATION = 8;

  private static int indentation(StandInBlock block)
  {
    return StandInDrawing.attributes(block).containsKey("indentation") ? Integer.parseInt(StandInDrawing.attributes(block).get("indentation")) : 0;
  }

  IndentationLevels indentationLevels(StandInSelection s)
  {
    int low = MAX_INDENTATION, high = 0;
    for (StandInBlock b : textBlocks(s))
    {
      low = Math.min(low, indentation(b));
      high = Math.max(high, indentation(b));
    }
    return textBlocks(s).isEmpty() ? new IndentationLevels(0, 0, MAX_INDENTATION) : new IndentationLevels(low, high, MAX_INDENTATION);
  }

  void indent(StandInSelection s, int offset)
  {
    IndentationLevels levels = indentationLevels(s);
    if (textBlocks(s).isEmpty() || levels.low + offset < 0 || levels.high + offset > MAX_INDENTATION)
      throw new IllegalArgumentException("cannot indent by " + offset);
    for (StandInBlock b : textBlocks(s))
      setAttribute(b, "indentation", indentation(b) + offset);
    changed(s.bounds(), new String[0], new String[0], blockIds(s));
  }

  // Placeholders

  StandInBlock addPlaceholder(Rectangle box, String file, int mimeType, String userData, boolean select, PlaceholderController.PlaceholderInteractivityOptions options) throws IOException
  {
    if (!CONTAINER.equals(part().type))
      throw new IllegalStateException("a " + part.type + " part takes no placeholders");
    StandInBlock block = new StandInBlock(part.newId("block"), "Placeholder");
    part.root.add(block);
    fillPlaceholder(block, box, file, mimeType, userData);
    setAttribute(block, "visible", true);
    setAttribute(block, "selectOnTap", options.selectOnTapAllowed);
    setAttribute(block, "selectOnLasso", options.selectOnLassoAllowed);
    setAttribute(block, "resize", options.resizeAllowed);
    setAttribute(block, "rotation", options.rotationAllowed);
    setAttribute(block, "keepAspectRatio", options.keepAspectRatio);
    changed(block.bounds(), new String[] { block.id }, new String[0], new String[0]);
    if (select)
      setSelection(StandInSelection.of(part, block), ContentSelectionMode.ITEM.ordinal());
    return block;
  }

  /** Sets a placeholder's box, its file (stored as an object of the package), type and user data. */
  void fillPlaceholder(StandInBlock block, Rectangle box, String file, int mimeType, String userData) throws IOException
  {
    byte[] data = Files.readAllBytes(new File(file).toPath());
    String objectId = part.newId("object");
    part.contentPackage.objects.put(objectId, data);
    block.box = new Rectangle(box.x, box.y, box.width, box.height);
    setAttribute(block, "object", objectId);
    setAttribute(block, "mimeType", MimeType.forValue(mimeType).getTypeName());
    setAttribute(block, "userData", userData);
  }

  static StandInBlock placeholder(long handle)
  {
    StandInSelection s = StandInRegistry.get(handle, StandInSelection.class);
    if (s.blocks.size() != 1 || !s.blocks.get(0).type.equals("Placeholder") || !s.strokes.isEmpty())
      throw new IllegalArgumentException("not a placeholder");
    return s.blocks.get(0);
  }
}
