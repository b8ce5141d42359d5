/*
 * Exercises the offscreen editor, the item id helper built from it and its history manager. Each
 * test makes an editor through offscreen() and feeds it strokes built by stroke(). Input
 * coordinates pass through the editor's 0.1 scale, so an input x of 100 comes back as 10.0 in
 * exports and boxes. The Listener logs every editor and gesture callback as a line of text in call
 * order, and it answers each gesture with a settable action. Tests can therefore compare both what
 * was heard and what the editor did with the answer. The engine field is set by offscreen() and
 * must be in place before createItemIdHelper is called.
 */
package com.evtatec.iink;

import static org.junit.Assert.*;

import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Transform;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offscreen editor, the item id helper, the history manager. */
@RunWith(RobolectricTestRunner.class)
public class OffscreenTest
{
  /**
   * Each test's packages are created in this folder, which the rule removes after the test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Set by each offscreen() call; itemIdHelperQueries reads it after making its editor.
   */
  private Engine engine;

  /** An offscreen editor with scale 0.1 (input tenths of millimetres) on a new part. */
  private OffscreenEditor offscreen(String type) throws Exception
  {
    engine = BehindCheck.engine();
    OffscreenEditor editor = engine.createOffscreenEditor(0.1f, 0.1f);
    // The nanoTime suffix gives each call its own package file, because createPackage refuses a
    // file that already exists, as PackageTest checks, and the gesture test makes two editors.
    editor.setPart(engine.createPackage(new File(folder.getRoot(), "o" + System.nanoTime() + ".iink")).createPart(type));
    return editor;
  }

  /** One stroke through the given input points. */
  static PointerEvent[] stroke(float... xy)
  {
    // Two floats make one point: stroke(100,100,200,100,300,120) gives down(100,100) at time 0,
    // move(200,100) at 10 and up(300,120) at 20. A trailing odd float is dropped, and a single
    // point gives only a down with no up.
    PointerEvent[] events = new PointerEvent[xy.length / 2];
    for (int i = 0; i < events.length; i++)
    {
      // Every point uses pointer id 0, with timestamps 10 apart.
      PointerEvent e = new PointerEvent().timestamp(i * 10L).id(0);
      events[i] = i == 0 ? e.down(xy[0], xy[1]) : i == events.length - 1 ? e.up(xy[2 * i], xy[2 * i + 1]) : e.move(xy[2 * i], xy[2 * i + 1]);
    }
    return events;
  }

  /**
   * Serves as both editor listener and gesture handler: each gesture callback logs its name and
   * returns answer, so a test sets answer to choose what the editor does with the next gesture.
   */
  static class Listener implements IOffscreenEditorListener, IOffscreenGestureHandler
  {
    final List<String> calls = new ArrayList<>();
    /**
     * ADD_STROKE by default, which keeps the gesture stroke as ink.
     */
    OffscreenGestureAction answer = OffscreenGestureAction.ADD_STROKE;

    @Override public void partChanged(@NotNull OffscreenEditor e) { calls.add("partChanged"); }
    @Override public void contentChanged(@NotNull OffscreenEditor e, @NotNull String[] ids) { calls.add("contentChanged"); }
    @Override public void contentChanged2(@NotNull OffscreenEditor e, @NotNull String[] a, @NotNull String[] r, @NotNull String[] u)
    {
      // Logged as added|removed|updated ids, so "contentChanged2 ||root" means that only the root
      // block was updated.
      calls.add("contentChanged2 " + String.join(",", a) + "|" + String.join(",", r) + "|" + String.join(",", u));
    }
    @Override public void onError(@NotNull OffscreenEditor e, @NotNull String id, @NotNull EditorError error, @NotNull String m) { calls.add("onError"); }
    private OffscreenGestureAction heard(String call) { calls.add(call); return answer; }
    @Override public OffscreenGestureAction onUnderline(OffscreenEditor e, String id, String[] ids) { return heard("underline " + String.join(",", ids)); }
    @Override public OffscreenGestureAction onSurround(OffscreenEditor e, String id, String[] ids) { return heard("surround " + String.join(",", ids)); }
    @Override public OffscreenGestureAction onJoin(OffscreenEditor e, String id, String[] a, String[] b) { return heard("join"); }
    @Override public OffscreenGestureAction onInsert(OffscreenEditor e, String id, String[] a, String[] b) { return heard("insert"); }
    @Override public OffscreenGestureAction onStrikethrough(OffscreenEditor e, String id, String[] ids) { return heard("strikethrough " + String.join(",", ids)); }
    @Override public OffscreenGestureAction onScratch(OffscreenEditor e, String id, String[] ids) { return heard("scratch " + String.join(",", ids)); }
  }

