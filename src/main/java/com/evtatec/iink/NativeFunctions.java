/*
 * Declares the package-private bridge through which the classes of com.evtatec.iink call into
 * native code, and every member is a static native method, so the class keeps no state of its own.
 * Native objects travel as long handles that earlier calls returned, and most methods take such a
 * handle as their first argument. Some calls hand back a raw handle, while others return
 * ready-built Java objects such as ContentPart, ContentBlock or Rectangle. The static initializer
 * ensures the native libraries load before any of these methods can be reached.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.IStrokerFactory;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Transform;
import com.evtatec.iink.text.IFontMetricsProvider;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

/**
 * Only classes in the same package can reach these methods, and none has a Java body, so any
 * argument checking happens on the native side.
 */
class NativeFunctions {
  static {
    // Calling this empty method forces NativeLibrary's class initializer to run, and that
    // initializer loads the shared libraries. JNI binds a native method to its library symbol only
    // on first invocation, so the libraries have to be present before any method below is called.
    // Class initialization always precedes the first static call, so this block runs in time.
    NativeLibrary.init();
  }

  // iink.Engine
  static native long createEngine(byte[] applicationKey);
  /**
   * The long that createEngine returns is the engine argument of many later calls here, such as
   * createParameterSet, createRenderer, createEditor, createToolController and createRecognizer.
   */
  static native void destroyEngine(long engine);
  static native long getUserObjCount(long engine);

  // iink.Configuration
  static native long createParameterSet(long engine);
  static native void destroyParameterSet(long parameterSet);
  /**
   * Turns a parameter-set handle into a configuration handle. The typed getters and setters below
   * take that configuration long, not the parameter set itself.
   */
  static native long getConfiguration(long parameterSet);
  static native void destroyConfiguration(long configuration);
  static native void configurationReset(long configuration);
  static native void setConfigurationListener(long configuration, Configuration listener);
  static native String getVersion(long engine);
  /**
   * Returns another long, which can be passed back as the configuration argument of the accessors
   * below to read or write inside the named section.
   */
  static native long getSection(long configuration, String path);
  static native String getString(long configuration, String key);
  /**
   * The numbered variants getString2, getBoolean2, getNumber2, getStringArray2 and getNumberArray2
   * each add a def argument of the result's own type. The one-key forms take no such fallback.
   */
  static native String getString2(long configuration, String key, String def);
  static native void setString(long configuration, String key, String str);
  static native boolean getBoolean(long configuration, String key);
  static native boolean getBoolean2(long configuration, String key, boolean def);
  static native void setBoolean(long configuration, String key, boolean boo);
  /**
   * Every numeric setting crosses the boundary as a double, because there is no int or float
   * accessor in this group.
   */
  static native double getNumber(long configuration, String key);
  static native double getNumber2(long configuration, String key, double def);
  static native void setNumber(long configuration, String key, double num);
  /**
   * Lists travel as whole Java arrays, String[] or double[], and a set call replaces the value
   * under the key with the array it is given.
   */
  static native String[] getStringArray(long configuration, String key);
  static native String[] getStringArray2(long configuration, String key, String[] def);
  static native void setStringArray(long configuration, String key, String[] strArray);
  static native double[] getNumberArray(long configuration, String key);
  static native double[] getNumberArray2(long configuration, String key, double[] def);
  static native void setNumberArray(long configuration, String key, double[] numArray);
  /**
   * Takes settings as one JSON text in a single call instead of key by key through the setters
   * above.
   */
  static native void injectJson(long configuration, String json);

