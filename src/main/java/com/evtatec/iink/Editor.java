package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Transform;
import com.evtatec.iink.text.IFontMetricsProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The editor is the highest level component to create a digital reproduction of a document from handwriting
 * inputs. To do so, an editor handles one content part at a time (see {@link ContentPart<wbr>}), draws it through
 * a {@link com.evtatec.iink.Renderer<wbr>}, lets user interactions be customized through an
 * {@link IGestureHandler<wbr>}, and notifies {@link IEditorListener<wbr>} user components of changes.
 */
public class Editor implements AutoCloseable
{
  /**
   * Handle to the native editor, where 0 means closed. Every operation that reaches native code
   * calls checkNotClosed() first, so a closed editor throws IllegalStateException instead of
   * passing 0 on.
   */
  long nativeRef;

  /**
   * @exclude
   */
  Editor(@NotNull Engine engine, @NotNull Renderer renderer)
  {
    this.engine = engine;
    this.renderer = renderer;

    // This constructor creates its own tool controller through the engine, and close() closes it.
    toolController = engine.createToolController();
    // Passing this gives native code a reference back to this Java object. The tool controller
    // must already exist because its handle is one of the arguments.
    nativeRef = NativeFunctions.createEditor(engine.nativeRef, renderer.nativeRef, toolController.nativeRef, this);
    part = null;

    listeners = new ListenerList<IEditorListener>();
    gestureHandler = null;

    configuration = new Configuration(NativeFunctions.editorGetConfiguration(nativeRef));

    placeholderController = NativeFunctions.editorGetPlaceholderController(nativeRef);
    mathSolverController = NativeFunctions.editorGetMathSolverController(nativeRef);

    // These calls keep the renderer and controllers reachable until the native calls above that
    // used their handles have returned.
    this.renderer.keepAlive();
    toolController.keepAlive();
    placeholderController.keepAlive();
    mathSolverController.keepAlive();
  }

  Editor(@NotNull Engine engine, @NotNull Renderer renderer, @NotNull ToolController toolController)
  {
    this.engine = engine;
    this.renderer = renderer;

    this.toolController = toolController;
    nativeRef = NativeFunctions.createEditor(engine.nativeRef, renderer.nativeRef, this.toolController.nativeRef, this);
    part = null;

    // gestureHandler keeps its default null here. Gestures are therefore applied by default until
    // setGestureHandler is called.
    listeners = new ListenerList<IEditorListener>();

    // The configuration wraps the native editor's configuration and is closed by close(), so it is
    // unusable once the editor is closed.
    configuration = new Configuration(NativeFunctions.editorGetConfiguration(nativeRef));

    placeholderController = NativeFunctions.editorGetPlaceholderController(nativeRef);
    mathSolverController = NativeFunctions.editorGetMathSolverController(nativeRef);

    this.renderer.keepAlive();
    this.toolController.keepAlive();
    placeholderController.keepAlive();
    mathSolverController.keepAlive();
  }

  /**
   * @exclude
   */
  @Override
  protected void finalize() throws Throwable
  {
    // acquire the monitor once so that pending synchronized calls have completed
    synchronized (this)
    {
    }
    // Reached only when close() was never called, because close() zeroes nativeRef. Whichever of
    // the two runs first, the native editor is never destroyed twice.
    if(0 != nativeRef)
    {
      NativeFunctions.destroyEditor(nativeRef);
      nativeRef = 0;
    }
  }

  /**
   * Keeps this editor reachable until the calling native operation has returned.
   */
  synchronized void keepAlive()
  {
  }

  /**
   * API used to clean up native resources of an editor object.
   */
  @Override
  public final void close()
  {
    if (0 != nativeRef)
    {
      // Objects obtained from the native editor are closed before the editor itself is destroyed.
      // The tool controller is closed here as well, including one passed to the three-argument
      // constructor, so it must not be used after this editor is closed.
      configuration.close();
      toolController.close();
      mathSolverController.close();
      placeholderController.close();

      // The handle is cleared before destroyEditor runs. isClosed() therefore already reports
      // true, and a later close() or finalize() skips destruction even if destroyEditor throws.
      long objectRef = nativeRef;
      nativeRef = 0;
      NativeFunctions.destroyEditor(objectRef);
    }
    // keepAlive() is an empty synchronized method. Calling it after each native call keeps this
    // object reachable until that call has returned, so finalize() cannot destroy the native
    // editor in the middle of it. Because it takes the monitor, finalize() also waits for any
    // synchronized callback that is still running.
    keepAlive();
  }

  public final boolean isClosed()
  {
    return nativeRef == 0;
  }

  private void checkNotClosed()
  {
    if (nativeRef == 0)
    {
      throw new IllegalStateException(getClass().getName() + " closed");
    }
  }

  /**
   * Add an editor listener.
   */
  public final void addListener(@NotNull IEditorListener listener)
  {
    checkNotClosed();
    listeners.add(listener);
  }

  /**
   * Remove an editor listener.
   */
  public final void removeListener(@NotNull IEditorListener listener)
  {
    checkNotClosed();
    listeners.remove(listener);
  }

  /**
   * Set an {@link com.evtatec.iink.IGestureHandler<wbr>} to customize or prevent interactions that will modify the
   * content. A <code>null</code> value removes the handler, so that gestures are applied by default.
   */
  public final synchronized void setGestureHandler(@Nullable IGestureHandler handler)
  {
    checkNotClosed();
    // This method is synchronized like the on* callbacks, so the handler is never swapped while a
    // callback is using it.
    this.gestureHandler = handler;
    keepAlive();
  }

  public final void removeGestureHandler()
  {
    // Equivalent to setGestureHandler(null), after which gestures are applied by default.
    setGestureHandler(null);
  }

  /**
   * Set a text font metrics provider to the editor.
   */
  public final void setFontMetricsProvider(@Nullable IFontMetricsProvider fontMetricsProvider)
  {
    checkNotClosed();
    NativeFunctions.setFontMetricsProvider(nativeRef, fontMetricsProvider);
    keepAlive();
  }

  /**
   * @exclude
   */
  final void partChanging(@Nullable ContentPart oldPart, @Nullable ContentPart newPart)
  {
    // Listener notifications do not check whether the editor is closed, and they pass this editor
    // as the source.
    listeners.forEach(listener -> listener.partChanging(this, oldPart, newPart));
  }

  /**
   * @exclude
   */
  final void partChanged()
  {
    listeners.forEach(listener -> listener.partChanged(this));
  }

  /**
   * @exclude
   */
  final void contentChanged(@NotNull String[] blockIds)
  {
    listeners.forEach(listener -> listener.contentChanged(this, blockIds));
  }

  /**
   * @exclude
   */
  final void contentChanged2(@NotNull String[] addedBlockIds,
                             @NotNull String[] removedBlockIds,
                             @NotNull String[] updatedBlockIds)
  {
    listeners.forEach(listener -> listener.contentChanged2(this, addedBlockIds, removedBlockIds, updatedBlockIds));
  }

  /**
   * @exclude
   */
  final void selectionChanged()
  {
    listeners.forEach(listener -> listener.selectionChanged(this));
  }

  /**
   * @exclude
   */
  final void activeBlockChanged(@NotNull String blockId)
  {
    listeners.forEach(listener -> listener.activeBlockChanged(this, blockId));
  }

  /**
   * @exclude
   */
  final void onError(@NotNull String blockId, @NotNull EditorError error, @NotNull String message)
  {
    listeners.forEach(listener -> listener.onError(this, blockId, error, message));
  }

  /**
   * @exclude
   */
  final synchronized int onTap(PointerTool pointerTool, @NotNull String strokeId, float x, float y)
  {
    // The ordinal is the value handed back to the native caller, so the order of GestureAction
    // constants is part of this exchange. With no handler, the gesture is applied.
    int action = GestureAction.APPLY_GESTURE.ordinal();
    if (gestureHandler != null)
    {
      action = this.gestureHandler.onTap(this, pointerTool, strokeId, x, y).ordinal();
    }
    return action;
  }

  /**
   * @exclude
   */
  final synchronized int onDoubleTap(PointerTool pointerTool, @NotNull String[] strokeIds, float x, float y)
  {
    int action = GestureAction.APPLY_GESTURE.ordinal();
    if (gestureHandler != null)
    {
      action = this.gestureHandler.onDoubleTap(this, pointerTool, strokeIds, x, y).ordinal();
    }
    return action;
  }

  /**
   * @exclude
   */
  final synchronized int onLongPress(PointerTool pointerTool, @NotNull String strokeId, float x, float y)
  {
    int action = GestureAction.APPLY_GESTURE.ordinal();
    if (gestureHandler != null)
    {
      action = this.gestureHandler.onLongPress(this, pointerTool, strokeId, x, y).ordinal();
    }
    return action;
  }

