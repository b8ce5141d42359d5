/*
 * Wraps a native offscreen editor handle held in nativeRef. Stroke, erase, transform, export and
 * item-type operations are forwarded to NativeFunctions, and package-private notification methods
 * fan out to registered listeners and an optional gesture handler. The constructor creates the
 * native editor and then wraps its configuration and math solver controller; close releases both
 * before destroying the handle. Most public operations call checkNotClosed first and keepAlive
 * after their native call, so the object stays reachable until the call returns. finalize destroys
 * the handle if close was never called.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.Transform;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
public class OffscreenEditor implements AutoCloseable
{
  @NotNull
  private final Engine engine;
  @Nullable
  private ContentPart part;
  @NotNull
  private final ListenerList<IOffscreenEditorListener> listeners;
  @Nullable
  private IOffscreenGestureHandler gestureHandler;
  @NotNull
  private final Configuration configuration;
  @NotNull
  private final MathSolverController mathSolverController;

  /**
   * 0 means closed or destroyed; setPart reads part.nativeRef the same way when passing parts to
   * native code.
   */
  @SuppressWarnings("unused")
  long nativeRef;

  /**
   * The native editor must exist before configuration and controller can be fetched from it. The
   * keepAlive call keeps the controller reachable right after it is obtained.
   */
  OffscreenEditor(@NotNull Engine engine, float scaleX, float scaleY)
  {
    this.engine = engine;
    nativeRef = NativeFunctions.createOffscreenEditor(engine.nativeRef, scaleX, scaleY, this);
    part = null;
    listeners = new ListenerList<>();
    gestureHandler = null;
    configuration = new Configuration(NativeFunctions.offscreenEditorGetConfiguration(nativeRef));
    mathSolverController = NativeFunctions.offscreenEditorGetMathSolverController(nativeRef);
    mathSolverController.keepAlive();
  }

  /**
   * The empty synchronized block waits for any synchronized method still running on another
   * thread, such as a gesture callback, and makes its writes visible before the handle is
   * destroyed.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected void finalize() throws Throwable
  {
    synchronized (this)
    {
    }
    if (nativeRef != 0)
    {
      NativeFunctions.destroyOffscreenEditor(nativeRef);
      nativeRef = 0;
    }
  }

  /**
   * Calling this after a native call keeps the object reachable up to that point, so finalize
   * cannot destroy the handle mid-call; its lock pairs with the block in finalize.
   */
  synchronized void keepAlive()
  {
  }

  @Override
  public final void close()
  {
    // nativeRef is zeroed before destruction, so isClosed and checkNotClosed report closed
    // immediately, and a second close does nothing. Configuration and controller are closed while
    // the handle is still valid.
    if (nativeRef != 0)
    {
      configuration.close();
      mathSolverController.close();
      final long objectRef = nativeRef;
      nativeRef = 0;
      NativeFunctions.destroyOffscreenEditor(objectRef);
    }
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
      // getClass gives the runtime class, so a subclass reports its own name in the message.
      throw new IllegalStateException(getClass().getName() + " closed");
    }
  }

  public final void addListener(@NotNull IOffscreenEditorListener listener)
  {
    checkNotClosed();
    listeners.add(listener);
  }

  public final void removeListener(@NotNull IOffscreenEditorListener listener)
  {
    checkNotClosed();
    listeners.remove(listener);
  }

  public final synchronized void setGestureHandler(@Nullable IOffscreenGestureHandler handler)
  {
    checkNotClosed();
    gestureHandler = handler;
    keepAlive();
  }

  public final void removeGestureHandler()
  {
    this.setGestureHandler(null);
  }

  /**
   * Notifications are sent to every listener with this editor and do not check whether it is
   * closed.
   */
  final void partChanged()
  {
    listeners.forEach(listener -> listener.partChanged(this));
  }

  final void contentChanged(@NotNull String[] blockIds)
  {
    listeners.forEach(listener -> listener.contentChanged(this, blockIds));
  }

  final void contentChanged2(@NotNull String[] addedBlocks, @NotNull String[] removedBlocks, @NotNull String[] updatedBlocks)
  {
    listeners.forEach(listener -> listener.contentChanged2(this, addedBlocks, removedBlocks, updatedBlocks));
  }

  final void onError(@NotNull String blockId, @NotNull EditorError error, @NotNull String message)
  {
    listeners.forEach(listener -> listener.onError(this, blockId, error, message));
  }

  /**
   * The chosen action travels back as its ordinal, and ADD_STROKE is used when no handler is set.
   * Example: a handler answer whose constant has ordinal 2 returns 2. Synchronization stops
   * setGestureHandler from swapping the handler mid-callback.
   */
  final synchronized int onUnderline(@NotNull String gestureStrokeId, @NotNull String[] itemIds)
  {
    int result = OffscreenGestureAction.ADD_STROKE.ordinal();
    if (gestureHandler != null)
    {
      result = gestureHandler.onUnderline(this, gestureStrokeId, itemIds).ordinal();
    }
    return result;
  }

  /**
   * Same pattern as onUnderline for a surround gesture.
   */
  final synchronized int onSurround(@NotNull String gestureStrokeId, @NotNull String[] itemIds)
  {
    int result = OffscreenGestureAction.ADD_STROKE.ordinal();
    if (gestureHandler != null)
    {
      result = gestureHandler.onSurround(this, gestureStrokeId, itemIds).ordinal();
    }
    return result;
  }

  /**
   * Same pattern, with the items before and after the gesture passed separately.
   */
  final synchronized int onJoin(@NotNull String gestureStrokeId, @NotNull String[] beforeItemIds, @NotNull String[] afterItemIds)
  {
    int result = OffscreenGestureAction.ADD_STROKE.ordinal();
    if (gestureHandler != null)
    {
      result = gestureHandler.onJoin(this, gestureStrokeId, beforeItemIds, afterItemIds).ordinal();
    }
    return result;
  }

  /**
   * Same pattern as onJoin, for an insert gesture.
   */
  final synchronized int onInsert(@NotNull String gestureStrokeId, @NotNull String[] beforeItemIds, @NotNull String[] afterItemIds)
  {
    int result = OffscreenGestureAction.ADD_STROKE.ordinal();
    if (gestureHandler != null)
    {
      result = gestureHandler.onInsert(this, gestureStrokeId, beforeItemIds, afterItemIds).ordinal();
    }
    return result;
  }

  /**
   * Same pattern as onUnderline, for a strikethrough gesture.
   */
  final synchronized int onStrikethrough(@NotNull String gestureStrokeId, @NotNull String[] itemIds)
  {
    int result = OffscreenGestureAction.ADD_STROKE.ordinal();
    if (gestureHandler != null)
    {
      result = gestureHandler.onStrikethrough(this, gestureStrokeId, itemIds).ordinal();
    }
    return result;
  }

  /**
   * Same pattern as onUnderline, for a scratch gesture.
   */
  final synchronized int onScratch(@NotNull String gestureStrokeId, @NotNull String[] itemIds)
  {
    int result = OffscreenGestureAction.ADD_STROKE.ordinal();
    if (gestureHandler != null)
    {
      result = gestureHandler.onScratch(this, gestureStrokeId, itemIds).ordinal();
    }
    return result;
  }

  @NotNull
  public final Engine getEngine()
  {
    return engine;
  }

  @NotNull
  public final Configuration getConfiguration()
  {
    checkNotClosed();
    return configuration;
  }

  /**
   * A native ref of 0 means there is no history manager. Otherwise each call builds a new wrapper,
   * so two calls return distinct objects.
   */
  @Nullable
  public final HistoryManager getHistoryManager()
  {
    checkNotClosed();
    final long historyManagerNativeRef = NativeFunctions.offscreenEditorGetHistoryManager(nativeRef);
    if (historyManagerNativeRef == 0)
      return null;
    final HistoryManager historyManager = new HistoryManager(historyManagerNativeRef);
    keepAlive();
    return historyManager;
  }

  @NotNull
  public final MathSolverController getMathSolverController()
  {
    return mathSolverController;
  }

  /**
   * Read from native code on each call rather than kept from the constructor arguments.
   */
  public final float getScaleX()
  {
    checkNotClosed();
    final float scaleX = NativeFunctions.offscreenEditorGetScaleX(nativeRef);
    keepAlive();
    return scaleX;
  }

  public final float getScaleY()
  {
    checkNotClosed();
    final float scaleY = NativeFunctions.offscreenEditorGetScaleY(nativeRef);
    keepAlive();
    return scaleY;
  }

  /**
   * Returns the cached field without a closed check, so it stays readable after close.
   */
  @Nullable
  public final ContentPart getPart()
  {
    return part;
  }

  /**
   * The field is updated before the native call, so getPart reflects the new part at once. null is
   * sent to native code as 0 to detach the part, and forceReconfigure is sent as false.
   */
  public final void setPart(@Nullable ContentPart part)
  {
    checkNotClosed();
    if (part != null)
    {
      part.checkNotClosed();
    }
    if (part == this.part)
    {
      return;
    }

    this.part = part;
    NativeFunctions.offscreenEditorSetPart(nativeRef, part == null ? 0 : part.nativeRef, false);

    if (part != null)
    {
      part.keepAlive();
    }
    this.keepAlive();
  }

  public final void setPart(@Nullable ContentPart part, boolean forceReconfigure)
  {
    checkNotClosed();
    if (part != null)
    {
      part.checkNotClosed();
    }
    // Passing the current part skips the call unless forceReconfigure is true.
    if (part == this.part && !forceReconfigure)
    {
      return;
    }

    this.part = part;
    // Unlike the one-argument form, this form forwards forceReconfigure, so the native side can
    // reconfigure even when the same part is passed again.
    NativeFunctions.offscreenEditorSetPart(nativeRef, part == null ? 0 : part.nativeRef, forceReconfigure);

    if (part != null)
    {
      part.keepAlive();
    }
    this.keepAlive();
  }

  public final void clear()
  {
    checkNotClosed();
    NativeFunctions.offscreenEditorClear(nativeRef);
    this.keepAlive();
  }

  /**
   * Non-blocking check; waitForIdle below blocks until the native editor reports idle instead.
   */
  public final boolean isIdle()
  {
    checkNotClosed();
    final boolean idle = NativeFunctions.offscreenEditorIsIdle(nativeRef);
    this.keepAlive();
    return idle;
  }

  public final void waitForIdle()
  {
    checkNotClosed();
    NativeFunctions.offscreenEditorWaitForIdle(nativeRef);
    this.keepAlive();
  }

  @NotNull
  public final String getRootBlockId()
  {
    checkNotClosed();
    final String rootBlockId = NativeFunctions.offscreenEditorGetRootBlockId(nativeRef);
    this.keepAlive();
    return rootBlockId;
  }

  public final String[] addStrokes(@NotNull PointerEvent[] events, boolean processGestures)
  {
    checkNotClosed();
    if (events == null)
    {
      throw new NullPointerException("Event array is required");
    }
    final String[] itemIds = NativeFunctions.offscreenEditorAddStrokes(nativeRef, events, processGestures);
    this.keepAlive();
    return itemIds;
  }

  /**
   * Returns the ids of the items that replace itemIds.
   */
  public final String[] replaceStrokes(@NotNull String[] itemIds, @NotNull PointerEvent[] events)
  {
    checkNotClosed();
    if (itemIds == null)
    {
      throw new NullPointerException("Item ids array is required");
    }
    if (events == null)
    {
      throw new NullPointerException("Event array is required");
    }
    final String[] replacementIds = NativeFunctions.offscreenEditorReplaceStrokes(nativeRef, itemIds, events);
    this.keepAlive();
    return replacementIds;
  }

  /**
   * Passes the ids straight to native code; the Java side does not check them against the part.
   */
  public final void erase(@NotNull String[] itemIds)
  {
    checkNotClosed();
    if (itemIds == null)
    {
      throw new NullPointerException("Item ids array is required");
    }
    NativeFunctions.offscreenEditorErase(nativeRef, itemIds);
    this.keepAlive();
  }

  @NotNull
  public final EnumSet<TransformError> getTransformStatus(@NotNull String[] itemIds, @NotNull Transform transform)
  {
    checkNotClosed();
    if (itemIds == null)
    {
      throw new NullPointerException("Item ids array is required");
    }
    if (transform == null)
    {
      throw new NullPointerException("Transform required");
    }
    // Native code returns the status as a bit mask, which is decoded below.
    final int error = NativeFunctions.offscreenEditorGetTransformStatus(nativeRef, itemIds, transform);
    final EnumSet<TransformError> errors = EnumSet.noneOf(TransformError.class);
    // As in Editor: 0 maps to ALLOWED alone, otherwise bit n stands for the constant with ordinal
    // n + 1, so 0b101 yields the constants with ordinals 1 and 3.
    if (error == 0)
    {
      errors.add(TransformError.ALLOWED);
    }
    else
    {
      for (TransformError possibleError : TransformError.values())
      {
        // Ordinal 0 is skipped here, so ALLOWED appears only when the whole mask is 0.
        if (possibleError.ordinal() != 0 && (error & (1 << (possibleError.ordinal() - 1))) != 0)
        {
          errors.add(possibleError);
        }
      }
    }
    this.keepAlive();
    return errors;
  }

  public final void transform(@NotNull String[] itemIds, @NotNull Transform transform)
  {
    checkNotClosed();
    if (itemIds == null)
    {
      throw new NullPointerException("Item ids array is required");
    }
    if (transform == null)
    {
      throw new NullPointerException("Transform required");
    }
    // The same ids and transform can be checked first with getTransformStatus.
    NativeFunctions.offscreenEditorTransform(nativeRef, itemIds, transform);
    this.keepAlive();
  }

  @NotNull
  public final MimeType[] getSupportedExportMimeTypes(@NotNull String[] itemIds)
  {
    checkNotClosed();
    if (itemIds == null)
    {
      throw new NullPointerException("Item ids array is required");
    }
    final int[] values = NativeFunctions.offscreenEditorGetSupportedExportMimeTypes(nativeRef, itemIds);
    final MimeType[] mimeTypes = new MimeType[values.length];
    // The output keeps the native array's length and order, with each int converted through
    // MimeType.forValue.
    for (int i = 0; i < mimeTypes.length; i++)
    {
      mimeTypes[i] = MimeType.forValue(values[i]);
    }
    this.keepAlive();
    return mimeTypes;
  }

  @NotNull
  public final String export_(@NotNull String[] itemIds, @NotNull MimeType mimeType) throws NullPointerException, IllegalArgumentException, IllegalStateException
  {
    // A null override is sent to native code as 0, meaning no override configuration.
    return this.export_(itemIds, mimeType, null);
  }

  public final String export_(@NotNull String[] itemIds, @NotNull MimeType mimeType, @Nullable ParameterSet overrideConfiguration) throws NullPointerException, IllegalArgumentException, IllegalStateException
  {
    checkNotClosed();
    if (itemIds == null)
    {
      throw new NullPointerException("Item ids array is required");
    }
    if (mimeType == null)
    {
      throw new NullPointerException("Mime type required");
    }
    // Binary formats are rejected before any native call, since the result is returned as a
    // String.
    if (!mimeType.isTextual())
    {
      throw new IllegalArgumentException("Needs textual output format");
    }
    final String result = NativeFunctions.offscreenEditorDoExport(nativeRef, itemIds, mimeType.value(), overrideConfiguration == null ? 0 : overrideConfiguration.nativeRef);
    if (overrideConfiguration != null)
    {
      // Keeps the override configuration reachable until the native export has finished reading
      // it.
      overrideConfiguration.keepAlive();
    }
    this.keepAlive();
    return result;
  }

  @NotNull
  public final String[] getAvailableItemsTypes(@NotNull String[] itemIds)
  {
    checkNotClosed();
    if (itemIds == null)
    {
      throw new NullPointerException("Item ids array is required");
    }
    // Returns the type names that native code reports for these items; setItemsType accepts a type
    // name.
    final String[] availableTypes = NativeFunctions.offscreenEditorGetAvailableItemsTypes(nativeRef, itemIds);
    this.keepAlive();
    return availableTypes;
  }

  public final void setItemsType(@NotNull String[] itemIds, @NotNull String type, boolean forceSingleBlock)
  {
    checkNotClosed();
    if (itemIds == null)
    {
      throw new NullPointerException("Item ids array is required");
    }
    if (type == null)
    {
      throw new NullPointerException("Type required");
    }
    // The forceSingleBlock flag is passed to native code unchanged.
    NativeFunctions.offscreenEditorSetItemsType(nativeRef, itemIds, type, forceSingleBlock);
    this.keepAlive();
  }
}