  /**
   * Walks one Raw Content editor through adding, replacing, transforming, retyping and erasing
   * strokes, checking the coordinates exported at scale 0.1 and the change notifications.
   */
  @Test
  public void offscreenEditorTakesStrokes() throws Exception
  {
    OffscreenEditor editor = offscreen("Raw Content");
    Listener listener = new Listener();
    editor.addListener(listener);
    assertEquals(0.1f, editor.getScaleX(), 0f);
    assertTrue(editor.isIdle());

    String[] ids = editor.addStrokes(stroke(100, 100, 200, 100, 300, 120), false);
    assertEquals(1, ids.length);
    // Adding a stroke gives contentChanged first, then contentChanged2 with nothing added or
    // removed and the root block updated.
    assertEquals(List.of("contentChanged", "contentChanged2 ||" + editor.getRootBlockId()), listener.calls);
    JSONObject jiix = new JSONObject(editor.export_(new String[0], MimeType.JIIX));
    // Input x 100 times scale 0.1 gives 10.0 in the JIIX stroke.
    assertEquals(10.0, jiix.getJSONArray("strokes").getJSONObject(0).getJSONArray("x").getDouble(0), 1e-4);
    assertEquals(editor.getRootBlockId(), jiix.getString("id"));

    String[] replaced = editor.replaceStrokes(ids, stroke(100, 300, 200, 300));
    // The replacing stroke's input y of 300 exports as 30.0.
    assertEquals(30.0, new JSONObject(editor.export_(replaced, MimeType.JIIX)).getJSONArray("strokes").getJSONObject(0).getJSONArray("y").getDouble(0), 1e-4);

    Transform move = new Transform();
    move.translate(1, 0);
    assertEquals(EnumSet.of(TransformError.ALLOWED), editor.getTransformStatus(replaced, move));
    // A matrix of all zeros cannot be inverted, so its status is reported rather than the
    // transform being applied.
    assertEquals(EnumSet.of(TransformError.NON_INVERTIBLE), editor.getTransformStatus(replaced, new Transform(0, 0, 0, 0, 0, 0)));
    editor.transform(replaced, move);
    // The stroke starts at model (10, 30), and the one-unit shift moves that start to 11.0, 30.0
    // in the SVG path.
    assertTrue(editor.export_(replaced, MimeType.SVG).contains("M11.0 30.0"));
    assertArrayEquals(new MimeType[] { MimeType.TEXT, MimeType.SVG, MimeType.JIIX }, editor.getSupportedExportMimeTypes(replaced));

    // Moves the stroke into a new Math block, which becomes the root's first child.
    editor.setItemsType(replaced, "Math", false);
    JSONObject math = new JSONObject(editor.export_(new String[0], MimeType.JIIX)).getJSONArray("children").getJSONObject(0);
    assertEquals("Math", math.getString("type"));
    // the block that lost the strokes is updated
    assertEquals("contentChanged2 " + math.getString("id") + "||" + editor.getRootBlockId(), listener.calls.get(listener.calls.size() - 1));
    assertEquals(3, editor.getAvailableItemsTypes(replaced).length);

    // strokes that replace others go to their block
    String[] again = editor.replaceStrokes(replaced, stroke(100, 400, 200, 400));
    math = new JSONObject(editor.export_(new String[0], MimeType.JIIX)).getJSONArray("children").getJSONObject(0);
    // The replacing stroke lands in the Math block, not back in the root.
    assertEquals(again[0], math.getJSONArray("strokes").getJSONObject(0).getString("id"));
    // Only the Math block is reported, and only as updated.
    assertEquals("contentChanged2 ||" + math.getString("id"), listener.calls.get(listener.calls.size() - 1));

    editor.erase(again);
    // With the last stroke gone, the text export is empty.
    assertEquals("", editor.export_(new String[0], MimeType.TEXT));
    // An unknown id, a null array, a sequence that does not begin with a down event and a MIME
    // type the editor cannot export each throw instead of changing content.
    assertThrows(IllegalArgumentException.class, () -> editor.erase(new String[] { "stroke-99" }));
    assertThrows(NullPointerException.class, () -> editor.addStrokes(null, false));
    assertThrows(IllegalArgumentException.class, () -> editor.addStrokes(new PointerEvent[] { new PointerEvent().move(1, 1) }, false));
    assertThrows(IllegalArgumentException.class, () -> editor.export_(new String[0], MimeType.HTML));

    // a forced reconfiguration sets the current part again
    listener.calls.clear();
    // Passing true applies the same part again, and listeners hear only partChanged.
    editor.setPart(editor.getPart(), true);
    assertEquals(List.of("partChanged"), listener.calls);
  }