  /**
   * @exclude
   */
  final synchronized int onUnderline(PointerTool pointerTool, @NotNull String strokeId, @NotNull ContentSelection selection)
  {
    int action = GestureAction.APPLY_GESTURE.ordinal();
    if (gestureHandler != null)
    {
      // The handler sees the selection only through a NativeObjectHandle, which is closed as soon
      // as the handler returns. The handler must not keep the handle past the call.
      NativeObjectHandle<ContentSelection> accessor = new NativeObjectHandle<>(selection);
      action = this.gestureHandler.onUnderline(this, pointerTool, strokeId, accessor).ordinal();
      accessor.close();
    }
    else
    {
      // With no handler nothing else receives the selection, so it is closed here.
      selection.close();
    }
    return action;
  }

  /**
   * @exclude
   */
  final synchronized int onSurround(PointerTool pointerTool, @NotNull String strokeId, @NotNull ContentSelection selection)
  {
    int action = GestureAction.APPLY_GESTURE.ordinal();
    if (gestureHandler != null)
    {
      NativeObjectHandle<ContentSelection> accessor = new NativeObjectHandle<>(selection);
      action = this.gestureHandler.onSurround(this, pointerTool, strokeId, accessor).ordinal();
      accessor.close();
    }
    else
    {
      selection.close();
    }
    return action;
  }

  /**
   * @exclude
   */
  final synchronized int onJoin(PointerTool pointerTool, @NotNull String strokeId, @NotNull ContentSelection before, @NotNull ContentSelection after)
  {
    int action = GestureAction.APPLY_GESTURE.ordinal();
    if (gestureHandler != null)
    {
      // Same handle pattern with two selections. Both are wrapped before the handler runs and both
      // handles are closed after it returns.
      NativeObjectHandle<ContentSelection> accessBefore = new NativeObjectHandle<>(before);
      NativeObjectHandle<ContentSelection> accessAfter = new NativeObjectHandle<>(after);
      action = this.gestureHandler.onJoin(this, pointerTool, strokeId, accessBefore, accessAfter).ordinal();
      accessBefore.close();
      accessAfter.close();
    }
    else
    {
      before.close();
      after.close();
    }
    return action;
  }

  /**
   * @exclude
   */
  final synchronized int onInsert(PointerTool pointerTool, @NotNull String strokeId, @NotNull ContentSelection before, @NotNull ContentSelection after)
  {
    // Same handle pattern as onJoin, for the before and after selections.
    int action = GestureAction.APPLY_GESTURE.ordinal();
    if (gestureHandler != null)
    {
      NativeObjectHandle<ContentSelection> accessBefore = new NativeObjectHandle<>(before);
      NativeObjectHandle<ContentSelection> accessAfter = new NativeObjectHandle<>(after);
      action = this.gestureHandler.onInsert(this, pointerTool, strokeId, accessBefore, accessAfter).ordinal();
      accessBefore.close();
      accessAfter.close();
    }
    else
    {
      before.close();
      after.close();
    }
    return action;
  }

  /**
   * @exclude
   */
  final synchronized int onStrikethrough(PointerTool pointerTool, @NotNull String strokeId, @NotNull ContentSelection selection)
  {
    int action = GestureAction.APPLY_GESTURE.ordinal();
    if (gestureHandler != null)
    {
      NativeObjectHandle<ContentSelection> accessor = new NativeObjectHandle<>(selection);
      action = this.gestureHandler.onStrikethrough(this, pointerTool, strokeId, accessor).ordinal();
      accessor.close();
    }
    else
    {
      selection.close();
    }
    return action;
  }

  /**
   * @exclude
   */
  final synchronized int onScratch(PointerTool pointerTool, @NotNull String strokeId, @NotNull ContentSelection selection)
  {
    int action = GestureAction.APPLY_GESTURE.ordinal();
    if (gestureHandler != null)
    {
      NativeObjectHandle<ContentSelection> accessor = new NativeObjectHandle<>(selection);
      action = this.gestureHandler.onScratch(this, pointerTool, strokeId, accessor).ordinal();
      accessor.close();
    }
    else
    {
      selection.close();
    }
    return action;
  }

  /**
   * @exclude
   */
  final synchronized void onShapeOnHold(PointerTool pointerTool, @NotNull String strokeId, ShapeOnHoldAction action, @NotNull String shapeJiix)
  {
    if (gestureHandler != null)
    {
      this.gestureHandler.onShapeOnHold(this, pointerTool, strokeId, action, shapeJiix);
    }
  }

  /**
   * Returns the engine for this editor.
   */
  @NotNull
  public final Engine getEngine()
  {
    return engine;
  }

  /**
   * Returns the renderer for this editor.
   */
  @NotNull
  public final Renderer getRenderer()
  {
    return renderer;
  }

  /**
   * Gets the placeholder controller for this editor.
   */
  @NotNull
  public final PlaceholderController getPlaceholderController()
  {
    return placeholderController;
  }

  /**
   * Gets the math solver controller for this editor.
   */
  @NotNull
  public final MathSolverController getMathSolverController()
  {
    return mathSolverController;
  }

  /**
   * Returns the tool controller for this editor.
   */
  @NotNull
  public final ToolController getToolController()
  {
    return toolController;
  }

  /**
   * Returns the current part for this editor.
   *
   * @return the current part.
   */
  @Nullable
  public final ContentPart getPart()
  {
    return part;
  }

  /**
   * Set the content part for this editor as the root part provided for input.
   *
   * @param part the part to be edited (may be null).
   */
  public final void setPart(@Nullable ContentPart part)
  {
    checkNotClosed();
    if (part != null)
    {
      part.checkNotClosed();
    }

    // This is an identity comparison. Passing the current part again returns with no notification
    // and no native call.
    if (part == this.part)
    {
      // no change
      return;
    }

    ContentPart oldPart = this.part;

    // Listeners are notified before this.part and the native part change, so getPart() inside
    // partChanging still returns the old part.
    partChanging(oldPart, part);
    this.part = part;
    // A null part is sent as handle 0.
    NativeFunctions.setPart(nativeRef, (part == null) ? 0 : part.nativeRef, false);

    if (part != null)
    {
      // Keeps the part reachable until the native call that used its handle has returned.
      part.keepAlive();
    }
    keepAlive();
  }

  /**
   * Set the content part for this editor as the root part provided for input.
   *
   * @param part the part to be edited (may be null).
   * @param forceReconfigure whether to force the reconfiguration of the part.
   */
  public final void setPart(@Nullable ContentPart part, boolean forceReconfigure)
  {
    checkNotClosed();
    if (part != null)
    {
      part.checkNotClosed();
    }

    // An unchanged part is set again only when forceReconfigure is true.
    if (part == this.part && !forceReconfigure)
    {
      // no change
      return;
    }

    ContentPart oldPart = this.part;

    partChanging(oldPart, part);
    this.part = part;
    // Same order as the one-argument overload: notify, update the field, then pass the handle with
    // the flag.
    NativeFunctions.setPart(nativeRef, (part == null) ? 0 : part.nativeRef, forceReconfigure);

    if (part != null)
    {
      part.keepAlive();
    }
    keepAlive();
  }

  /**
   * Clear the part.
   */
  public final void clear()
  {
    checkNotClosed();
    NativeFunctions.editorClear(nativeRef);
    keepAlive();
  }

  /**
   * Indicate whether it is possible to undo the previous content modification.
   */
  public final boolean canUndo()
  {
    checkNotClosed();
    boolean undo = NativeFunctions.canUndo(nativeRef);
    keepAlive();
    return undo;
  }

  /**
   * Undo the latest part modification.
   */
  public final void undo()
  {
    checkNotClosed();
    NativeFunctions.undo(nativeRef);
    keepAlive();
  }

  /**
   * Indicate whether it is possible to redo the previous content modification.
   */
  public final boolean canRedo()
  {
    checkNotClosed();
    boolean redo = NativeFunctions.canRedo(nativeRef);
    keepAlive();
    return redo;
  }

  /**
   * Redo the latest part modification.
   */
  public final void redo()
  {
    checkNotClosed();
    NativeFunctions.redo(nativeRef);
    keepAlive();
  }

  /**
   * Get the index in the undo stack of the next modification to be undone.
   *
   * @return the index in the undo stack.
   */
  public final int getUndoStackIndex()
  {
    checkNotClosed();
    int index = NativeFunctions.getUndoStackIndex(nativeRef);
    keepAlive();
    return index;
  }

  /**
   * Get the number of modifications that may be undone at the current undo stack index.
   *
   * @return the number of modifications that may be undone.
   */
  public final int getPossibleUndoCount()
  {
    checkNotClosed();
    int count = NativeFunctions.getPossibleUndoCount(nativeRef);
    keepAlive();
    return count;
  }