  // iink.ContentPackage
  static native ContentPackage openPackage(long engine, String path, int openMode) throws IOException;
  /**
   * IOException is checked, so callers of deletePackage, save, saveToTemp, saveAs and
   * extractObject must catch or declare it. IllegalArgumentException, IndexOutOfBoundsException
   * and the other unchecked types named in throws clauses in this class are not enforced by the
   * compiler and only document what the native side may raise.
   */
  static native void deletePackage(long engine, String path) throws IOException, IllegalArgumentException;
  static native void destroyPackage(long contentPackage);
  static native void save(long contentPackage) throws IOException;
  static native void saveToTemp(long contentPackage) throws IOException;
  static native void saveAs(long contentPackage, String path) throws IOException;
  /**
   * getPartCount gives the number of positions that getPartByIndex can be called with. indexOfPart
   * maps a part handle back to such a position.
   */
  static native int getPartCount(long contentPackage);
  static native ContentPart getPartByIndex(long contentPackage, int index);
  static native ContentPart getPartById(long contentPackage, String id);
  static native int indexOfPart(long contentPackage, long contentPart);
  /**
   * createPart returns a raw long, while getPartByIndex and getPartById return Java ContentPart
   * objects. createPart2 takes the same arguments plus a float scaleX and scaleY.
   */
  static native long createPart(long contentPackage, String partType);
  static native long createPart2(long contentPackage, String partType, float scaleX, float scaleY);
  static native void removePart(long contentPackage, long contentPart) throws IllegalArgumentException;
  /**
   * Both positions are ints, and an out-of-range index is declared to surface as the unchecked
   * IndexOutOfBoundsException.
   */
  static native void movePart(long contentPackage, int sourceIndex, int destIndex) throws IndexOutOfBoundsException;
  static native long clonePart(long contentPackage, long contentPart);
  static native void extractObject(long contentPackage, String objectId, String mimeType) throws IOException;
  static native long getPackageMetadata(long contentPackage);
  /**
   * Takes two handles: the package, and a metadata long of the kind getPackageMetadata returns.
   * setPartMetadata follows the same pattern for parts.
   */
  static native void setPackageMetadata(long contentPackageHandle, long metadataHandle);
  static native String getPackagePath(long contentPackage);
  static native String contentPackageToString(long contentPackage);

  // iink.ContentPart
  static native void destroyPart(long contentPart);
  /**
   * Goes from a part handle back to a Java ContentPackage object, the same return type openPackage
   * uses.
   */
  static native ContentPackage getPartPackage(long contentPart);
  static native String getPartId(long contentPart);
  static native String getPartType(long contentPart);
  /**
   * Geometry comes back as Rectangle and Point objects from the graphics package, so the native
   * side constructs those Java objects.
   */
  static native Rectangle getPartViewBox(long contentPart);
  static native Point getPartFixedSize(long contentPart);
  static native String getPartLanguage(long contentPart);
  static native long getPartMetadata(long contentPart);
  static native void setPartMetadata(long contentPartHandle, long metadataHandle);
  static native String contentPartToString(long contentPart);

  // iink.Renderer
  static native long createRenderer(long engine, float dpiX, float dpiY, IRenderTarget renderTarget, Renderer rendererListener);
  /**
   * createRenderer passes two Java objects, an IRenderTarget and a Renderer, into native code
   * together with the engine handle and the two dpi values.
   */
  static native void destroyRenderer(long renderer);
  static native float rendererGetDpiX(long renderer);
  static native float rendererGetDpiY(long renderer);
  static native float rendererGetPixelSize(long renderer);
  static native float rendererGetViewScale(long renderer);
  /**
   * rendererSetViewScale and rendererZoom each take a single float scale, while rendererZoomAt
   * adds an origin given as two floats.
   */
  static native void rendererSetViewScale(long renderer, float scale);
  static native void rendererZoom(long renderer, float scale);
  static native void rendererZoomAt(long renderer, float scale, float originX, float originY);
  static native Point rendererGetViewOffset(long renderer);
  /**
   * The offset is read back as one Point but written as two separate float coordinates.
   */
  static native void rendererSetViewOffset(long renderer, float x, float y);

  /**
   * Returns a Transform, the same type that editorTransform, offscreenEditorTransform and
   * handwritingResultToPointerEvents take.
   */
  static native Transform rendererGetViewTransform(long renderer);

  // iink.IStroker
  static native void registerStroker(long engine, String mimeType, IStrokerFactory factory);
  /**
   * Strokers are registered per engine under a MIME type string, and unregistering needs only the
   * engine and that same string, not the factory.
   */
  static native void unregisterStroker(long engine, String mimeType);

  // iink.Renderer
  static native long drawModelAsync(long renderer, int x, int y, int width, int height, ICanvas canvas);
  /**
   * The long that drawModelAsync returns is the tileDrawHandle passed here, so asynchronous
   * drawing is a start call that yields a handle followed by a commit call that takes it back.
   * drawModel covers the same region in a single call.
   */
  static native void commitModelDraw(long renderer, long tileDrawHandle);

  /**
   * Regions are given as int x, y, width and height, unlike the float coordinates the pointer
   * methods use.
   */
  static native void drawModel(long renderer, int x, int y, int width, int height, ICanvas canvas);
  static native void drawCaptureStrokes(long renderer, int x, int y, int width, int height, ICanvas canvas);

