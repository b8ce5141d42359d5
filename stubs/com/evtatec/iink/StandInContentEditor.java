// Engine stand-in: what the editor and the offscreen editor share: the part, its content changes
// as undo steps (snapshots of the root block, with their changeset operations), and the edits
// that both make.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

abstract class StandInContentEditor
{
  static final String CONTAINER = "Raw Content";

  final StandInEngine engine;
  final StandInParams configuration;
  final StandInMath math = new StandInMath(this::part, (block, label) -> {
    Rectangle before = block.bounds();
    setLabel(block, label);
    changed(StandInBlock.union(before, block.bounds()), new String[0], new String[0], new String[] { block.id });
  });
  StandInPart part;
  private final List<JSONObject> undoStates = new ArrayList<>();
  private final List<String> undoIds = new ArrayList<>();
  final List<ChangesetOperation[]> undoOperations = new ArrayList<>();
  private int undoIndex;
  private int lastUndoId;

  StandInContentEditor(StandInEngine engine)
  {
    this.engine = engine;
    this.configuration = engine.configuration.copyTree();
  }

  /** Tells listeners (and a render target) of a content change. */
  abstract void notifyChange(Rectangle dirty, String[] added, String[] removed, String[] updated);

  /** The ids of all three lists, once each. */
  static String[] all(String[] added, String[] removed, String[] updated)
  {
    Set<String> all = new LinkedHashSet<>();
    for (String[] ids : new String[][] { added, removed, updated })
      all.addAll(java.util.Arrays.asList(ids));
    return all.toArray(new String[0]);
  }

  /** Moves strokes along x as one undo step, a TRANSFORM changeset operation. */
  void shift(List<StandInStroke> strokes, float dx)
  {
    com.evtatec.iink.graphics.Transform move = new com.evtatec.iink.graphics.Transform();
    move.translate(dx, 0);
    StandInSelection s = new StandInSelection(part);
    s.strokes.addAll(strokes);
    transform(s, move, new ChangesetOperation(ChangesetOperationType.TRANSFORM, StandInOffscreen.ids(strokes)));
  }

  /** Called when undo or redo has replaced the content. */
  void contentReplaced()
  {
  }

  /** The model box of a label: the plain estimate. */
  Rectangle measure(String label)
  {
    return new Rectangle(0, 0, 0.6f * StandInDrawing.FONT_SIZE * label.length(), 1.2f * StandInDrawing.FONT_SIZE);
  }