  /**
   * Get the number of modifications that may be redone at the current undo stack index.
   *
   * @return the number of modifications that may be redone.
   */
  public final int getPossibleRedoCount()
  {
    checkNotClosed();
    int count = NativeFunctions.getPossibleRedoCount(nativeRef);
    keepAlive();
    return count;
  }

  /**
   * Get the id (matches a block id for most operations) for each stored modification.
   * @param undoStackIndex The index in the undo stack to fetch the id of (must be between
   * {@link #getUndoStackIndex()} - {@link #getPossibleUndoCount()} and
   * {@link #getUndoStackIndex()} + {@link #getPossibleRedoCount()}).
   *
   * @return The id for the given index
   *
   * @see #getUndoStackIndex()
   * @see #getPossibleRedoCount()
   * @see #getPossibleUndoCount()
   */
  @NotNull
  public final String getUndoRedoIdAt(int undoStackIndex)
  {
    checkNotClosed();
    String id = NativeFunctions.getUndoRedoIdAt(nativeRef, undoStackIndex);
    keepAlive();
    return id;
  }

  /**
   * Erase all undo and redo data.
   */
  public final void clearUndoRedoStack()
  {
    checkNotClosed();
    NativeFunctions.editorClearUndoRedoStack(nativeRef);
    keepAlive();
  }

  /**
   * Notify a pointer down event.
   * @param x the X coordinate of the pointer
   * @param y the Y coordinate of the pointer
   * @param t the timestamp at which the pointer event occurred
   * @param f normalized force between [0, 1]
   * @param pointerType the pointer device type
   * @param pointerId an identifier to distinguish different pointers
   * @return the identifier of the stroke to which belongs the current event if a new stroke is created,
   * <code>null</code> otherwise
   */
  @Nullable
  public final String pointerDown(float x, float y, long t, float f, @NotNull PointerType pointerType, int pointerId)
  {
    checkNotClosed();
    // PointerType crosses into native code as its ordinal, so the order of its constants matters
    // to the native side.
    String id = NativeFunctions.editorPointerDown(nativeRef, x, y, t, f, pointerType.ordinal(), pointerId);
    keepAlive();
    return id;
  }

  /**
   * Notify a pointer down event.
   * @param x the X coordinate of the pointer
   * @param y the Y coordinate of the pointer
   * @param t the timestamp at which the pointer event occurred
   * @param f normalized force between [0, 1]
   * @param a angle (or tilt) between [0, PI/2] of the axis with regards to the surface
   * @param z azimuth between [0, 2*PI] of the plane defined by the surface normal and the axis
   * @param pointerType the pointer device type
   * @param pointerId an identifier to distinguish different pointers
   * @return the identifier of the stroke to which belongs the current event if a new stroke is created,
   * <code>null</code> otherwise
   */
  @Nullable
  public final String pointerDown(float x, float y, long t, float f, float a, float z, @NotNull PointerType pointerType, int pointerId)
  {
    checkNotClosed();
    String id = NativeFunctions.editorPointerDownWithTilt(nativeRef, x, y, t, f, a, z, pointerType.ordinal(), pointerId);
    keepAlive();
    return id;
  }

  /**
   * Notify a pointer move event.
   * @param x the X coordinate of the pointer
   * @param y the Y coordinate of the pointer
   * @param t the timestamp at which the pointer event occurred
   * @param f normalized force between [0, 1]
   * @param pointerType the pointer device type
   * @param pointerId an identifier to distinguish different pointers
   */
  public final void pointerMove(float x, float y, long t, float f, @NotNull PointerType pointerType, int pointerId)
  {
    checkNotClosed();
    NativeFunctions.editorPointerMove(nativeRef, x, y, t, f, pointerType.ordinal(), pointerId);
    keepAlive();
  }

  /**
   * Notify a pointer move event.
   * @param x the X coordinate of the pointer
   * @param y the Y coordinate of the pointer
   * @param t the timestamp at which the pointer event occurred
   * @param f normalized force between [0, 1]
   * @param a angle (or tilt) between [0, PI/2] of the axis with regards to the surface
   * @param z azimuth between [0, 2*PI] of the plane defined by the surface normal and the axis
   * @param pointerType the pointer device type
   * @param pointerId an identifier to distinguish different pointers
   */
  public final void pointerMove(float x, float y, long t, float f, float a, float z, @NotNull PointerType pointerType, int pointerId)
  {
    checkNotClosed();
    NativeFunctions.editorPointerMoveWithTilt(nativeRef, x, y, t, f, a, z, pointerType.ordinal(), pointerId);
    keepAlive();
  }

  /**
   * Notify a pointer move event, with predicted pointer events for having ongoing stroke display on hosted
   * applications.
   *
   * @param x the X coordinate of the pointer
   * @param y the Y coordinate of the pointer
   * @param t the timestamp at which the pointer event occurred
   * @param f normalized force between [0, 1]
   * @param pointerType the pointer device type
   * @param pointerId an identifier to distinguish different pointers
   * @param predictedEvents a pre-allocated array of predicted pointer events to be returned (cannot be null)
   */
  public final void pointerMove(float x, float y, long t, float f, @NotNull PointerType pointerType, int pointerId, @NotNull PointerEvent predictedEvents[])
  {
    checkNotClosed();
    // The array goes straight to native code, which is expected to fill it with predicted events.
    // Only null is rejected; the array length is not checked here.
    if (predictedEvents == null)
    {
      throw new NullPointerException("Predicted event array required");
    }
    NativeFunctions.editorPointerMoveWithPrediction(nativeRef, x, y, t, f, pointerType.ordinal(), pointerId, predictedEvents);
    keepAlive();
  }

  /**
   * Notify a pointer move event, with predicted pointer events for having ongoing stroke display on hosted
   * applications.
   *
   * @param x the X coordinate of the pointer
   * @param y the Y coordinate of the pointer
   * @param t the timestamp at which the pointer event occurred
   * @param f normalized force between [0, 1]
   * @param a angle (or tilt) between [0, PI/2] of the axis with regards to the surface
   * @param z azimuth between [0, 2*PI] of the plane defined by the surface normal and the axis
   * @param pointerType the pointer device type
   * @param pointerId an identifier to distinguish different pointers
   * @param predictedEvents a pre-allocated array of predicted pointer events to be returned (cannot be null)
   */
  public final void pointerMove(float x, float y, long t, float f, float a, float z, @NotNull PointerType pointerType, int pointerId, @NotNull PointerEvent predictedEvents[])
  {
    checkNotClosed();
    // Same null rule as the overload without tilt.
    if (predictedEvents == null)
    {
      throw new NullPointerException("Predicted event array required");
    }
    NativeFunctions.editorPointerMoveWithTiltAndPrediction(nativeRef, x, y, t, f, a, z, pointerType.ordinal(), pointerId, predictedEvents);
    keepAlive();
  }

  /**
   * Notify a pointer up event.
   * @param x the X coordinate of the pointer
   * @param y the Y coordinate of the pointer
   * @param t the timestamp at which the pointer event occurred
   * @param f normalized force between [0, 1]
   * @param pointerType the pointer device type
   * @param pointerId an identifier to distinguish different pointers
   */
  public final void pointerUp(float x, float y, long t, float f, @NotNull PointerType pointerType, int pointerId)
  {
    checkNotClosed();
    NativeFunctions.editorPointerUp(nativeRef, x, y, t, f, pointerType.ordinal(), pointerId);
    keepAlive();
  }

  /**
   * Notify a pointer up event.
   * @param x the X coordinate of the pointer
   * @param y the Y coordinate of the pointer
   * @param t the timestamp at which the pointer event occurred
   * @param f normalized force between [0, 1]
   * @param a angle (or tilt) between [0, PI/2] of the axis with regards to the surface
   * @param z azimuth between [0, 2*PI] of the plane defined by the surface normal and the axis
   * @param pointerType the pointer device type
   * @param pointerId an identifier to distinguish different pointers
   */
  public final void pointerUp(float x, float y, long t, float f, float a, float z, @NotNull PointerType pointerType, int pointerId)
  {
    checkNotClosed();
    NativeFunctions.editorPointerUpWithTilt(nativeRef, x, y, t, f, a, z, pointerType.ordinal(), pointerId);
    keepAlive();
  }

  /**
   * Notify a pointer cancel event.
   * @param pointerId an identifier to distinguish different pointers
   */
  public final void pointerCancel(int pointerId)
  {
    checkNotClosed();
    NativeFunctions.editorPointerCancel(nativeRef, pointerId);
    keepAlive();
  }