  // iink.IToolController
  static native long createToolController(long engine);
  static native void destroyToolController(long toolController);
  /**
   * Pointer types and tools are both passed as int codes. Styles and style classes are keyed by
   * tool, not by pointer type.
   */
  static native int getToolForType(long toolController, int pointerType);
  static native void setToolForType(long toolController, int pointerType, int tool);
  static native String getToolStyle(long toolController, int tool);
  static native void setToolStyle(long toolController, int tool, String style);
  static native String getToolStyleClasses(long toolController, int tool);
  static native void setToolStyleClasses(long toolController, int tool, String styleClass);
  static native String toolControllerToString(long toolController);

  // iink.PlaceholderController
  static native void destroyPlaceholderController(long placeholderController);
  /**
   * Adding returns a Java ContentBlock, but the update, user-data and visibility calls below take
   * the block as a long handle.
   */
  static native ContentBlock placeholderControllerAdd(long placeholderController, Rectangle box, String primaryText, int type, String userData, boolean scaleContentRecognition, PlaceholderController.PlaceholderInteractivityOptions enabledInteractivityOptions);
  static native void placeholderControllerUpdate(long placeholderController, long placeholderBlock, Rectangle box, String primaryText, int type, String userData);
  static native void placeholderControllerSetUserData(long placeholderController, long placeholderBlock, String userData);
  static native String placeholderControllerGetUserData(long placeholderController, long placeholderBlock);
  static native void placeholderControllerSetVisible(long placeholderController, long placeholderBlock, boolean visible);
  static native boolean placeholderControllerIsVisible(long placeholderController, long placeholderBlock);
  static native boolean placeholderControllerIsPlaceholder(long placeholderController, long placeholderBlock);

  // iink.MathExternalExpression
  static native void destroyMathExternalExpression(long expressionHandle);

  static native String mathExternalExpressionGetString(long expressionHandle);
  /**
   * Diagnostics come back as int codes, chosen by a symbol, with boxHandle passed as an extra
   * long.
   */
  static native int mathExternalExpressionGetDiagnostic(long expressionHandle, String symbol, long boxHandle);
  static native MathVariableInfo[] mathExternalExpressionGetVariables(long expressionHandle);
  static native MathEvaluationVariables[] mathExternalExpressionGetEvaluables(long expressionHandle);
  /**
   * Evaluation takes a range from min to max and a point count, and returns a double[][] table.
   * resultHandle is another long passed in alongside.
   */
  static native double[][] mathExternalExpressionEvaluate(long expressionHandle, MathEvaluationVariables variables, double min, double max, int numPoints, long resultHandle);

  static native MathVariableDefinition mathExternalExpressionAsVariableDefinition(long expressionHandle);
  static native double mathExternalExpressionGetVariableValue(long expressionHandle, String symbol);
  static native void   mathExternalExpressionSetVariableValue(long expressionHandle, String symbol, double value);
  /**
   * Removing a variable value reports its outcome as a boolean return value rather than through an
   * exception.
   */
  static native boolean mathExternalExpressionRemoveVariableValue(long expressionHandle, String symbol);

  // iink.MathSolverController
  static native void destroyMathSolverController(long solverControllerHandle);
  static native String[] mathSolverControllerGetAvailableActions(long expressionHandle, String symbol, long boxHandle);
  static native String mathSolverControllerGetActionOutput(long solverControllerHandle, String symbol, String action, int type, long boxHandle);
  static native void mathSolverControllerApplyAction(long solverControllerHandle, String symbol, String action, long boxHandle);

  static native int mathSolverControllerGetDiagnostic(long solverControllerHandle, String symbol, String symbol2, long boxHandle);
  static native MathVariableInfo[] mathSolverControllerGetVariables(long solverControllerHandle, String symbol);
  static native MathEvaluationVariables[] mathSolverControllerGetEvaluables(long solverControllerHandle, String symbol);
  /**
   * Mirrors mathExternalExpressionEvaluate, with an added String symbol choosing what the
   * controller evaluates.
   */
  static native double[][] mathSolverControllerEvaluate(long solverControllerHandle, String symbol, MathEvaluationVariables mathEvaluationVariables, double min, double max, int numPoints, long resultHandle);

