// Engine stand-in: an offscreen editor. It takes whole strokes as pointer events (input multiplied
// by its scales), names content by item ids (a stroke's range of points is "stroke-3:1-4"), keeps
// changeset operations for its history manager, and calls the OffscreenEditor wrapper back.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StandInOffscreen extends StandInContentEditor
{
  final float scaleX;
  final float scaleY;
  final OffscreenEditor wrapper;

  StandInOffscreen(StandInEngine engine, float scaleX, float scaleY, OffscreenEditor wrapper)
  {
    super(engine);
    if (!(scaleX > 0) || !(scaleY > 0))
      throw new IllegalArgumentException("invalid scale");
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.wrapper = wrapper;
  }

  @Override
  void notifyChange(Rectangle dirty, String[] added, String[] removed, String[] updated)
  {
    wrapper.contentChanged(all(added, removed, updated));
    wrapper.contentChanged2(added, removed, updated);
  }

  void setPart(StandInPart newPart)
  {
    part = newPart;
    clearUndo();
    wrapper.partChanged();
  }

  /** The strokes of a batch of events, each from its down to its up, in model units. */
  List<StandInStroke> strokes(PointerEvent[] events)
  {
    List<StandInStroke> strokes = new ArrayList<>();
    Map<Integer, StandInEditor.Capture> open = new HashMap<>();
    for (PointerEvent e : events)
    {
      com.evtatec.iink.graphics.Point p = new com.evtatec.iink.graphics.Point(e.x * scaleX, e.y * scaleY);
      StandInEditor.Capture capture = open.get(e.pointerId);
      if (e.eventType == PointerEventType.DOWN)
        open.put(e.pointerId, capture = new StandInEditor.Capture(PointerTool.PEN, part().newId("stroke")));
      if (capture == null)
        throw new IllegalArgumentException("a " + e.eventType + " event without a down");
      if (e.eventType == PointerEventType.CANCEL)
      {
        open.remove(e.pointerId);
        continue;
      }
      capture.add(p, e);
      if (e.eventType == PointerEventType.UP)
        strokes.add(open.remove(e.pointerId).stroke(StandInDrawing.DEFAULT_STYLE));
    }
    return strokes;
  }

  String[] addStrokes(PointerEvent[] events, boolean gestures)
  {
    List<String> ids = new ArrayList<>();
    for (StandInStroke stroke : strokes(events))
    {
      if (gestures && gesture(stroke))
        continue;
      addStroke(stroke, new ChangesetOperation(ChangesetOperationType.ADD, new String[] { stroke.id }));
      ids.add(stroke.id);
    }
    return ids.toArray(new String[0]);
  }

  String[] replaceStrokes(String[] erasedIds, PointerEvent[] events)
  {
    StandInSelection erased = selection(erasedIds);
    List<StandInStroke> added = strokes(events);
    Rectangle dirty = erased.bounds();
    StandInBlock target = erased.strokes.isEmpty() ? part.root : parentOf(erased.strokes.get(0).id);
    String[] updated = erased.strokes.isEmpty() ? new String[] { part.root.id } : blockIds(erased);
    for (StandInBlock block : part.root.all())
      block.strokes.removeAll(erased.strokes);
    String[] ids = new String[added.size()];
    for (int i = 0; i < ids.length; i++)
    {
      target.strokes.add(added.get(i));
      ids[i] = added.get(i).id;
      dirty = StandInBlock.union(dirty, added.get(i).bounds());
    }
    changed(dirty, new String[0], new String[0], updated,
        new ChangesetOperation(ChangesetOperationType.REMOVE, ids(erased.strokes)),
        new ChangesetOperation(ChangesetOperationType.ADD, ids));
    return ids;
  }

  static String[] ids(List<StandInStroke> strokes)
  {
    String[] ids = new String[strokes.size()];
    for (int i = 0; i < ids.length; i++)
      ids[i] = strokes.get(i).id;
    return ids;
  }

  void erase(String[] itemIds)
  {
    StandInSelection s = selection(itemIds);
    List<StandInStroke> strokes = s.allStrokes();
    for (StandInBlock block : s.blocks)
      if (block.parent != null)
        block.parent.children.remove(block);
    erase(strokes, new ChangesetOperation(ChangesetOperationType.REMOVE, ids(strokes)));
  }

  void transform(String[] itemIds, Transform transform)
  {
    StandInSelection s = selection(itemIds);
    transform(s, transform, new ChangesetOperation(ChangesetOperationType.TRANSFORM, ids(s.allStrokes())));
  }

  // Item ids

  /** The stroke or block of a full item id, or IllegalArgumentException. */
  Object item(String itemId)
  {
    String full = fullId(itemId);
    StandInBlock block = part().root.find(full);
    if (block != null)
      return block;
    for (StandInBlock b : part.root.all())
      for (StandInStroke stroke : b.strokes)
        if (stroke.id.equals(full))
          return stroke;
    throw new IllegalArgumentException("no item " + itemId);
  }

  StandInBlock block(String blockId)
  {
    Object item = item(blockId);
    if (!(item instanceof StandInBlock))
      throw new IllegalArgumentException("not a block: " + blockId);
    return (StandInBlock) item;
  }

  /** A selection of items; no ids select the whole part. */
  StandInSelection selection(String[] itemIds)
  {
    if (itemIds.length == 0)
      return StandInSelection.of(part(), part().root);
    StandInSelection s = new StandInSelection(part());
    for (String id : itemIds)
    {
      Object item = item(id);
      if (item instanceof StandInBlock)
        s.blocks.add((StandInBlock) item);
      else if (!s.strokes.contains(item))
        s.strokes.add((StandInStroke) item);
    }
    return s;
  }

  static boolean isPartial(String itemId)
  {
    return itemId.contains(":");
  }

  static String fullId(String itemId)
  {
    return isPartial(itemId) ? itemId.substring(0, itemId.indexOf(':')) : itemId;
  }

  StandInBlock parentOf(String itemId)
  {
    Object item = item(itemId);
    if (item instanceof StandInBlock)
      return ((StandInBlock) item).parent;
    for (StandInBlock b : part.root.all())
      if (b.strokes.contains(item))
        return b;
    return null;
  }

  /** The points of an item in input units: a stroke's, or the range that a partial id names. */
  PointerEvent[] points(String itemId)
  {
    Object item = item(itemId);
    if (!(item instanceof StandInStroke))
      throw new IllegalArgumentException("not a stroke: " + itemId);
    StandInStroke stroke = (StandInStroke) item;
    int from = 0, to = stroke.size() - 1;
    if (isPartial(itemId))
    {
      String[] range = itemId.substring(itemId.indexOf(':') + 1).split("-");
      from = Integer.parseInt(range[0]);
      to = Integer.parseInt(range[1]);
      if (from < 0 || to >= stroke.size() || from > to)
        throw new IllegalArgumentException("no such points: " + itemId);
    }
    PointerEvent[] events = new PointerEvent[to - from + 1];
    for (int i = from; i <= to; i++)
      events[i - from] = new PointerEvent(i == from ? PointerEventType.DOWN : i == to ? PointerEventType.UP : PointerEventType.MOVE,
          stroke.x[i] / scaleX, stroke.y[i] / scaleY, stroke.t[i], stroke.f[i], PointerType.PEN, 0);
    return events;
  }

  static String[] combine(String[] first, String[] second, ItemIdCombinationModifier mode)
  {
    Set<String> result = new LinkedHashSet<>(java.util.Arrays.asList(first));
    List<String> other = java.util.Arrays.asList(second);
    switch (mode)
    {
    case UNION:
      result.addAll(other);
      break;
    case INTERSECTION:
      result.retainAll(other);
      break;
    default:
      result.removeAll(other);
      break;
    }
    return result.toArray(new String[0]);
  }

  // Gestures: those that the offscreen handler hears, obeyed as it answers.

  private boolean gesture(StandInStroke stroke)
  {
    if (!gesturesOn())
      return false;
    StandInGestures.Gesture g = StandInGestures.classify(stroke, ink());
    if (g == null || g.kind == StandInGestures.Kind.TAP || g.kind == StandInGestures.Kind.LONG_PRESS)
      return false;
    StandInBlock drawing = g.kind == StandInGestures.Kind.JOIN || g.kind == StandInGestures.Kind.INSERT ? drawingAt(stroke) : null;
    if (drawing != null)
    {
      wrapper.onError(drawing.id, EditorError.INVALID_GESTURE, g.name() + " does not apply to drawings");
      return false;
    }
    String[] targets = ids(g.targets);
    int action;
    switch (g.kind)
    {
    case UNDERLINE:
      action = wrapper.onUnderline(stroke.id, targets);
      break;
    case SURROUND:
      action = wrapper.onSurround(stroke.id, targets);
      break;
    case STRIKETHROUGH:
      action = wrapper.onStrikethrough(stroke.id, targets);
      break;
    case SCRATCH:
      action = wrapper.onScratch(stroke.id, targets);
      break;
    case JOIN:
      action = wrapper.onJoin(stroke.id, ids(g.before), ids(g.after));
      break;
    default:
      action = wrapper.onInsert(stroke.id, ids(g.before), ids(g.after));
      break;
    }
    OffscreenGestureAction answer = OffscreenGestureAction.values()[action];
    if (answer == OffscreenGestureAction.ADD_STROKE)
      return false;
    if (answer == OffscreenGestureAction.APPLY_GESTURE)
    {
      if (g.kind == StandInGestures.Kind.SCRATCH || g.kind == StandInGestures.Kind.STRIKETHROUGH)
        erase(g.targets, new ChangesetOperation(ChangesetOperationType.REMOVE, targets));
      else if (g.kind == StandInGestures.Kind.JOIN || g.kind == StandInGestures.Kind.INSERT)
        shift(g.after, g.kind == StandInGestures.Kind.JOIN ? -g.gap : 5);
    }
    return true;
  }
}