  /**
   * Notify a batch of pointer events.
   *
   * @param pointerEvents an array of pointer events to be processed
   * @param process <code>true</code> to process gestures, <code>false</code> otherwise
   */
  public final void pointerEvents(@NotNull PointerEvent pointerEvents[], boolean process)
  {
    checkNotClosed();
    if (pointerEvents == null)
    {
      // The array goes straight to native code, so null is rejected here. An empty array is passed
      // through unchanged.
      throw new NullPointerException("Event array required");
    }
    NativeFunctions.editorPointerEvents(nativeRef, pointerEvents, process);
    keepAlive();
  }

  /**
   * Set the dimension of the view rendered by the editor.
   *
   * @param width the view width in content units.
   * @param height the view height in content units.
   */
  public final void setViewSize(int width, int height)
  {
    checkNotClosed();
    NativeFunctions.setViewSize(nativeRef, width, height);
    keepAlive();
  }

  /**
   * Returns the view width.
   */
  public final int getViewWidth()
  {
    checkNotClosed();
    int width = NativeFunctions.getViewWidth(nativeRef);
    keepAlive();
    return width;
  }

  /**
   * Returns the view height.
   */
  public final int getViewHeight()
  {
    checkNotClosed();
    int height = NativeFunctions.getViewHeight(nativeRef);
    keepAlive();
    return height;
  }

  /**
   * Clamp the view offset so updates in the content are correctly applied when it would be outside of the view.
   *
   * @param offset the view offset to be possibly clamped.
   */
  public void clampViewOffset(@NotNull Point offset)
  {
    checkNotClosed();
    NativeFunctions.clampViewOffset(nativeRef, offset);
    keepAlive();
  }

  /**
   * Sets the content theme.
   * @param styleSheet the stylesheet to be set
   */
  public final void setTheme(@NotNull String styleSheet)
  {
    checkNotClosed();
    NativeFunctions.setTheme(nativeRef, styleSheet);
    keepAlive();
  }

  /**
   * Returns the content theme.
   * @return the theme style sheet.
   */
  @NotNull
  public final String getTheme()
  {
    checkNotClosed();
    String style = NativeFunctions.getTheme(nativeRef);
    keepAlive();
    return style;
  }

  /**
   * Retrieves the root block.
   *
   * @return the block or null if there is no root block.
   * @see com.evtatec.iink.ContentBlock
   * @see #getBlockById
   */
  @Nullable
  public final ContentBlock getRootBlock()
  {
    checkNotClosed();
    ContentBlock rootBlock = NativeFunctions.getRootBlock(nativeRef);
    keepAlive();
    return rootBlock;
  }

  /**
   * Retrieves the block corresponding to the specified id.
   *
   * @param id the block id.
   * @return the block or null if there is no such block.
   * @see ContentBlock#getId
   * @see #getRootBlock
   */
  @Nullable
  public final ContentBlock getBlockById(@NotNull String id)
  {
    checkNotClosed();
    ContentBlock block = NativeFunctions.getBlockById(nativeRef, id);
    keepAlive();
    return block;
  }

  /**
   * Check whether a block is empty.
   *
   * @param selection the input selection to check for empty blocks. A <code>null</code> value checks for all blocks.
   * @return <code>true</code> if the selection is empty, <code>false</code> otherwise.
   */
  public final boolean isEmpty(@Nullable ContentSelection selection)
  {
    checkNotClosed();
    // A null selection is sent as handle 0 and checks all blocks.
    boolean isEmpty = NativeFunctions.isEmpty(nativeRef, selection == null ? 0 : selection.nativeRef);
    if (selection != null)
    {
      // Keeps the selection reachable until the native call that used its handle has returned. The
      // same step follows every call below that takes a selection.
      selection.keepAlive();
    }
    keepAlive();
    return isEmpty;
  }

  /**
   * Indicate which block types can be added to the current part.
   *
   * @return a string array containing the type for each block supported.
   */
  @NotNull
  public final String[] getSupportedAddBlockTypes()
  {
    checkNotClosed();
    String[] types = NativeFunctions.getSupportedAddBlockTypes(nativeRef);
    keepAlive();
    return types;
  }

  /**
   * Indicate which data MIME types are supported for a given block type.
   *
   * @param blockType the block type.
   * @return an array containing all the data mimetypes supported for default block creation.
   */
  @NotNull
  public final MimeType[] getSupportedAddBlockDataMimeTypes(@NotNull String blockType)
  {
    checkNotClosed();
    int[] intTypes = NativeFunctions.getSupportedAddBlockDataMimeTypes(nativeRef, blockType);
    // Each native int is mapped through MimeType.forValue. keepAlive() comes after the loop, which
    // makes no native calls.
    MimeType[] types = new MimeType[intTypes.length];
    for (int i = 0; i < types.length; ++i)
    {
      types[i] = MimeType.forValue(intTypes[i]);
    }
    keepAlive();
    return types;
  }

  /**
   * Add a block of the specified type at the specified position.
   *
   * @param x the X coordinate of the block in content coordinates.
   * @param y the Y coordinate of the block in content coordinates.
   * @param blockType the block type to be added.
   * @return the new block.
   */
  @NotNull
  public final ContentBlock addBlock(float x, float y, @NotNull String blockType)
  {
    checkNotClosed();
    // This overload passes -1 and an empty string where the other overload passes the mime type
    // value and the data.
    ContentBlock block = NativeFunctions.addBlock(nativeRef, x, y, blockType, -1, "");
    keepAlive();
    return block;
  }

  /**
   * Add a block with specified data of the specified type at the specified position.
   *
   * @param x the X coordinate of the block in content coordinates.
   * @param y the Y coordinate of the block in content coordinates.
   * @param blockType the block type to be added.
   * @param mimeType the mime type of the data.
   * @param data the raw data expressed in the mime type of the block.
   * @return the new block.
   */
  @NotNull
  public final ContentBlock addBlock(float x, float y, @NotNull String blockType, @NotNull MimeType mimeType, @NotNull String data)
  {
    checkNotClosed();
    ContentBlock block = NativeFunctions.addBlock(nativeRef, x, y, blockType, mimeType.value(), data);
    keepAlive();
    return block;
  }

  /**
   * Add an image block based on the data file provided.
   *
   * @param x the X coordinate of the image in content coordinates.
   * @param y the Y coordinate of the image in content coordinates.
   * @param imageFile the data file for the image.
   * @param mimeType the mime type of the data file.
   * @throws NullPointerException if an argument is missing
   * @throws IllegalArgumentException if mime type is not supported
   * @throws IOException if the file cannot be read
   * @return the new block.
   */
  @NotNull
  public final ContentBlock addImage(float x, float y, @NotNull File imageFile, @NotNull MimeType mimeType) throws NullPointerException, IllegalArgumentException, IOException
  {
    checkNotClosed();
    // The arguments are checked before any native call, so a missing or non-image mime type fails
    // without touching the content. The file reaches native code as an absolute path.
    if (imageFile == null)
    {
      throw new NullPointerException("Input file required");
    }
    if (mimeType == null)
    {
      throw new NullPointerException("Mime type required");
    }
    if (!mimeType.isImage())
    {
      throw new IllegalArgumentException("Needs image input format");
    }
    ContentBlock block = NativeFunctions.addImage(nativeRef, x, y, imageFile.getAbsolutePath(), mimeType.value());
    keepAlive();
    return block;
  }

  /**
   * Set an image to be used as a background for the content editor.
   * @param imageFile the image file to be used as the editor background image (null to use none)
   * @param mimeType the mime type of the image
   * @param fit the image fit type
   */
  public final void setBackgroundImage(@Nullable File imageFile, @NotNull MimeType mimeType, @NotNull ImageFit fit)
  {
    checkNotClosed();
    // The mime type is required even when imageFile is null. fit is dereferenced without a check,
    // so a null fit throws NullPointerException.
    if (mimeType == null)
    {
      throw new NullPointerException("Mime type required");
    }
    // A null file is sent as an empty path.
    NativeFunctions.editorSetBackgroundImage(nativeRef,
      (imageFile != null) ? imageFile.getAbsolutePath() : "",
      mimeType.value(),
      fit.ordinal());
    keepAlive();
  }

  /**
   * Get the current background image URL for the editor.
   * @return a data uri which is used as the background image of the editor
   */
  @NotNull
  public final String getBackgroundImage()
  {
    checkNotClosed();
    String url = NativeFunctions.editorGetBackgroundImage(nativeRef);
    keepAlive();
    return url;
  }

  /**
   * Erase a selection from the content.
   *
   * @param selection a selection containing the ink elements to erase.
   */
  public final void erase(@NotNull ContentSelection selection)
  {
    checkNotClosed();
    // A null selection is sent as handle 0.
    NativeFunctions.erase(nativeRef, selection == null ? 0 : selection.nativeRef);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
  }