  static native MathVariableDefinition mathSolverControllerAsVariableDefinition(long solverControllerHandle, String symbol);
  static native MathVariableDefinitions[] mathSolverControllerGetVariableDefinitions(long solverControllerHandle);
  /**
   * On the solver controller, variable values are addressed by expressionId plus symbol, which is
   * one key more than on an external expression.
   */
  static native double mathSolverControllerGetVariableValue(long solverControllerHandle, String expressionId, String symbol);
  static native void   mathSolverControllerSetVariableValue(long solverControllerHandle, String expressionId, String symbol, double value);
  static native boolean mathSolverControllerRemoveVariableValue(long solverControllerHandle, String expressionId, String symbol);
  /**
   * Produces a MathExternalExpression from expression text, with an int code for the export result
   * type.
   */
  static native MathExternalExpression mathSolverControllerParseExternalExpression(long solverControllerHandle, String expression, int mathExportResultType);

  // iink.Editor
  static native long createEditor(long engine, long renderer, long toolController, Editor listener);
  /**
   * An editor is built from three earlier handles: the engine, a renderer from createRenderer, and
   * a tool controller from createToolController. Those three must exist before createEditor is
   * called.
   */
  static native void destroyEditor(long editor);
  static native void setFontMetricsProvider(long editor, IFontMetricsProvider provider);
  static native void setPart(long editor, long part, boolean clearUndoStack);
  static native void editorClear(long editor);
  static native boolean canUndo(long editor);
  static native void undo(long editor);
  static native boolean canRedo(long editor);
  static native void redo(long editor);

  /**
   * Only the pointer-down calls return a String, and move, up and cancel return nothing. Every
   * event carries x, y, a long timestamp, force, a tool type and a pointerId, and the WithTilt
   * forms insert tiltX and tiltY before toolType.
   */
  static native String editorPointerDown(long editor, float x, float y, long timestamp, float force, int toolType, int pointerId);
  static native String editorPointerDownWithTilt(long editor, float x, float y, long timestamp, float force, float tiltX, float tiltY, int toolType, int pointerId);

  static native void editorPointerMove(long editor, float x, float y, long timestamp, float force, int toolType, int pointerId);
  static native void editorPointerMoveWithTilt(long editor, float x, float y, long timestamp, float force, float tiltX, float tiltY, int toolType, int pointerId);
  /**
   * Prediction variants append an array of predicted PointerEvent values after the regular
   * arguments.
   */
  static native void editorPointerMoveWithPrediction(long editor, float x, float y, long timestamp, float force, int toolType, int pointerId, PointerEvent[] predictedEvents);
  static native void editorPointerMoveWithTiltAndPrediction(long editor, float x, float y, long timestamp, float force, float tiltX, float tiltY, int toolType, int pointerId, PointerEvent[] predictedEvents);

  static native void editorPointerUp(long editor, float x, float y, long timestamp, float force, int toolType, int pointerId);
  static native void editorPointerUpWithTilt(long editor, float x, float y, long timestamp, float force, float tiltX, float tiltY, int toolType, int pointerId);

  /**
   * Cancelling needs only the pointerId, with no position or timestamp.
   */
  static native void editorPointerCancel(long editor, int pointerId);

  /**
   * The batch form takes a whole PointerEvent array plus a boolean flag instead of one event per
   * call.
   */
  static native void editorPointerEvents(long editor, PointerEvent[] events, boolean isPointerEvent);

