// Engine stand-in: a selection of a part's content (blocks and strokes); a ContentBlock handle is a
// selection of one block.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import java.util.ArrayList;
import java.util.List;

final class StandInSelection
{
  final StandInPart part;
  final List<StandInBlock> blocks = new ArrayList<>();
  final List<StandInStroke> strokes = new ArrayList<>();

  StandInSelection(StandInPart part)
  {
    this.part = part;
  }

  static StandInSelection of(StandInPart part, StandInBlock block)
  {
    StandInSelection selection = new StandInSelection(part);
    selection.blocks.add(block);
    return selection;
  }

  /** The selected strokes, with those of the selected blocks. */
  List<StandInStroke> allStrokes()
  {
    List<StandInStroke> all = new ArrayList<>(strokes);
    for (StandInBlock block : blocks)
      for (StandInBlock b : block.all())
        all.addAll(b.strokes);
    return all;
  }

  Rectangle bounds()
  {
    Rectangle r = null;
    for (StandInBlock block : blocks)
      r = StandInBlock.union(r, block.bounds());
    for (StandInStroke stroke : strokes)
      r = StandInBlock.union(r, stroke.bounds());
    return r;
  }

  /** Whether all selected blocks and strokes are still in the part. */
  boolean isValid()
  {
    List<StandInBlock> live = part.root.all();
    List<StandInStroke> liveStrokes = new ArrayList<>();
    for (StandInBlock b : live)
      liveStrokes.addAll(b.strokes);
    return live.containsAll(blocks) && liveStrokes.containsAll(strokes) && !(blocks.isEmpty() && strokes.isEmpty());
  }
}