  StandInPart part()
  {
    if (part == null)
      throw new IllegalStateException("no part set on the editor");
    return part;
  }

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
    undoOperations.clear();
    undoIndex = 0;
    if (part != null)
    {
      undoStates.add(snapshot());
      undoIds.add("state-" + (++lastUndoId));
      undoOperations.add(new ChangesetOperation[0]);
    }
  }

  /** Records a content change as one undo step and tells listeners and the render target. */
  void changed(Rectangle dirty, String[] added, String[] removed, String[] updated, ChangesetOperation... operations)
  {
    while (undoStates.size() > undoIndex + 1)
    {
      undoStates.remove(undoStates.size() - 1);
      undoIds.remove(undoIds.size() - 1);
      undoOperations.remove(undoOperations.size() - 1);
    }
    undoStates.add(snapshot());
    undoIds.add("state-" + (++lastUndoId));
    undoOperations.add(operations);
    undoIndex++;
    notifyChange(dirty, added, removed, updated);
  }

  int undoIndex()
  {
    return undoIndex;
  }

  /** How many undone steps can be redone. */
  int redoCount()
  {
    return undoStates.size() - 1 - undoIndex;
  }

  String undoId(int index)
  {
    return undoIds.get(index);
  }

  void moveInHistory(int step)
  {
    int target = undoIndex + step;
    if (target < 0 || target >= undoStates.size())
      return;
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
    contentReplaced();
    notifyChange(StandInBlock.union(before, part.root.bounds()), new String[0], new String[0], new String[] { part.root.id });
  }

  boolean gesturesOn()
  {
    return configuration.getBoolean("gesture.enable", false);
  }

  /** Adds a finished pen stroke to the deepest block whose own box holds its first point, which it returns. */
  StandInBlock addStroke(StandInStroke stroke, ChangesetOperation... operations)
  {
    StandInBlock target = part.root;
    for (StandInBlock block : part.root.all())
      if (block != part.root && block.box != null && StandInGeometry.contains(block.box, stroke.x[0], stroke.y[0]))
        target = block;
    target.strokes.add(stroke);
    changed(stroke.bounds(), new String[0], new String[0], new String[] { target.id }, operations);
    return target;
  }

  /** The block whose bounds hold a model point: the deepest, or one at the top (the root or its children); null when none does. */
  StandInBlock blockAt(float x, float y, boolean deepest)
  {
    StandInBlock hit = null;
    for (StandInBlock block : part().root.all())
    {
      Rectangle r = block.bounds();
      if (r != null && StandInGeometry.contains(r, x, y) && (deepest || block.parent == null || block.parent == part.root))
        hit = block;
    }
    return hit;
  }

  /** The drawing where a join or insert stroke starts (drawings take neither), or null when there is none. */
  StandInBlock drawingAt(StandInStroke stroke)
  {
    StandInBlock hit = blockAt(stroke.x[0], stroke.y[0], true);
    return hit != null && hit.type.equals("Drawing") ? hit : part.type.equals("Drawing") ? part.root : null;
  }

  /** Removes strokes as one undo step. */
  void erase(List<StandInStroke> strokes, ChangesetOperation... operations)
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
    changed(dirty, new String[0], new String[0], updated.toArray(new String[0]), operations);
  }

  String[] addBlockTypes()
  {
    return CONTAINER.equals(part().type) ? new String[] { "Text", "Math", "Drawing" } : new String[0];
  }

  /** Sets a block's label; a block with its own box takes the measured size of the label. */
  void setLabel(StandInBlock block, String label)
  {
    block.label = label;
    if (block.box != null && !label.isEmpty())
    {
      Rectangle size = measure(label);
      block.box = new Rectangle(block.box.x, block.box.y, size.width, size.height);
    }
  }

  boolean isEmpty(StandInSelection selection)
  {
    for (StandInBlock block : selection.blocks)
      for (StandInBlock b : block.all())
        if (!b.strokes.isEmpty() || !b.label.isEmpty() || b.type.equals("Image"))
          return false;
    return selection.strokes.isEmpty();
  }

  List<StandInStroke> ink()
  {
    List<StandInStroke> ink = new ArrayList<>();
    for (StandInBlock block : part.root.all())
      ink.addAll(block.strokes);
    return ink;
  }

  /** The transform error bits: bit n stands for the TransformError of ordinal n + 1. */
  int transformStatus(StandInSelection s, com.evtatec.iink.graphics.Transform t)
  {
    int errors = 0;
    if (!s.isValid() || isEmpty(s) && s.blocks.stream().noneMatch(b -> b.box != null))
      errors |= 1 << (TransformError.EMPTY_SELECTION.ordinal() - 1);
    if (Math.abs(t.xx * t.yy - t.xy * t.yx) < 1e-10)
      errors |= 1 << (TransformError.NON_INVERTIBLE.ordinal() - 1);
    if (t.xy != 0 || t.yx != 0)
      for (StandInBlock block : s.blocks)
        for (StandInBlock b : block.all())
          if (b.box != null)
            errors |= 1 << (TransformError.ROTATION_NOT_ALLOWED.ordinal() - 1);
    return errors;
  }

  void transform(StandInSelection s, com.evtatec.iink.graphics.Transform t, ChangesetOperation... operations)
  {
    if (transformStatus(s, t) != 0)
      throw new IllegalArgumentException("transform not allowed on this selection");
    Rectangle before = s.bounds();
    for (StandInStroke stroke : s.allStrokes())
      stroke.transform(t);
    for (StandInBlock block : s.blocks)
      for (StandInBlock b : block.all())
        if (b.box != null)
          t.apply(b.box);
    changed(StandInBlock.union(before, s.bounds()), new String[0], new String[0], blockIds(s), operations);
  }

  /** The selected blocks, then the blocks that hold the selected strokes, once each. */
  Set<StandInBlock> touched(StandInSelection s)
  {
    Set<StandInBlock> blocks = new LinkedHashSet<>(s.blocks);
    for (StandInBlock block : part().root.all())
      for (StandInStroke stroke : s.strokes)
        if (block.strokes.contains(stroke))
          blocks.add(block);
    return blocks;
  }

  String[] blockIds(StandInSelection s)
  {
    Set<String> ids = new LinkedHashSet<>();
    for (StandInBlock block : touched(s))
      ids.add(block.id);
    return ids.toArray(new String[0]);
  }

  void setAttribute(StandInBlock block, String name, Object value)
  {
    try
    {
      block.attributes = new JSONObject(block.attributes).put(name, value).toString();
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }

  String[] selectionTypes(StandInSelection s)
  {
    return CONTAINER.equals(part().type) && s.isValid() ? addBlockTypes() : new String[0];
  }

  /** Gives the selected blocks a new type; selected loose strokes move into a new block of that type. */
  void setSelectionType(StandInSelection s, String type)
  {
    if (!java.util.Arrays.asList(selectionTypes(s)).contains(type))
      throw new IllegalArgumentException("unsupported selection type: " + type);
    String[] updated = blockIds(s);
    List<String> added = new ArrayList<>();
    for (StandInBlock block : s.blocks)
      if (block.parent != null)
        block.type = type;
    if (!s.strokes.isEmpty())
    {
      StandInBlock block = new StandInBlock(part.newId("block"), type);
      for (StandInBlock b : part.root.all())
        b.strokes.removeAll(s.strokes);
      block.strokes.addAll(s.strokes);
      part.root.add(block);
      added.add(block.id);
    }
    changed(s.bounds(), added.toArray(new String[0]), new String[0], updated);
  }

  /** Removes all content as one undo step. */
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
    contentReplaced();
    changed(dirty, new String[0], removed.toArray(new String[0]), new String[] { p.root.id });
  }


  /** What undoing from the current state back to the given one does, last step first. */
  ChangesetOperation[] undoChangesetTo(String id)
  {
    int k = undoIds.indexOf(id);
    if (k < 0 || k > undoIndex)
      throw new IllegalArgumentException("no undo state " + id);
    List<ChangesetOperation> changes = new ArrayList<>();
    for (int step = undoIndex; step > k; step--)
    {
      ChangesetOperation[] operations = undoOperations.get(step);
      for (int i = operations.length - 1; i >= 0; i--)
      {
        ChangesetOperationType type = operations[i].type;
        type = type == ChangesetOperationType.ADD ? ChangesetOperationType.REMOVE
            : type == ChangesetOperationType.REMOVE ? ChangesetOperationType.ADD : type;
        changes.add(new ChangesetOperation(type, operations[i].strokeIds));
      }
    }
    return changes.toArray(new ChangesetOperation[0]);
  }

  /** What redoing every step after the given state does. */
  ChangesetOperation[] redoChangesetFrom(String id)
  {
    int k = undoIds.indexOf(id);
    if (k < 0)
      throw new IllegalArgumentException("no redo state " + id);
    List<ChangesetOperation> changes = new ArrayList<>();
    for (int step = k + 1; step < undoOperations.size(); step++)
      changes.addAll(java.util.Arrays.asList(undoOperations.get(step)));
    return changes.toArray(new ChangesetOperation[0]);
  }
}