  static native void setViewSize(long editor, int width, int height);
  static native int getViewWidth(long editor);
  static native int getViewHeight(long editor);
  /**
   * Returns nothing and takes a Point, so any clamped result can reach the caller only through
   * that Point object.
   */
  static native void clampViewOffset(long editor, Point offset);
  static native void setTheme(long editor, String theme);
  static native String getTheme(long editor);
  static native ContentBlock getRootBlock(long editor);
  static native ContentBlock getBlockById(long editor, String id);
  static native String[] getSupportedPartTypes(long editor);
  static native boolean isEmpty(long editor, long part);
  static native String[] getSupportedAddBlockTypes(long editor);
  /**
   * MIME types come back as int arrays, using the same int codes passed as mimeType to doExport1,
   * doImport and recognizerGetResult.
   */
  static native int[] getSupportedAddBlockDataMimeTypes(long editor, String blockType);
  /**
   * The block type is a String, while parentBlockType is an int code.
   */
  static native ContentBlock addBlock(long editor, float x, float y, String type, int parentBlockType, String data);
  static native ContentBlock addImage(long editor, float x, float y, String imageUri, int parentBlockType);
  static native void erase(long editor, long selection);
  static native ContentBlock hitBlock(long editor, float x, float y);
  static native ContentBlock hitSubBlock(long editor, float x, float y);
  /**
   * Lists the int conversion states for a selection, and convert takes one of those same int
   * codes.
   */
  static native int[] getSupportedTargetConversionStates(long editor, long selection);
  static native void convert(long editor, long selection, int conversionState);
  static native int[] getSupportedExportMimeTypes(long editor, long selection);
  /**
   * The three export calls differ by destination. doExport1 returns the output as a String,
   * doExport2 writes to a file path, and doExport3 writes to a WritableByteChannel. The latter two
   * also take an IImagePainter, and all three pass imageFormat as a long.
   */
  static native String doExport1(long editor, long selection, int mimeType, long imageFormat);
  static native void doExport2(long editor, long selection, String path, int mimeType, IImagePainter imagePainter, long imageFormat);
  static native void doExport3(long editor, long selection, WritableByteChannel channel, int mimeType, IImagePainter imagePainter, long imageFormat);
  static native int[] getSupportedImportMimeTypes(long editor, long selection);
  static native void doImport(long editor, int mimeType, String data, long selection, long importReport);
  static native void copy(long editor, long selection);
 static native void paste(long editor, float x, float y);
  /**
   * editorIsIdle answers with a boolean, while editorWaitForIdle returns nothing.
   */
  static native boolean editorIsIdle(long editor);
  static native void editorWaitForIdle(long editor);
  static native boolean isScrollAllowed(long editor);
  /**
   * Undo history is addressed by int position: the current index, the possible undo and redo
   * counts, and getUndoRedoIdAt, which maps a position to a String id.
   */
  static native int getUndoStackIndex(long editor);
  static native int getPossibleUndoCount(long editor);
  static native int getPossibleRedoCount(long editor);
  static native String getUndoRedoIdAt(long editor, int index);
  static native void editorClearUndoRedoStack(long editor);

  /**
   * Returns a long of the kind that the configuration accessors above take as their first
   * argument.
   */
  static native long editorGetConfiguration(long editor);

  static native void drawStroke(long editor, PointerEvent[] events, ICanvas canvas);

  static native boolean editorHasSelection(long editor);
  static native ContentSelection editorGetSelection(long editor);
  /**
   * Selections go into native code as long handles but come back from editorGetSelection and
   * editorHitSelection as Java ContentSelection objects.
   */
  static native void editorSetSelection(long editor, long contentSelection, int selectionType);
  static native ContentSelection editorHitSelection(long editor, float x, float y);
  static native String[] editorGetIntersectingBlocks(long editor, long contentSelection);
  static native String[] editorGetIncludedBlocks(long editor, long contentSelection);
  /**
   * Returns an int status for the same selection and Transform arguments that editorTransform
   * takes.
   */
  static native int editorGetTransformStatus(long editor, long contentSelection, Transform transform);
  static native void editorTransform(long editor, long contentSelection, Transform transform);
  static native void editorApplyStyle(long editor, long contentSelection, String style);
  static native int[] editorGetSupportedTextFormats(long editor, long contentSelection);
  static native void editorSetTextFormat(long editor, long contentSelection, int textFormat);
  static native int editorGetSelectionMode(long editor);
  static native void editorSetSelectionMode(long editor, int selectionMode);
  static native int[] editorGetAvailableSelectionModes(long editor, long contentSelection);
  static native void editorSetSelectionType(long editor, long contentSelection, String mimeType, boolean force);
  static native String[] editorGetAvailableSelectionTypes(long editor, long contentSelection);
  /**
   * Indentation is read as an IndentationLevels object but written as a single int level.
   */
  static native IndentationLevels editorGetIndentationLevels(long editor, long contentSelection);
  static native void editorIndent(long editor, long contentSelection, int indentLevel);

  static native Rectangle editorGetBox(long editor, long contentSelection);
  static native int editorGetConversionState(long editor, long contentSelection);

  /**
   * Both controllers are handed back as Java objects, not handles, unlike createToolController.
   */
  static native PlaceholderController editorGetPlaceholderController(long editor);
  static native MathSolverController editorGetMathSolverController(long editor);