  /**
   * Get the top block at a given position.
   *
   * @param x the X coordinate of the position to be tested.
   * @param y the Y coordinate of the position to be tested.
   * @return the block or null if none has been hit.
   */
  @Nullable
  public final ContentBlock hitBlock(float x, float y)
  {
    checkNotClosed();
    ContentBlock block = NativeFunctions.hitBlock(nativeRef, x, y);
    keepAlive();
    return block;
  }

  /**
   * Get the top subblock at a given position.
   *
   * @param x the X coordinate of the position to be tested.
   * @param y the Y coordinate of the position to be tested.
   * @return the block or null if none has been hit.
   */
  @Nullable
  public final ContentBlock hitSubBlock(float x, float y)
  {
    checkNotClosed();
    ContentBlock block = NativeFunctions.hitSubBlock(nativeRef, x, y);
    keepAlive();
    return block;
  }

  /**
   * Indicate which conversion states the editor can switch the selection to.
   *
   * @param selection the selection to get the supported target conversion states for.
   * @return an array of the conversion states that can be reached.
   */
  @NotNull
  public final ConversionState[] getSupportedTargetConversionStates(@Nullable ContentSelection selection)
  {
    checkNotClosed();
    int[] intStates = NativeFunctions.getSupportedTargetConversionStates(nativeRef, selection == null ? 0 : selection.nativeRef);
    ConversionState[] states = new ConversionState[intStates.length];
    for (int i = 0; i < states.length; ++i)
    {
      // Each returned value is a single-state flag, 1 shifted left by the state's ordinal; a state
      // with ordinal 2 is 4. A value that matches none of the three states leaves its array slot
      // null.
      if (intStates[i] == (1 << ConversionState.HANDWRITING.ordinal()))
      {
        states[i] = ConversionState.HANDWRITING;
      }
      else if (intStates[i] == (1 << ConversionState.DIGITAL_PUBLISH.ordinal()))
      {
        states[i] = ConversionState.DIGITAL_PUBLISH;
      }
      else if (intStates[i] == (1 << ConversionState.DIGITAL_EDIT.ordinal()))
      {
        states[i] = ConversionState.DIGITAL_EDIT;
      }
    }
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
    return states;
  }

  /**
   * Convert a selection from its current input state to the target input type.
   *
   * @param selection the selection to be converted. If null, all content from the root block is converted.
   * @param targetState the desired target input state (@see ConversionState).
   */
  public final void convert(@Nullable ContentSelection selection, @NotNull ConversionState targetState)
  {
    checkNotClosed();
    // The target state goes to native code as a one-bit flag, so ordinal 1 gives 2. Any other
    // state leaves the flag at 0.
    int stateFlag = 0;
    switch (targetState)
    {
    case HANDWRITING:
      stateFlag = 1 << ConversionState.HANDWRITING.ordinal();
      break;
    case DIGITAL_PUBLISH:
      stateFlag = 1 << ConversionState.DIGITAL_PUBLISH.ordinal();
      break;
    case DIGITAL_EDIT:
      stateFlag = 1 << ConversionState.DIGITAL_EDIT.ordinal();
      break;
    default:
      break;
    }
    // A null selection is sent as 0, which converts all content from the root block.
    NativeFunctions.convert(nativeRef, selection == null ? 0 : selection.nativeRef, stateFlag);

    if (selection != null)
    {
      selection.keepAlive();
    }

    keepAlive();
  }

  /**
   * Indicate which export mime types are supported for the whole content or a selection.
   *
   * @param selection an input selection (can be null to get the supported export mime types of the whole content).
   * @return an array of all the supported mimetypes for export.
   */
  @NotNull
  public final MimeType[] getSupportedExportMimeTypes(@Nullable ContentSelection selection)
  {
    checkNotClosed();
    // A null selection is sent as 0, which queries the whole content.
    int[] intTypes = NativeFunctions.getSupportedExportMimeTypes(nativeRef, selection == null ? 0 : selection.nativeRef);
    MimeType[] types = new MimeType[intTypes.length];
    for (int i = 0; i < types.length; ++i)
    {
      types[i] = MimeType.forValue(intTypes[i]);
    }
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
    return types;
  }

  /**
   * Export the whole content or a selection as a string in any textual mime type.
   * If data if required in any other types (such as images), please use the export_ function
   * taking a file name as a parameter.
   *
   * @param selection a selection containing the ink elements to export (can be null to export the whole content).
   * @param mimeType the expected type of result expressed as a mime type (see enum: MimeType).
   * @throws NullPointerException if an argument is missing
   * @throws IllegalArgumentException if mime type is not textual
   * @throws IllegalStateException if the export context does not allow export in textual formats
   * @throws IOException if the export fails
   * @return the exported data as a string.
   */
  @NotNull
  public final String export_(@Nullable ContentSelection selection, @NotNull MimeType mimeType) throws NullPointerException, IllegalArgumentException, IllegalStateException, IOException
  {
    checkNotClosed();
    if (mimeType == null)
    {
      throw new NullPointerException("Mime type required");
    }
    if (!mimeType.isTextual())
    {
      throw new IllegalArgumentException("Needs textual output format");
    }
    // Reference 0 means no override configuration.
    String result = NativeFunctions.doExport1(nativeRef, selection == null ? 0 : selection.nativeRef, mimeType.value(), 0);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
    return result;
  }

  /**
   * Export the whole content or a selection as a MIME type into a given {@link OutputStream}.
   *
   * @param selection a selection containing the ink elements to export (can be null to export the whole content).
   * @param output    the output stream to write data into.
   * @param mimeType  the expected type of result, expressed as a mime type (see MimeType enum).
   * @param painter   the painter to be used to draw the model when the return mime type is an image format
   *                  (can be null to use the default renderer painter).
   * @throws NullPointerException an argument is missing.
   * @throws IllegalStateException if the export is not allowed.
   * @throws IOException if the output cannot be written.
   */
  public final void export_(@Nullable ContentSelection selection,
                               @NotNull OutputStream output,
                               @NotNull MimeType mimeType,
                               @Nullable IImagePainter painter) throws NullPointerException, IllegalStateException, IOException
  {
    // Delegates with no override configuration, which is sent as reference 0.
    export_(selection, output, mimeType, painter, null);
  }