  /**
   * Checks that each gesture reaches the handler with the ids it covers, and that the handler's
   * answer decides whether the stroke is kept as ink or applied.
   */
  @Test
  public void offscreenGesturesAsTheHandlerAnswers() throws Exception
  {
    OffscreenEditor editor = offscreen("Text");
    // Turned on before any stroke is added, so the strokes below are checked for gestures.
    editor.getConfiguration().setBoolean("gesture.enable", true);
    Listener handler = new Listener();
    editor.setGestureHandler(handler);
    // A wavy four-point stroke that the following gestures cover.
    String word = editor.addStrokes(stroke(100, 100, 150, 80, 200, 120, 250, 100), true)[0];

    // by default the gesture stroke is added as ink
    assertEquals(1, editor.addStrokes(stroke(90, 125, 260, 125), true).length);
    // The flat line just under the word was heard as an underline of that word's stroke.
    assertEquals(List.of("underline " + word), handler.calls);

    handler.answer = OffscreenGestureAction.APPLY_GESTURE;
    // With APPLY_GESTURE, the zigzag over the word is applied as a scratch, so addStrokes returns
    // no new ids.
    assertEquals(0, editor.addStrokes(stroke(90, 95, 260, 105, 90, 105, 260, 95, 90, 100), true).length);
    // Checked with startsWith because the scratch callback may list more ids after the word's id.
    assertTrue(handler.calls.get(1).startsWith("scratch " + word));
    // The check looks for the id followed by a closing quote, so a longer id that begins with the
    // same text does not make it fail.
    assertFalse(new JSONObject(editor.export_(new String[0], MimeType.JIIX)).toString().contains(word + "\""));

    // a join on a drawing is an error, as in the editor: the stroke stays ink
    OffscreenEditor drawing = offscreen("Drawing");
    drawing.getConfiguration().setBoolean("gesture.enable", true);
    drawing.setGestureHandler(handler);
    // The handler is also the listener here, so errors, content changes and gesture calls share
    // one log.
    drawing.addListener(handler);
    drawing.addStrokes(stroke(100, 100, 200, 100), true);
    drawing.addStrokes(stroke(300, 100, 350, 100), true);
    handler.calls.clear();
    // No gesture callback is logged at all: the log holds onError, then the two notifications for
    // the stroke kept as ink.
    assertEquals(1, drawing.addStrokes(stroke(250, 120, 250, 80), true).length);
    assertEquals(List.of("onError", "contentChanged", "contentChanged2 ||" + drawing.getRootBlockId()), handler.calls);
  }