  static native String editorContentSelectionToString(long editor, long contentSelection);
  static native String editorToString(long editor);

  /**
   * The background image is set with int x and y coordinates but read back only as its String.
   */
  static native void editorSetBackgroundImage(long editor, String backgroundImage, int x, int y);
  static native String editorGetBackgroundImage(long editor);

  // iink.OffscreenEditor
  static native long createOffscreenEditor(long engine, float width, float height, OffscreenEditor offscreenEditor);
  /**
   * createOffscreenEditor takes a float width and height and a Java OffscreenEditor object. This
   * group addresses content by arrays of String item ids rather than by selection handles.
   */
  static native void destroyOffscreenEditor(long handle);

  static native long offscreenEditorGetConfiguration(long editor);
  /**
   * Returns a long of the kind that the historyManager methods below take.
   */
  static native long offscreenEditorGetHistoryManager(long editor);
  static native MathSolverController offscreenEditorGetMathSolverController(long editor);
  static native float offscreenEditorGetScaleX(long editor);
  static native float offscreenEditorGetScaleY(long editor);
  static native void offscreenEditorSetPart(long editor, long part, boolean clearUndoStack);
  static native void offscreenEditorClear(long editor);
  static native boolean offscreenEditorIsIdle(long editor);
  static native void offscreenEditorWaitForIdle(long editor);
  static native String offscreenEditorGetRootBlockId(long offscreenEditor);
  /**
   * Adding and replacing strokes both return String arrays of ids. Replacing takes the ids to
   * erase first, then the new events.
   */
  static native String[] offscreenEditorAddStrokes(long editor, PointerEvent[] events, boolean addAsNewSymbol);
  static native String[] offscreenEditorReplaceStrokes(long editor, String[] erasedItemIds, PointerEvent[] events);
  static native void offscreenEditorErase(long editor, String[] itemIds);
  static native int offscreenEditorGetTransformStatus(long editor, String[] itemIds, Transform transform);
  static native void offscreenEditorTransform(long editor, String[] itemIds, Transform transform);
  static native int[] offscreenEditorGetSupportedExportMimeTypes(long editor, String[] selectionItemIds);
  /**
   * Exports the given item ids under an int MIME type code, with a further long passed as
   * jcProperties.
   */
  static native String offscreenEditorDoExport(long editor, String[] itemIds, int mimeType, long jcProperties);
  static native String[] offscreenEditorGetAvailableItemsTypes(long editor, String[] itemIds);
  static native void offscreenEditorSetItemsType(long editor, String[] itemIds, String mimeType, boolean force);

  // iink.ItemIdHelper
  static native long createItemIdHelper(long engine, long part);
  /**
   * createItemIdHelper takes both an engine and a part handle, so a helper is bound to the part
   * given when it was created.
   */
  static native void destroyItemIdHelper(long handle);
  static native boolean itemIdHelperIsEmpty(long itemIdHelper, String itemId);
  static native String itemIdHelperGetBlockType(long itemIdHelper, String blockId);
  static native Rectangle itemIdHelperGetBlockBox(long itemIdHelper, String blockId);
  static native Point[] itemIdHelperGetBlockOrientedBox(long itemIdHelper, String blockId);
  static native Rectangle itemIdHelperGetItemsBox(long itemIdHelper, String[] itemIds);
  static native String[] itemIdHelperGetBlockChildrenIds(long itemIdHelper, String blockId);
  static native String itemIdHelperGetBlockParentId(long itemIdHelper, String blockId);
  static native String itemIdHelperGetItemParentId(long itemIdHelper, String blockOrSymbolOrTextCharId);
  static native String[] itemIdHelperGetItemsByBlockId(long itemIdHelper, String blockId);
  /**
   * Merges two id arrays into one, with the method selected by an int mergeAlgorithm code.
   */
  static native String[] itemIdHelperCombine(long itemIdHelper, String[] lhs, String[] rhs, int mergeAlgorithm);
  static native boolean itemIdHelperIsPartialItem(long itemIdHelper, String itemId);
  /**
   * Pairs with itemIdHelperIsPartialItem: one tests an id, the other returns the full id as a
   * String.
   */
  static native String itemIdHelperGetFullItemId(long itemIdHelper, String itemId);
  static native PointerEvent[] itemIdHelperGetPointsForItemId(long itemIdHelper, String itemId);
  static native String[] itemIdHelperToCanonicalItemIds(long itemIdHelper, String[] itemIds);