  /**
   * Export the whole content or a selection as a MIME type into a given {@link OutputStream}.
   *
   * The MIME type may be textual or binary. Textual output is written as UTF-8 and the stream is closed afterwards.
   *
   * @param selection a selection containing the ink elements to export (can be null to export the whole content).
   * @param output    the output stream to write data into.
   * @param mimeType  the expected type of result, expressed as a mime type (see MimeType enum).
   * @param painter   the painter to be used to draw the model when the return mime type is an image format
   *                  (can be null to use the default renderer painter).
   * @param overrideConfiguration a configuration to override the default one for this export (optional, can be null).
   * @throws NullPointerException an argument is missing.
   * @throws IllegalStateException if the export is not allowed.
   * @throws IOException if the output cannot be written.
   */
  public final void export_(@Nullable ContentSelection selection,
                               @NotNull OutputStream output,
                               @NotNull MimeType mimeType,
                               @Nullable IImagePainter painter,
                               @Nullable ParameterSet overrideConfiguration) throws NullPointerException, IllegalStateException, IOException
  {
    checkNotClosed();
    if (output == null)
    {
      throw new NullPointerException("Output stream required");
    }
    if (mimeType == null)
    {
      throw new NullPointerException("Mime type required");
    }
    if (mimeType.isTextual())
    {
      // The text is produced completely before the writer is opened. If the export fails, output
      // is neither written to nor closed.
      final String result = NativeFunctions.doExport1(
          nativeRef,
          selection == null ? 0 : selection.nativeRef,
          mimeType.value(),
          overrideConfiguration == null ? 0 : overrideConfiguration.nativeRef);

      // Closing the writer also closes output, so the stream cannot be reused after a textual
      // export.
      try (Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8))
      {
        writer.write(result);
        writer.flush();
      }
    }
    else
    {
      // The channel wrapping output is not closed here. After a binary export output stays open,
      // and closing it remains the caller's responsibility.
      final WritableByteChannel channel = Channels.newChannel(output);
      NativeFunctions.doExport3(
          nativeRef,
          selection == null ? 0 : selection.nativeRef,
          channel,
          mimeType.value(),
          painter,
          overrideConfiguration == null ? 0 : overrideConfiguration.nativeRef);
    }
    if (selection != null)
    {
      selection.keepAlive();
    }
    if (overrideConfiguration != null)
    {
      overrideConfiguration.keepAlive();
    }
    keepAlive();
  }

  /**
   * Export the whole content or a selection as a file, the format being detected from the file extension.
   *
   * @param selection a selection containing the ink elements to export (can be null to export the whole content).
   * @param fileName the file name to export to.
   * @param painter the painter to be used to draw the model when return type is an image format
   * (can be null to use the default renderer painter).
   * @throws NullPointerException if an argument is missing
   * @throws IllegalArgumentException if mime type is not supported
   * @throws IllegalStateException if the export is not allowed
   * @throws IOException if the file cannot be written
   */
  public final void export_(@Nullable ContentSelection selection,
      @NotNull String fileName, @Nullable IImagePainter painter) throws NullPointerException, IllegalArgumentException, IllegalStateException, IOException
  {
    checkNotClosed();
    if (fileName == null)
    {
      throw new NullPointerException("Output file name required");
    }
    // -1 is passed in place of a mime type value, leaving the format to the file name extension as
    // this overload's contract states.
    NativeFunctions.doExport2(nativeRef, selection == null ? 0 : selection.nativeRef, fileName, -1, painter, 0);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
  }

  /**
   * Export the whole content or a selection as a file in the given mime type.
   *
   * @param selection a selection containing the ink elements to export (can be null to export the whole content).
   * @param fileName the file name to export to.
   * @param mimeType mime type of file to export
   * @param painter the painter to be used to draw the model when conversion type is an image format
   * (can be null to use the default renderer painter).
   * @throws NullPointerException if an argument is missing
   * @throws IllegalStateException if the export is not allowed
   * @throws IOException if the file cannot be written
   */
  public final void export_(@Nullable ContentSelection selection,
                               @NotNull String fileName,
                               @NotNull MimeType mimeType,
                               @Nullable IImagePainter painter) throws NullPointerException, IllegalStateException, IOException
  {
    checkNotClosed();
    if (fileName == null)
    {
      throw new NullPointerException("Output file name required");
    }
    if (mimeType == null)
    {
      throw new NullPointerException("Mime type required");
    }
    NativeFunctions.doExport2(nativeRef, selection == null ? 0 : selection.nativeRef, fileName, mimeType.value(), painter, 0);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
  }

  /**
   * Export the whole content or a selection as a string in any textual mime type with a custom configuration
   * overriding the editor one.
   *
   * @param selection a selection containing the ink elements to export (can be null to export the whole content).
   * @param mimeType the expected type of result expressed as a mime type (see enum: MimeType).
   * @param overrideConfiguration a configuration to override the default one for this export (optional, can be null).
   * @throws NullPointerException if an argument is missing
   * @throws IllegalArgumentException if mime type is not textual
   * @throws IllegalStateException if the export context does not allow export in textual formats
   * @throws IOException if the export fails
   * @return the exported data as a string.
   */
  public final String export_(@Nullable ContentSelection selection, @NotNull MimeType mimeType, @Nullable ParameterSet overrideConfiguration) throws NullPointerException, IllegalArgumentException, IllegalStateException, IOException
  {
    checkNotClosed();
    if (mimeType == null)
    {
      throw new NullPointerException("Mime type required");
    }
    if (!mimeType.isTextual())
    {
      throw new IllegalArgumentException("Needs textual output format");
    }
    // Same as the two-argument overload, except a non-null configuration is passed by handle and
    // kept alive afterwards.
    String result = NativeFunctions.doExport1(nativeRef, selection == null ? 0 : selection.nativeRef, mimeType.value(), overrideConfiguration == null ? 0 : overrideConfiguration.nativeRef);
    if (selection != null)
    {
      selection.keepAlive();
    }
    if (overrideConfiguration != null)
    {
      overrideConfiguration.keepAlive();
    }
    keepAlive();
    return result;
  }

  /**
   * Export the whole content or a selection as a file with a custom configuration overriding the editor one,
   * the format being detected from the file extension.
   *
   * @param selection a selection containing the ink elements to export (can be null to export the whole content).
   * @param fileName the file name to export to.
   * @param painter the painter to be used to draw the model when return type is an image format
   * (can be null to use the default renderer painter).
   * @param overrideConfiguration a configuration to override the default one for this export (optional, can be null).
   * @throws NullPointerException if an argument is missing
   * @throws IllegalArgumentException if mime type is not supported
   * @throws IOException if the file cannot be written
   */
  public final void export_(@Nullable ContentSelection selection, @NotNull String fileName, @Nullable IImagePainter painter, @Nullable ParameterSet overrideConfiguration) throws NullPointerException, IllegalArgumentException, IOException
  {
    checkNotClosed();
    if (fileName == null)
    {
      throw new NullPointerException("Output file name required");
    }
    // As in the three-argument file overload, -1 replaces the mime type value. Only the override
    // configuration differs.
    NativeFunctions.doExport2(nativeRef, selection == null ? 0 : selection.nativeRef, fileName, -1, painter, overrideConfiguration == null ? 0 : overrideConfiguration.nativeRef);
    if (selection != null)
    {
      selection.keepAlive();
    }
    if (overrideConfiguration != null)
    {
      overrideConfiguration.keepAlive();
    }
    keepAlive();
  }

  /**
   * Export the whole content or a selection as a file in the given mime type with a custom configuration overriding
   * the editor one.
   *
   * @param selection a selection containing the ink elements to export (can be null to export the whole content).
   * @param fileName the file name to export to.
   * @param mimeType mime type of file to export
   * @param painter the painter to be used to draw the model when return type is an image format
   * (can be null to use the default renderer painter).
   * @param overrideConfiguration a configuration to override the default one for this export (optional, can be null).
   * @throws NullPointerException if an argument is missing
   * @throws IllegalStateException if the export is not allowed
   * @throws IOException if the file cannot be written
   */
  public final void export_(@Nullable ContentSelection selection, @NotNull String fileName, @NotNull MimeType mimeType, @Nullable IImagePainter painter, @Nullable ParameterSet overrideConfiguration) throws NullPointerException, IllegalStateException, IOException
  {
    checkNotClosed();
    if (fileName == null)
    {
      throw new NullPointerException("Output file name required");
    }
    if (mimeType == null)
    {
      throw new NullPointerException("Mime type required");
    }
    NativeFunctions.doExport2(nativeRef, selection == null ? 0 : selection.nativeRef, fileName, mimeType.value(), painter, overrideConfiguration == null ? 0 : overrideConfiguration.nativeRef);
    if (selection != null)
    {
      selection.keepAlive();
    }
    if (overrideConfiguration != null)
    {
      overrideConfiguration.keepAlive();
    }
    keepAlive();
  }

  /**
   * Indicate which MIME types are supported for import.
   *
   * @param selection input selection (can be null to get the supported import mime types for the whole content).
   * @return an array of all supported MIME types.
   */
  @NotNull
  public final MimeType[] getSupportedImportMimeTypes(@Nullable ContentSelection selection)
  {
    checkNotClosed();
    // A null selection is sent as 0, which queries the whole content.
    int[] intTypes = NativeFunctions.getSupportedImportMimeTypes(nativeRef, selection == null ? 0 : selection.nativeRef);
    MimeType[] types = new MimeType[intTypes.length];
    for (int i = 0; i < types.length; ++i)
    {
      types[i] = MimeType.forValue(intTypes[i]);
    }
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
    return types;
  }

  /**
   * Import data as a string.
   *
   * @param mimeType the input data mime type.
   * @param data a string containing the data.
   * @param selection the selection to import the data into (can be null)
   * @throws IllegalStateException if the imported data is corrupted or incorrect
   */
  public final void import_(@NotNull MimeType mimeType, @NotNull String data, @Nullable ContentSelection selection) throws IllegalStateException
  {
    checkNotClosed();
    // mimeType is dereferenced without a check, so a null mime type throws NullPointerException
    // before any native call.
    NativeFunctions.doImport(nativeRef, mimeType.value(), data, selection == null ? 0 : selection.nativeRef, 0);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
  }

  /**
   * Import data as a string.
   *
   * @param mimeType the input data mime type.
   * @param data a string containing the data.
   * @param selection the selection to import the data into (can be null)
   * @param overrideConfiguration a configuration to override the default one for the import (optional, can be null).
   * @throws IllegalStateException if the imported data is corrupted or incorrect
   */
  public final void import_(@NotNull MimeType mimeType, @NotNull String data, @Nullable ContentSelection selection, @Nullable ParameterSet overrideConfiguration) throws IllegalStateException
  {
    checkNotClosed();
    // Same as the three-argument overload, with the configuration sent by handle or as 0 when
    // null.
    NativeFunctions.doImport(nativeRef, mimeType.value(), data, selection == null ? 0 : selection.nativeRef, overrideConfiguration == null ? 0 : overrideConfiguration.nativeRef);
    if (selection != null)
    {
      selection.keepAlive();
    }
    if (overrideConfiguration != null)
    {
      overrideConfiguration.keepAlive();
    }
    keepAlive();
  }

  /**
   * Put a selection into the clipboard.
   *
   * @param selection the selection to be put in the clipboard
   * @throws IllegalStateException if an error occurred during the copy
   */
  public final void copy(@Nullable ContentSelection selection) throws IllegalStateException
  {
    checkNotClosed();
    // A null selection is sent as handle 0.
    NativeFunctions.copy(nativeRef, selection == null ? 0 : selection.nativeRef);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
  }

  /**
   * Paste the content of the clipboard at the specified location.
   *
   * @param x the X coordinate of the paste position.
   * @param y the Y coordinate of the paste position.
   * @throws IllegalStateException if a required block is not available for paste
   */
  public final void paste(float x, float y) throws IllegalStateException
  {
    checkNotClosed();
    NativeFunctions.paste(nativeRef, x, y);
    keepAlive();
  }

  /**
   * Query whether the editor is idle.
   *
   * @return true if the editor is idle, false if it is busy.
   */
  public final boolean isIdle()
  {
    checkNotClosed();
    boolean isIdle = NativeFunctions.editorIsIdle(nativeRef);
    keepAlive();
    return isIdle;
  }

  /**
   * Wait for the editor to be idle after any activity.
   */
  public final void waitForIdle()
  {
    checkNotClosed();
    NativeFunctions.editorWaitForIdle(nativeRef);
    keepAlive();
  }

  /**
   * Indicates if the view can be scrolled or not.
   *
   * @return true if the view can be scrolled, false otherwise.
   */
  public final boolean isScrollAllowed()
  {
    checkNotClosed();
    boolean isScrollAllowed = NativeFunctions.isScrollAllowed(nativeRef);
    keepAlive();
    return isScrollAllowed;
  }

  /**
   * Returns the configuration to customize the editor.
   *
   * @return the current configuration.
   */
  @NotNull
  public final Configuration getConfiguration()
  {
    checkNotClosed();
    // The same Configuration instance is returned every time, and close() closes it.
    return configuration;
  }

  /**
   * Draw a stroke in the view coordinate system defined by the renderer.
   *
   * @param pointerEvents array of point information providing the stroke to be drawn.
   * @param canvas the canvas on which to draw the stroke.
   */
  public final void drawStroke(@NotNull PointerEvent pointerEvents[], @NotNull ICanvas canvas)
  {
    // The arguments are checked before checkNotClosed(). Null arguments therefore raise
    // NullPointerException even on a closed editor.
    if (pointerEvents == null)
    {
      throw new NullPointerException("Event array required");
    }
    if (canvas == null)
    {
      throw new NullPointerException("Canvas required");
    }
    checkNotClosed();
    NativeFunctions.drawStroke(nativeRef, pointerEvents, canvas);
    keepAlive();
  }

  /**
   * Returns whether or not the editor has a selection.
   */
  public final boolean hasSelection()
  {
    checkNotClosed();
    boolean hasSelection = NativeFunctions.editorHasSelection(nativeRef);
    keepAlive();
    return hasSelection;
  }

  /**
   * Get the current selection in the editor.
   *
   * <p><strong>Warning:</strong> Closing <code>selection</code> while using it in the editor API invalidates
   * editor functions until the selection is set to null or to another valid ContentSelection.
   * @return The current selected elements.
   */
  @NotNull
  public final ContentSelection getSelection()
  {
    checkNotClosed();
    ContentSelection selection = NativeFunctions.editorGetSelection(nativeRef);
    keepAlive();
    return selection;
  }

  /**
   * Set a selection in the editor.
   *
   * @param selection A selection to be set as editor selection (null to remove the current selection).
   *
   * <p><strong>Warning:</strong> Closing <code>selection</code> while using it in the editor API invalidates
   * editor functions until the selection is set to null or to another valid ContentSelection.
   */
  public final void setSelection(@Nullable ContentSelection selection)
  {
    // Delegates with ContentSelectionMode.NONE.
    setSelection(selection, ContentSelectionMode.NONE);
  }

  /**
   * Set a selection in the editor.
   *
   * @param selection A selection to be set as editor selection (null to remove the current selection).
   * @param selectionMode the selection mode to be used with the selection.
   *
   * <p><strong>Warning:</strong> Closing <code>selection</code> while using it in the editor API invalidates
   * editor functions until the selection is set to null or to another valid ContentSelection.
   */
  public final void setSelection(@Nullable ContentSelection selection, @NotNull ContentSelectionMode selectionMode)
  {
    checkNotClosed();
    // The mode crosses into native code as its ordinal.
    NativeFunctions.editorSetSelection(nativeRef, selection == null ? 0 : selection.nativeRef, selectionMode.ordinal());
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
  }

  /**
   * Retrieve the selection hit at the given position.
   *
   * @param x the x coordinate of the position to be tested.
   * @param y the y coordinate of the position to be tested.
   * @return the selection hit at the given position or null if none.
   */
  @Nullable
  public final ContentSelection hitSelection(float x, float y)
  {
    checkNotClosed();
    ContentSelection selection = NativeFunctions.editorHitSelection(nativeRef, x, y);
    keepAlive();
    return selection;
  }

  /**
   * Retrieve ids of blocks intersecting the selection.
   *
   * @param selection the test selection.
   * @return an array of block ids.
   */
  @NotNull
  public final String[] getIntersectingBlocks(@NotNull ContentSelection selection)
  {
    checkNotClosed();
    String blockIds[] = NativeFunctions.editorGetIntersectingBlocks(nativeRef, selection == null ? 0 : selection.nativeRef);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
    return blockIds;
  }

  /**
   * Retrieve ids of blocks included in the selection.
   *
   * @param selection the test selection.
   * @return an array of block ids.
   */
  @NotNull
  public final String[] getIncludedBlocks(@NotNull ContentSelection selection)
  {
    checkNotClosed();
    String blockIds[] = NativeFunctions.editorGetIncludedBlocks(nativeRef, selection == null ? 0 : selection.nativeRef);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
    return blockIds;
  }

  /**
   * Retrieve the status of a transform to be applied to the selection as specified by the transform method.
   * The selection can be modified according to the transform unless there is an issue indicated by the returned value.
   *
   * @param selection the selection.
   * @param transform the transform to be tested.
   * @return the error status (see TransformError enum), containing only ALLOWED if the transform is allowed.
   * @see #transform
   */
  @NotNull
  public final EnumSet<TransformError> getTransformStatus(@Nullable ContentSelection selection, @NotNull Transform transform)
  {
    checkNotClosed();
    if (transform == null)
    {
      throw new NullPointerException("Transform required");
    }
    // A null selection is sent as 0.
    int error = NativeFunctions.editorGetTransformStatus(
        nativeRef,
        selection == null ? 0 : selection.nativeRef,
        transform);
    EnumSet<TransformError> errors = EnumSet.noneOf(TransformError.class);
    // 0 means no error and maps to ALLOWED alone. Otherwise bit n stands for the constant with
    // ordinal n + 1, and ordinal 0 is skipped. For example, 5 (bits 0 and 2) adds the constants
    // with ordinals 1 and 3. Bits with no matching constant are ignored.
    if (error == 0)
    {
      errors.add(TransformError.ALLOWED);
    }
    else
    {
      for (TransformError possibleError : TransformError.values())
      {
        if (possibleError.ordinal() != 0 && (error & (1 << (possibleError.ordinal() - 1))) != 0)
        {
          errors.add(possibleError);
        }
      }
    }
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
    return errors;
  }

  /**
   * Transform the model according to the specified transform.
   *
   * @param selection the selection to be transformed.
   * @param transform the transform to be applied.
   * @see #getTransformStatus
   */
  public final void transform(@NotNull ContentSelection selection, @NotNull Transform transform)
  {
    checkNotClosed();
    if (transform == null)
    {
      throw new NullPointerException("Transform required");
    }
    // A null selection is sent as 0. A null transform was already rejected above.
    NativeFunctions.editorTransform(nativeRef, selection == null ? 0 : selection.nativeRef, transform);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
  }

  /**
   * Apply the given style to the selection.
   * @param selection the selection to be transformed.
   * @param style the style-sheet to be applied to the selection.
   */
  public final void applyStyle(@NotNull ContentSelection selection, @NotNull String style)
  {
    checkNotClosed();
    NativeFunctions.editorApplyStyle(nativeRef, selection == null ? 0 : selection.nativeRef, style);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
  }

  /**
   * Apply the given text format to the selection.
   *
   * @param selection the selection.
   * @param format    the text format to be applied.
   */
  public final void setTextFormat(@NotNull ContentSelection selection, @NotNull TextFormat format)
  {
    checkNotClosed();
    NativeFunctions.editorSetTextFormat(nativeRef, selection == null ? 0 : selection.nativeRef, format.ordinal());
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
  }

  /**
   * Retrieve the supported text formats for the selection.
   *
   * @param selection the selection.
   * @return the supported text formats.
   */
  @NotNull
  public final EnumSet<TextFormat> getSupportedTextFormats(@NotNull ContentSelection selection)
  {
    checkNotClosed();
    // selection is dereferenced directly, so a null selection throws NullPointerException before
    // any native call. Each returned int is matched against TextFormat ordinals, and values with
    // no match are dropped.
    int[] intFormats = NativeFunctions.editorGetSupportedTextFormats(nativeRef, selection.nativeRef);
    EnumSet<TextFormat> formats = EnumSet.noneOf(TextFormat.class);
    for (int intFormat : intFormats)
    {
      for (TextFormat enumValue : TextFormat.values())
      {
        if (intFormat == enumValue.ordinal())
        {
          formats.add(enumValue);
        }
      }
    }
    selection.keepAlive();
    keepAlive();
    return formats;
  }

  /**
   * Returns selection mode currently associated with the editor
   *
   * @return the current selection mode.
   */
  @NotNull
  public final ContentSelectionMode getSelectionMode()
  {
    checkNotClosed();
    int selectionMode = NativeFunctions.editorGetSelectionMode(nativeRef);
    // keepAlive() is called before the loop because the loop makes no native calls. A value
    // matching no ContentSelectionMode ordinal falls back to NONE.
    keepAlive();
    for (ContentSelectionMode enumValue : ContentSelectionMode.values())
    {
      if (selectionMode == enumValue.ordinal())
      {
        return enumValue;
      }
    }
    return ContentSelectionMode.NONE;
  }

  /**
   * Associates a default selection mode to the editor
   *
   * @param selectionMode the associated selection mode.
   */
  public final void setSelectionMode(@NotNull ContentSelectionMode selectionMode)
  {
    checkNotClosed();
    NativeFunctions.editorSetSelectionMode(nativeRef, selectionMode.ordinal());
    keepAlive();
  }

  /**
   * Returns available selection modes for the editor
   *
   * @return a set of the available selection modes for the editor.
   */
  @NotNull
  public final EnumSet<ContentSelectionMode> getAvailableSelectionModes()
  {
    // A null selection is sent as 0, giving the modes for the editor as a whole.
    return getAvailableSelectionModes(null);
  }

  /**
   * Returns available selection modes for the editor based on current selection
   *
   * @param selection to get available selection modes.
   * @return a set of the available selection modes for the selection.
   */
  @NotNull
  public final EnumSet<ContentSelectionMode> getAvailableSelectionModes(@Nullable ContentSelection selection)
  {
    checkNotClosed();
    int[] intModes = NativeFunctions.editorGetAvailableSelectionModes(nativeRef, selection == null ? 0 : selection.nativeRef);
    EnumSet<ContentSelectionMode> modes = EnumSet.noneOf(ContentSelectionMode.class);
    for (int i = 0; i < intModes.length; i++)
    {
      for (ContentSelectionMode enumValue : ContentSelectionMode.values())
      {
        // Values matching no ordinal are dropped, and duplicates collapse in the EnumSet.
        if (intModes[i] == enumValue.ordinal())
        {
          modes.add(enumValue);
        }
      }
    }
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
    return modes;
  }

  /**
   * Associates a selection type to the selection and apply it to the selection
   * If singleBlock is true, it will create a selection that is included through only one root block,
   * else it will create as many selections as needed.
   *
   * @param selection  the selection in which the selection type must be applied.
   * @param type       the selection type (value stored in the iink block property .types)
   * @param singleBlock  to know over how many root blocks the selection should be found.
   */
  public final void setSelectionType(@NotNull ContentSelection selection, @NotNull String type, boolean singleBlock)
  {
    checkNotClosed();
    // selection.nativeRef is read directly, so a null selection throws NullPointerException here.
    NativeFunctions.editorSetSelectionType(nativeRef, selection.nativeRef, type, singleBlock);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
  }

  /**
   * Gets the available selection types which can be applied to a given selection
   *
   * @param selection  the input selection to set the type of.
   */
  @NotNull
  public final String[] getAvailableSelectionTypes(@NotNull ContentSelection selection)
  {
    checkNotClosed();
    // A null selection throws NullPointerException when its handle is read.
    String[] types = NativeFunctions.editorGetAvailableSelectionTypes(nativeRef, selection.nativeRef);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
    return types;
  }

  /**
   * Gets the computed set of levels which can be impacted by an indentation action (indentation or outdentation) for
   * this selection.
   *
   * @param selection the input selection.
   */
  @NotNull
  public final IndentationLevels getIndentationLevels(@NotNull ContentSelection selection)
  {
    checkNotClosed();
    // A null selection throws NullPointerException when its handle is read.
    IndentationLevels levels = NativeFunctions.editorGetIndentationLevels(nativeRef, selection.nativeRef);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
    return levels;
  }

  /**
   * Indent selection by offset in multiples of the unit indentation size.
   * @param offset how many multiples of the unit indentation size to indent by. Negative number to outdent.
   */
  public final void indent(@NotNull ContentSelection selection, int offset)
  {
    checkNotClosed();
    // A negative offset outdents. A null selection throws NullPointerException when its handle is
    // read.
    NativeFunctions.editorIndent(nativeRef, selection.nativeRef, offset);
    if (selection != null)
    {
      selection.keepAlive();
    }
    keepAlive();
  }

  /**
   * Gets the bounding box of a selection.
   * @param selection the input selection to get the box of.
   */
  @NotNull
  public Rectangle getBox(@NotNull ContentSelection selection)
  {
    checkNotClosed();
    // A null selection throws NullPointerException when its handle is read.
    Rectangle box = NativeFunctions.editorGetBox(nativeRef, selection.nativeRef);
    selection.keepAlive();
    keepAlive();
    return box;
  }

  /**
   * Gets the conversion states of a given selection
   *
   * @param selection the selection to get the conversion states of.
   */
  @NotNull
  public EnumSet<ConversionState> getConversionState(@NotNull ContentSelection selection)
  {
    checkNotClosed();
    // A null selection throws NullPointerException when its handle is read.
    int states = NativeFunctions.editorGetConversionState(nativeRef, selection.nativeRef);
    EnumSet<ConversionState> conversionStates = EnumSet.noneOf(ConversionState.class);
    // This value is a bit set, so several states may be reported at once. For example, 3 reports
    // the states with ordinals 0 and 1.
    if ((states & (1 << ConversionState.HANDWRITING.ordinal())) != 0) { conversionStates.add(ConversionState.HANDWRITING); }
    if ((states & (1 << ConversionState.DIGITAL_PUBLISH.ordinal())) != 0) { conversionStates.add(ConversionState.DIGITAL_PUBLISH); }
    if ((states & (1 << ConversionState.DIGITAL_EDIT.ordinal())) != 0) { conversionStates.add(ConversionState.DIGITAL_EDIT); }
    selection.keepAlive();
    keepAlive();
    return conversionStates;
  }

  /**
   * Allow the Editor to be printable in order to get debug information in logs
   *
   * @return String with basic information about the Editor
   */
  @Override
  @NotNull
  public String toString()
  {
    String description = getClass().getSimpleName() + " ";
    // toString() does not call checkNotClosed(), so it works on a closed editor and reports
    // "closed".
    if (!isClosed())
    {
      description += NativeFunctions.editorToString(nativeRef);
    }
    else
    {
      description += "closed";
    }
    keepAlive();
    return description;
  }

  /**
   * Allow a Selection to be printable in order to get debug information in logs
   *
   * @return String containing a description of the selection
   */
  @NotNull
  public String toString(@NotNull ContentSelection selection)
  {
    checkNotClosed();
    // The editor must be open, but a closed selection is described without a native call.
    String description = selection.getClass().getSimpleName() + " ";
    if (!selection.isClosed())
    {
      description += NativeFunctions.editorContentSelectionToString(nativeRef, selection.nativeRef);
      selection.keepAlive();
    }
    else
    {
      description += "closed";
    }
    keepAlive();
    return description;
  }

  /**
   * These references are fixed at construction. Only gestureHandler and part change afterwards.
   */
  @NotNull
  private final Engine engine;
  @NotNull
  private final PlaceholderController placeholderController;
  @NotNull
  private final MathSolverController mathSolverController;
  @NotNull
  private final Renderer renderer;
  @NotNull
  private final ToolController toolController;
  @NotNull
  private final ListenerList<IEditorListener> listeners;
  /**
   * Read and written only inside synchronized methods.
   */
  @Nullable
  private IGestureHandler gestureHandler;
  @NotNull
  private final Configuration configuration;
  /**
   * Starts as null and is changed only by setPart. getPart() returns it without asking native
   * code.
   */
  @Nullable
  private ContentPart part;
}