  /**
   * Builds one Text block that holds the first stroke and leaves the second in the root, then
   * queries the hierarchy, boxes, partial ids and id set operations through the helper.
   */
  @Test
  public void itemIdHelperQueries() throws Exception
  {
    OffscreenEditor editor = offscreen("Raw Content");
    String first = editor.addStrokes(stroke(100, 100, 200, 100, 300, 100), false)[0];
    String second = editor.addStrokes(stroke(100, 200, 200, 200), false)[0];
    editor.setItemsType(new String[] { first }, "Text", false);
    // Made from the engine field that offscreen() set for this editor.
    ItemIdHelper helper = engine.createItemIdHelper(editor);
    String root = editor.getRootBlockId();
    String block = helper.getBlockChildrenIds(root)[0];

    assertEquals("Text", helper.getBlockType(block));
    assertEquals(root, helper.getBlockParentId(block));
    // The root has no parent and gives an empty string rather than null.
    assertEquals("", helper.getBlockParentId(root));
    assertEquals(block, helper.getItemParentId(first));
    assertArrayEquals(new String[] { first }, helper.getItemsByBlockId(block));
    assertFalse(helper.isEmpty(block));
    Rectangle box = helper.getBlockBox(block);
    // The first stroke spans input x 100 to 300, which is model 10 to 30, so its block is 20 wide.
    assertEquals(20f, box.width, 1e-4);
    assertEquals(4, helper.getBlockOrientedBox(block).length);
    // The two strokes lie at input y 100 and 200, which is model 10 and 20, so their joint box is
    // 10 high.
    assertEquals(10f, helper.getItemsBox(new String[] { first, second }).height, 1e-4);

    // A partial id appends a ":start-end" point range to a stroke id; here it covers points 1 and
    // 2 of the three.
    String partial = first + ":1-2";
    assertTrue(helper.isPartialItem(partial));
    assertFalse(helper.isPartialItem(first));
    assertEquals(first, helper.getFullItemId(partial));
    PointerEvent[] points = helper.getPointsForItemId(partial);
    assertEquals(2, points.length);
    // Point 1 is the input point (200, 100), so points come back in input units rather than the
    // model's 20.
    assertEquals(200f, points[0].x, 1e-3);
    // The last point of the range comes back as UP.
    assertEquals(PointerEventType.UP, points[1].eventType);
    // The partial id folds into its full stroke, and the resulting duplicate is dropped, keeping
    // first-seen order.
    assertArrayEquals(new String[] { first, second }, helper.toCanonicalItemIds(new String[] { partial, first, second }));

    String[] a = { first, second }, b = { second };
    // Results keep the order of a: the union adds nothing new from b, the intersection keeps only
    // second, and the difference removes it.
    assertArrayEquals(new String[] { first, second }, helper.combine(a, b, ItemIdCombinationModifier.UNION));
    assertArrayEquals(new String[] { second }, helper.combine(a, b, ItemIdCombinationModifier.INTERSECTION));
    assertArrayEquals(new String[] { first }, helper.combine(a, b, ItemIdCombinationModifier.DIFFERENCE));

    // Block queries fail for unknown ids and for stroke ids alike.
    assertThrows(IllegalArgumentException.class, () -> helper.getBlockType("block-99"));
    assertThrows(IllegalArgumentException.class, () -> helper.getBlockType(first));
    // The stroke has points 0 to 2, so the range 2-9 runs past its end.
    assertThrows(IllegalArgumentException.class, () -> helper.getPointsForItemId(first + ":2-9"));
    assertThrows(NullPointerException.class, () -> helper.combine(null, b, ItemIdCombinationModifier.UNION));
    assertThrows(NullPointerException.class, () -> helper.combine(a, b, null));
    // After close, the helper throws IllegalStateException, as checked here with getBlockType.
    helper.close();
    assertThrows(IllegalStateException.class, () -> helper.getBlockType(block));
  }

  /**
   * Three edits give three history states; the test reads changesets between those states, then
   * undoes and redoes through them.
   */
  @Test
  public void historyManagerUndoesWithChangesets() throws Exception
  {
    OffscreenEditor editor = offscreen("Drawing");
    HistoryManager history = editor.getHistoryManager();
    String first = editor.addStrokes(stroke(100, 100, 200, 100), false)[0];
    String second = editor.addStrokes(stroke(100, 200, 200, 200), false)[0];
    editor.erase(new String[] { first });
    // Add, add, erase: each edit raises the stack index by one from 0.
    assertEquals(3, history.getUndoRedoStackIndex());
    assertEquals(3, history.getPossibleUndoCount());

    // Undoing back to state 1, after the first add, reverses the erase and then the second add,
    // newest first, so first is added back and second is removed.
    ChangesetOperation[] undo = history.getUndoChangesetTo(history.getUndoRedoIdAt(1));
    assertEquals(2, undo.length);
    assertEquals(new ChangesetOperation(ChangesetOperationType.ADD, new String[] { first }), undo[0]);
    assertEquals(new ChangesetOperation(ChangesetOperationType.REMOVE, new String[] { second }), undo[1]);
    // The HashSet lookup passes with a new instance, so an equal type and id array give equal
    // operations with matching hashes.
    assertTrue(new HashSet<>(Arrays.asList(undo)).contains(new ChangesetOperation(ChangesetOperationType.ADD, new String[] { first })));

    history.undo();
    history.undo();
    // Two undos leave index 1 with two possible redos.
    assertEquals(2, history.getPossibleRedoCount());
    // Redoing from state 1 replays the second add, then the erase of first.
    ChangesetOperation[] redo = history.getRedoChangesetFrom(history.getUndoRedoIdAt(1));
    assertEquals(ChangesetOperationType.ADD, redo[0].type);
    assertEquals(ChangesetOperationType.REMOVE, redo[1].type);
    history.redo();
    // One redo restores the second add, so both strokes exist again.
    assertEquals(2, new JSONObject(editor.export_(new String[0], MimeType.JIIX)).getJSONArray("strokes").length());

    assertThrows(IllegalArgumentException.class, () -> history.getUndoChangesetTo("state-unknown"));
    history.undo();
    history.undo();
    // From index 2, two undos reach 0, and the third leaves the index at 0.
    history.undo(); // nothing left to undo: nothing happens
    assertEquals(0, history.getUndoRedoStackIndex());
  }
}