  // HistoryManager
  static native void destroyHistoryManager(long handle);
  /**
   * Undo and redo take nothing beyond the handle, and the int and String queries that follow
   * mirror the editor's own undo-stack queries.
   */
  static native void historyManagerUndo(long historyManager);
  static native void historyManagerRedo(long historyManager);
  static native int historyManagerGetUndoRedoStackIndex(long historyManager);
  static native int historyManagerGetPossibleUndoCount(long historyManager);
  static native int historyManagerGetPossibleRedoCount (long historyManager);
  static native String historyManagerGetUndoRedoIdAt(long historyManager, int index);
  /**
   * Changesets come back as ChangesetOperation arrays, collected up to an id for undo and from an
   * id for redo.
   */
  static native ChangesetOperation[] historyManagerGetUndoChangesetTo(long historyManager, String idiInsteadOfTheRootId);
  static native ChangesetOperation[] historyManagerGetRedoChangesetFrom(long historyManager, String idiInsteadOfTheRootId);

  // iink.DragAndDropSession
  static native long createDragAndDropSession(long editor);
  static native void destroyDragAndDropSession(long dragAndDropSession);
  /**
   * A session long can be created from an editor or fetched from one, and both calls take only the
   * editor handle.
   */
  static native long getDragAndDropSession(long editor);
  /**
   * Each drag step takes float x and y, while cancel takes only the session handle.
   */
  static native boolean dragAndDropCanDrop(long dragAndDropSession, float x, float y);
  static native void dragAndDropStart(long dragAndDropSession, float x, float y);
  static native void dragAndDropUpdate(long dragAndDropSession, float x, float y);
  static native void dragAndDropDrop(long dragAndDropSession, float x, float y);
  static native void dragAndDropCancel(long dragAndDropSession);
  /**
   * The drag item size is written and read as a Rectangle.
   */
  static native void dragAndDropSetDragItemSize(long dragAndDropSession, Rectangle boxSize);
  static native Rectangle dragAndDropGetDragItemSize(long dragAndDropSession);

  // iink.RecognitionAssetsBuilder
  static native long createRecognitionAssetsBuilder(long engine);
  static native void destroyRecognitionAssetsBuilder(long handle);
  static native String[] getSupportedRecognitionAssetsTypes(long recognitionAssetsBuilder);
  static native String getSupportedSymbols(long recognitionAssetsBuilder, String type);
  /**
   * resourcePaths is a single String, and errors are read through getCompilationErrors as a
   * String. store then writes to a bundle path and may throw the checked IOException.
   */
  static native void compile(long recognitionAssetsBuilder, String resourcePaths, String bundlePath) throws IllegalArgumentException, RuntimeException;
  static native String getCompilationErrors(long recognitionAssetsBuilder);
  static native void store(long recognitionAssetsBuilder, String bundlePath) throws IOException;

  // iink.ContentSelection
  static native void destroyContentSelection(long instance);
  /**
   * Declares the unchecked IllegalStateException, while contentSelectionIsValid offers a boolean
   * test on the same handle.
   */
  static native ContentPart contentSelectionGetPart(long instance) throws IllegalStateException;
  static native boolean contentSelectionIsValid(long instance);
  static native String contentSelectionToString(long instance);

  // iink.ContentBlock
  static native void destroyContentBlock(long instance);
  static native String contentBlockGetType(long instance);
  static native String contentBlockGetId(long instance);
  static native String contentBlockGetRenderingId(long instance);
  static native String contentBlockGetAttributes(long instance);
  static native int contentBlockGetChildCount(long instance);
  /**
   * Children are walked by int index up to contentBlockGetChildCount, and contentBlockGetParent
   * goes back up one level.
   */
  static native ContentBlock contentBlockGetChildAt(long instance, int index);
  static native ContentBlock contentBlockGetParent(long instance);
  static native Rectangle contentBlockGetBox(long instance);
  static native Point[] contentBlockGetOrientedBox(long instance);
  static native int contentBlockGetConversionState(long instance);
  static native String contentBlockToString(long instance);

