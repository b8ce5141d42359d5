/*
 * Builds, for a single test, an engine, a renderer drawing into a RecordingTarget, an editor, and
 * a new part of the given type in a package file inside the test folder. It then feeds strokes
 * into that editor as pointer events.
 */
package com.evtatec.iink;

import java.io.File;
import java.io.IOException;

/** Test helpers: an editor on a new part behind the licence check, and pointer strokes. */
final class Ink
{
  final Engine engine = BehindCheck.engine();
  final RecordingTarget target = new RecordingTarget();
  final Renderer renderer;
  final Editor editor;
  final ContentPackage contentPackage;
  final ContentPart part;

  /** An editor at 254 dpi (10 view pixels a millimetre) on a new part of the given type. */
  Ink(File folder, String partType) throws IOException
  {
    renderer = engine.createRenderer(254, 254, target);
    editor = engine.createEditor(renderer);
    // nanoTime keeps package file names apart when one test creates several Ink objects in the
    // same folder.
    contentPackage = engine.createPackage(new File(folder, "ink-" + System.nanoTime() + ".iink"));
    part = contentPackage.createPart(partType);
    editor.setPart(part);
  }

  /** A stroke through the given view points, as down, moves and up. */
  static String stroke(Editor editor, PointerType type, float... xy)
  {
    // xy holds x,y pairs and needs at least one pair: the first is the down point, the last the up
    // point, and the pairs between become moves at time i*10. For
    // pen(100,100,150,80,200,120,250,100) the length is 8, giving a down at t 0, moves at t 20 and
    // 40, and an up at t 80. A single pair gives a down and an up at the same point.
    String id = editor.pointerDown(xy[0], xy[1], 0, 1, type, 1);
    for (int i = 2; i < xy.length - 2; i += 2)
      editor.pointerMove(xy[i], xy[i + 1], i * 10, 1, type, 1);
    editor.pointerUp(xy[xy.length - 2], xy[xy.length - 1], xy.length * 10, 1, type, 1);
    return id;
  }

  String pen(float... xy)
  {
    return stroke(editor, PointerType.PEN, xy);
  }
}
