// Engine stand-in: an editor. It takes pointer input in view pixels through its tool controller,
// keeps its part's content with an undo stack of snapshots, and calls the Editor wrapper back.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Transform;
import com.evtatec.iink.text.IFontMetricsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class StandInEditor
{
  /** A pointer's input from down to up, in model units. */
  static final class Capture
  {
    final PointerTool tool;
    final String strokeId;
    final List<Float> x = new ArrayList<>(), y = new ArrayList<>(), f = new ArrayList<>();
    final List<Long> t = new ArrayList<>();
    float lastViewX, lastViewY;

    Capture(PointerTool tool, String strokeId)
    {
      this.tool = tool;
      this.strokeId = strokeId;
    }

    void add(Point model, long time, float force)
    {
      x.add(model.x);
      y.add(model.y);
      t.add(time);
      f.add(force);
    }

    StandInStroke stroke(String style)
    {
      int n = x.size();
      float[] xs = new float[n], ys = new float[n], fs = new float[n];
      long[] ts = new long[n];
      for (int i = 0; i < n; i++)
      {
        xs[i] = x.get(i);
        ys[i] = y.get(i);
        ts[i] = t.get(i);
        fs[i] = f.get(i);
      }
      return new StandInStroke(strokeId, xs, ys, ts, fs, style);
    }
  }

  final StandInEngine engine;
  final StandInRenderer renderer;
  final StandInTools tools;
  final Editor wrapper;
  final StandInParams configuration;
  StandInPart part;
  int viewWidth;
  int viewHeight;
  String theme = "";
  String backgroundImage = "";
  IFontMetricsProvider fontMetricsProvider;
  StandInSelection selection;
  private final Map<Integer, Capture> captures = new HashMap<>();
  private final List<JSONObject> undoStates = new ArrayList<>();
  private final List<String> undoIds = new ArrayList<>();
  private int undoIndex;
  private int lastUndoId;

  StandInEditor(StandInEngine engine, StandInRenderer renderer, StandInTools tools, Editor wrapper)
  {
    this.engine = engine;
    this.renderer = renderer;
    this.tools = tools;
    this.wrapper = wrapper;
    this.configuration = engine.configuration.copyTree();
    renderer.editor = this;
  }

  StandInPart part()
  {
    if (part == null)
      throw new IllegalStateException("no part set on the editor");
    return part;
  }

  void setPart(StandInPart newPart)
  {
    part = newPart;
    selection = null;
    captures.clear();
    clearUndo();
    wrapper.partChanged();
    if (renderer.target != null)
      renderer.target.invalidate(renderer.wrapper, NativeLibrary.getLayerSet(StandInRenderer.MODEL | StandInRenderer.CAPTURE));
  }

  // Undo: one snapshot of the root block a step.

  private JSONObject snapshot()
  {
    try
    {
      return part.root.toJson(true);
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }

  void clearUndo()
  {
    undoStates.clear();
    undoIds.clear();
    undoIndex = 0;
    if (part != null)
    {
      undoStates.add(snapshot());
      undoIds.add("state-" + (++lastUndoId));
    }
  }

  /** Records a content change as one undo step and tells listeners and the render target. */
  void changed(Rectangle dirty, String[] added, String[] removed, String[] updated)
  {
    while (undoStates.size() > undoIndex + 1)
    {
      undoStates.remove(undoStates.size() - 1);
      undoIds.remove(undoIds.size() - 1);
    }
    undoStates.add(snapshot());
    undoIds.add("state-" + (++lastUndoId));
    undoIndex++;
    notifyChange(dirty, added, removed, updated);
  }

  private void notifyChange(Rectangle dirty, String[] added, String[] removed, String[] updated)
  {
    Set<String> all = new LinkedHashSet<>();
    for (String[] ids : new String[][] { added, removed, updated })
      all.addAll(java.util.Arrays.asList(ids));
    renderer.invalidate(dirty, StandInRenderer.MODEL);
    wrapper.contentChanged(all.toArray(new String[0]));
    wrapper.contentChanged2(added, removed, updated);
  }

  int undoIndex()
  {
    return undoIndex;
  }

  int undoCount()
  {
    return undoStates.size();
  }

  String undoId(int index)
  {
    return undoIds.get(index);
  }

  void moveInHistory(int step)
  {
    int target = undoIndex + step;
    if (target < 0 || target >= undoStates.size())
      throw new IllegalStateException(step < 0 ? "nothing to undo" : "nothing to redo");
    Rectangle before = part.root.bounds();
    try
    {
      part.root = StandInBlock.fromJson(undoStates.get(target));
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
    undoIndex = target;
    selection = null;
    notifyChange(StandInBlock.union(before, part.root.bounds()), new String[0], new String[0], new String[] { part.root.id });
  }

  // Pointer input

  String strokeStyle()
  {
    return StandInDrawing.format(StandInDrawing.parse(StandInDrawing.DEFAULT_STYLE, theme, tools.styles[PointerTool.PEN.ordinal()]));
  }

  List<StandInStroke> captureStrokes()
  {
    List<StandInStroke> strokes = new ArrayList<>();
    for (Capture c : captures.values())
      if (c.tool == PointerTool.PEN)
        strokes.add(c.stroke(strokeStyle()));
    return strokes;
  }

  String pointerDown(float x, float y, long t, float f, int pointerType, int pointerId)
  {
    part();
    PointerTool tool = tools.tool(pointerType);
    Capture capture = new Capture(tool, tool == PointerTool.PEN ? part.newId("stroke") : null);
    captures.put(pointerId, capture);
    capture.add(renderer.toModel(x, y), t, f);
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

  void pointerMove(float x, float y, long t, float f, int pointerId)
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
    capture.add(renderer.toModel(x, y), t, f);
    capture.lastViewX = x;
    capture.lastViewY = y;
    renderer.invalidate(capture.stroke("").bounds(), StandInRenderer.CAPTURE);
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

  void pointerUp(float x, float y, long t, float f, int pointerId)
  {
    Capture capture = capture(pointerId);
    if (capture.tool == PointerTool.HAND)
      pointerMove(x, y, t, f, pointerId);
    else
      capture.add(renderer.toModel(x, y), t, f);
    captures.remove(pointerId);
    StandInStroke stroke = capture.stroke(strokeStyle());
    renderer.invalidate(stroke.bounds(), StandInRenderer.CAPTURE);
    switch (capture.tool)
    {
    case PEN:
      addStroke(stroke);
      break;
    case ERASER:
      erase(StandInGeometry.crossed(part.root, stroke, 1f));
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

  void pointerEvents(PointerEvent[] events)
  {
    for (PointerEvent e : events)
    {
      switch (e.eventType)
      {
      case DOWN:
        pointerDown(e.x, e.y, e.t, e.f, e.pointerType.ordinal(), e.pointerId);
        break;
      case MOVE:
        pointerMove(e.x, e.y, e.t, e.f, e.pointerId);
        break;
      case UP:
        pointerUp(e.x, e.y, e.t, e.f, e.pointerId);
        break;
      default:
        pointerCancel(e.pointerId);
        break;
      }
    }
  }

  /** Adds a finished pen stroke to the deepest block whose own box holds its first point. */
  void addStroke(StandInStroke stroke)
  {
    StandInBlock target = part.root;
    for (StandInBlock block : part.root.all())
      if (block != part.root && block.box != null && StandInGeometry.contains(block.box, stroke.x[0], stroke.y[0]))
        target = block;
    target.strokes.add(stroke);
    changed(stroke.bounds(), new String[0], new String[0], new String[] { target.id });
  }

  /** Removes strokes as one undo step. */
  void erase(List<StandInStroke> strokes)
  {
    if (strokes.isEmpty())
      return;
    Rectangle dirty = null;
    Set<String> updated = new LinkedHashSet<>();
    for (StandInBlock block : part.root.all())
      for (StandInStroke s : strokes)
        if (block.strokes.remove(s))
        {
          dirty = StandInBlock.union(dirty, s.bounds());
          updated.add(block.id);
        }
    changed(dirty, new String[0], new String[0], updated.toArray(new String[0]));
  }

  void select(StandInSelection newSelection)
  {
    selection = newSelection;
    wrapper.selectionChanged();
  }

  void clear()
  {
    StandInPart p = part();
    Rectangle dirty = p.root.bounds();
    List<String> removed = new ArrayList<>();
    for (StandInBlock child : p.root.children)
      removed.add(child.id);
    p.root.children.clear();
    p.root.strokes.clear();
    p.root.label = "";
    selection = null;
    changed(dirty, new String[0], removed.toArray(new String[0]), new String[] { p.root.id });
  }

  /** Clamps a view offset (model units) to the part's content box. */
  void clamp(Point offset)
  {
    Rectangle box = part().viewBox();
    offset.x = Math.max(box.x, Math.min(offset.x, box.x + box.width));
    offset.y = Math.max(box.y, Math.min(offset.y, box.y + box.height));
  }
}