  // iink.Recognizer
  static native String[] getSupportedRecognizerTypes(long engine);
  /**
   * The String type is one of those that getSupportedRecognizerTypes lists for the engine, and the
   * call also takes a float width and height and a Java Recognizer object.
   */
  static native long createRecognizer(long engine, float width, float height, String type, Recognizer recognizer);
  static native void destroyRecognizer(long recognizer);
  static native long recognizerGetConfiguration(long recognizer);
  /**
   * Takes only the handle and returns nothing, separate from the configuration long obtained
   * through recognizerGetConfiguration.
   */
  static native void recognizerApplyConfiguration(long recognizer);
  static native void recognizerClear(long recognizer);
  static native float recognizerGetScaleX(long recognizer);
  static native float recognizerGetScaleY(long recognizer);

  /**
   * The recognizer's pointer calls carry no tool type or pointer id, unlike the editor's, and only
   * pointer-down returns a String.
   */
  static native String recognizerPointerDown(long recognizer, float x, float y, long timestamp, float force);
  static native void recognizerPointerMove(long recognizer, float x, float y, long timestamp, float force);
  static native void recognizerPointerUp(long recognizer, float x, float y, long timestamp, float force);
  static native void recognizerPointerCancel(long recognizer);
  static native void recognizerPointerEvents(long recognizer, PointerEvent[] events);
  static native boolean recognizerIsIdle(long recognizer);
  static native void recognizerWaitForIdle(long recognizer);
  static native int[] recognizerGetSupportedResultMimeTypes(long recognizer);
  /**
   * The result is requested by an int MIME type code of the kind that
   * recognizerGetSupportedResultMimeTypes lists.
   */
  static native String recognizerGetResult(long recognizer, int mimeType);

  static native String recognizerToString(long recognizer);

  // iink.HandwritingGenerator
  static native long createHandwritingGenerator(long engine, HandwritingGenerator handwritingGenerator);
  static native void destroyHandwritingGenerator(long handwritingGenerator);
  static native String[] handwritingGeneratorGetSupportedContentTypes(long handwritingGenerator);
  /**
   * Start, Add, End and Cancel each take the generator handle. Start also takes a content type, a
   * part handle and a configuration handle.
   */
  static native void handwritingGeneratorStart(long handwritingGenerator, String contentType, long part, long configuration);
  static native int[] handwritingGeneratorGetSupportedMimeTypes(long handwritingGenerator, String codePointsSet);
  static native void handwritingGeneratorAdd(long handwritingGenerator, String text, int mimeType);
  static native void handwritingGeneratorEnd(long handwritingGenerator);
  static native void handwritingGeneratorCancel(long handwritingGenerator);
  static native boolean handwritingGeneratorIsIdle(long handwritingGenerator);
  static native void handwritingGeneratorWaitForIdle(long handwritingGenerator);
  static native HandwritingResult handwritingGeneratorGetResult(long handwritingGenerator);
  static native void handwritingGeneratorLoadResource(long handwritingGenerator);
  /**
   * Normalizes input text for a content type and int MIME type code, with options passed as a
   * long.
   */
  static native String handwritingGeneratorNormalize(long handwritingGenerator, String inputText, String contentType, int mimeType, long options);
  static native void destroyHandwritingResult(long handwritingResult);
  /**
   * Converts a result handle into a PointerEvent array, placed through the given Transform.
   */
  static native PointerEvent[] handwritingResultToPointerEvents(long handwritingResult, Transform transform);

  // iink.HandwritingProfileBuilder
  static native long createHandwritingProfileBuilder(long engine);
  static native void destroyHandwritingProfileBuilder(long handwritingProfileBuilder);
  static native int handwritingProfileBuilderGetPredefinedProfileCount(long handwritingProfileBuilder);
  /**
   * Profiles come back as long handles from a predefined index, a selection, a file or a load.
   * handwritingProfileBuilderStore takes such a profile back with a package path.
   */
  static native long handwritingProfileBuilderGetPredefinedProfileAt(long handwritingProfileBuilder, int index);
  static native long handwritingProfileBuilderCreateFromSelection(long handwritingProfileBuilder, long sourceSelection);
  static native long handwritingProfileBuilderCreateFromFile(long handwritingProfileBuilder, String packagePath);
  static native long handwritingProfileBuilderLoad(long handwritingProfileBuilder, String packagePath);
  static native void handwritingProfileBuilderStore(long handwritingProfileBuilder, long profile, String packagePath);
  static native void destroyHandwritingProfile(long handwritingProfileBuilder);
  
  // Debug
  static native String listJniObjects();
  /**
   * Neither debug call takes a handle, so both act on state not tied to any engine.
   */
  static native void clearJniObjectsList();
}
