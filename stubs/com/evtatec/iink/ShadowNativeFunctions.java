// Engine stand-in: the Robolectric shadow of NativeFunctions. Each native that the Java code calls
// has its method here, a short hand-off to the stand-in's state classes beside it.
package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.IStrokerFactory;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Transform;
import com.evtatec.iink.text.IFontMetricsProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeFunctions.class, isInAndroidSdk = false)
public class ShadowNativeFunctions
{
  private static StandInParams params(long handle)
  {
    return StandInRegistry.get(handle, StandInParams.class);
  }

  private static StandInEngine engine(long handle)
  {
    return StandInRegistry.get(handle, StandInEngine.class);
  }

  private static StandInPackage contentPackage(long handle)
  {
    return StandInRegistry.get(handle, StandInPackage.class);
  }

  private static StandInPart part(long handle)
  {
    return StandInRegistry.get(handle, StandInPart.class);
  }

  private static StandInRenderer renderer(long handle)
  {
    return StandInRegistry.get(handle, StandInRenderer.class);
  }

  private static StandInTools tools(long handle)
  {
    return StandInRegistry.get(handle, StandInTools.class);
  }

  private static StandInEditor editor(long handle)
  {
    return StandInRegistry.get(handle, StandInEditor.class);
  }

  static ContentSelection wrap(StandInSelection selection)
  {
    return new ContentSelection(StandInRegistry.add("ContentSelection", selection));
  }

  static ContentBlock wrap(StandInPart part, StandInBlock block)
  {
    return block == null ? null : new ContentBlock(StandInRegistry.add("ContentBlock", StandInSelection.of(part, block)));
  }

  /** The one block of a ContentBlock handle. */
  private static StandInBlock block(long handle)
  {
    return StandInRegistry.get(handle, StandInSelection.class).blocks.get(0);
  }

  private static Point[] corners(Rectangle r)
  {
    return new Point[] { new Point(r.x, r.y), new Point(r.x + r.width, r.y), new Point(r.x + r.width, r.y + r.height), new Point(r.x, r.y + r.height) };
  }

  private static Rectangle boxOrEmpty(Rectangle box)
  {
    return box == null ? new Rectangle(0, 0, 0, 0) : box;
  }

  static ContentPackage wrap(StandInPackage contentPackage)
  {
    return new ContentPackage(StandInRegistry.add("ContentPackage", contentPackage));
  }

  static ContentPart wrap(StandInPart part)
  {
    return new ContentPart(StandInRegistry.add("ContentPart", part));
  }

  /** A ParameterSet handle on a copy of the given values. */
  private static long copyOf(StandInParams values)
  {
    return StandInRegistry.add("ParameterSet", new StandInParams(values.json()));
  }

  // Engine

  @Implementation
  protected static long createEngine(byte[] applicationKey)
  {
    // In this stub createEngine never creates an engine: every call throws what
    // StandInLicence.refuse returns, whereas the native call returns an engine handle.
    throw StandInLicence.refuse(applicationKey);
  }

  @Implementation
  protected static void destroyEngine(long engine)
  {
    StandInRegistry.remove(engine);
  }

  @Implementation
  protected static String getVersion(long engine)
  {
    engine(engine);
    return StandInEngine.VERSION;
  }

  @Implementation
  protected static String listJniObjects()
  {
    return StandInRegistry.list();
  }

  @Implementation
  protected static String[] getSupportedPartTypes(long engineOrEditor)
  {
    return StandInEngine.PART_TYPES.clone();
  }

  @Implementation
  protected static String[] getSupportedRecognizerTypes(long engine)
  {
    engine(engine);
    return StandInEngine.RECOGNIZER_TYPES.clone();
  }

  // Configuration and ParameterSet

  @Implementation
  protected static long createParameterSet(long engine)
  {
    engine(engine);
    return StandInRegistry.add("ParameterSet", new StandInParams(new JSONObject()));
  }

  @Implementation
  protected static void destroyParameterSet(long parameterSet)
  {
    params(parameterSet).unlisten(parameterSet);
    StandInRegistry.remove(parameterSet);
  }

  @Implementation
  protected static long getConfiguration(long engine)
  {
    return StandInRegistry.add("Configuration", engine(engine).configuration);
  }

  @Implementation
  protected static void configurationReset(long configuration)
  {
    params(configuration).reset();
  }

  @Implementation
  protected static void setConfigurationListener(long configuration, Configuration listener)
  {
    params(configuration).listen(configuration, listener);
  }

  @Implementation
  protected static long getSection(long configuration, String path)
  {
    return StandInRegistry.add("ParameterSet", params(configuration).section(path));
  }

  @Implementation
  protected static String getString(long configuration, String key)
  {
    return params(configuration).getString(key);
  }

  @Implementation
  protected static String getString2(long configuration, String key, String def)
  {
    return params(configuration).getString(key, def);
  }

  @Implementation
  protected static void setString(long configuration, String key, String str)
  {
    params(configuration).put(key, str);
  }

  @Implementation
  protected static boolean getBoolean(long configuration, String key)
  {
    return params(configuration).getBoolean(key);
  }

  @Implementation
  protected static boolean getBoolean2(long configuration, String key, boolean def)
  {
    return params(configuration).getBoolean(key, def);
  }

  @Implementation
  protected static void setBoolean(long configuration, String key, boolean boo)
  {
    params(configuration).put(key, boo);
  }

  @Implementation
  protected static double getNumber(long configuration, String key)
  {
    return params(configuration).getNumber(key);
  }

  @Implementation
  protected static double getNumber2(long configuration, String key, double def)
  {
    return params(configuration).getNumber(key, def);
  }

  @Implementation
  protected static void setNumber(long configuration, String key, double num)
  {
    params(configuration).put(key, num);
  }

  @Implementation
  protected static String[] getStringArray(long configuration, String key)
  {
    return params(configuration).getStringArray(key);
  }

  @Implementation
  protected static String[] getStringArray2(long configuration, String key, String[] def)
  {
    return params(configuration).getStringArray(key, def);
  }

  @Implementation
  protected static void setStringArray(long configuration, String key, String[] strArray)
  {
    params(configuration).putStringArray(key, strArray);
  }

  @Implementation
  protected static double[] getNumberArray(long configuration, String key)
  {
    return params(configuration).getNumberArray(key);
  }

  @Implementation
  protected static double[] getNumberArray2(long configuration, String key, double[] def)
  {
    return params(configuration).getNumberArray(key, def);
  }

  @Implementation
  protected static void setNumberArray(long configuration, String key, double[] numArray)
  {
    params(configuration).putNumberArray(key, numArray);
  }

  @Implementation
  protected static void injectJson(long configuration, String json)
  {
    params(configuration).inject(json);
  }

  // ContentPackage

  @Implementation
  protected static ContentPackage openPackage(long engine, String path, int openMode) throws IOException
  {
    return wrap(StandInPackage.open(engine(engine), path, PackageOpenOption.values()[openMode]));
  }

  @Implementation
  protected static void deletePackage(long engine, String path) throws IOException
  {
    engine(engine);
    StandInPackage.delete(path);
  }

  @Implementation
  protected static void destroyPackage(long contentPackage)
  {
    StandInRegistry.remove(contentPackage);
  }

  @Implementation
  protected static void save(long contentPackage) throws IOException
  {
    contentPackage(contentPackage).save();
  }

  @Implementation
  protected static void saveToTemp(long contentPackage) throws IOException
  {
    contentPackage(contentPackage).saveToTemp();
  }

  @Implementation
  protected static void saveAs(long contentPackage, String path) throws IOException
  {
    contentPackage(contentPackage).saveAs(path);
  }

  @Implementation
  protected static int getPartCount(long contentPackage)
  {
    return contentPackage(contentPackage).parts.size();
  }

  @Implementation
  protected static ContentPart getPartByIndex(long contentPackage, int index)
  {
    return wrap(contentPackage(contentPackage).part(index));
  }

  @Implementation
  protected static ContentPart getPartById(long contentPackage, String id)
  {
    return wrap(contentPackage(contentPackage).part(id));
  }

  @Implementation
  protected static int indexOfPart(long contentPackage, long contentPart)
  {
    return contentPackage(contentPackage).parts.indexOf(part(contentPart));
  }

  @Implementation
  protected static long createPart(long contentPackage, String partType)
  {
    return StandInRegistry.add("ContentPart", contentPackage(contentPackage).createPart(partType, null));
  }

  @Implementation
  protected static long createPart2(long contentPackage, String partType, float scaleX, float scaleY)
  {
    return StandInRegistry.add("ContentPart", contentPackage(contentPackage).createPart(partType, new Point(scaleX, scaleY)));
  }

  @Implementation
  protected static void removePart(long contentPackage, long contentPart)
  {
    contentPackage(contentPackage).remove(part(contentPart));
  }

  @Implementation
  protected static void movePart(long contentPackage, int sourceIndex, int destIndex)
  {
    contentPackage(contentPackage).move(sourceIndex, destIndex);
  }

  @Implementation
  protected static long clonePart(long contentPackage, long contentPart)
  {
    StandInPart copy = part(contentPart).copy();
    contentPackage(contentPackage).add(copy);
    return StandInRegistry.add("ContentPart", copy);
  }

  @Implementation
  protected static void extractObject(long contentPackage, String objectId, String path) throws IOException
  {
    contentPackage(contentPackage).extractObject(objectId, path);
  }

  @Implementation
  protected static long getPackageMetadata(long contentPackage)
  {
    return copyOf(contentPackage(contentPackage).metadata);
  }

  @Implementation
  protected static void setPackageMetadata(long contentPackageHandle, long metadataHandle)
  {
    contentPackage(contentPackageHandle).metadata = new StandInParams(params(metadataHandle).json());
  }

  @Implementation
  protected static String getPackagePath(long contentPackage)
  {
    return contentPackage(contentPackage).file.getPath();
  }

  @Implementation
  protected static String contentPackageToString(long contentPackage)
  {
    StandInPackage p = contentPackage(contentPackage);
    return p.file.getPath() + " (" + p.parts.size() + " parts)";
  }

  // ContentPart

  @Implementation
  protected static void destroyPart(long contentPart)
  {
    StandInRegistry.remove(contentPart);
  }

  @Implementation
  protected static ContentPackage getPartPackage(long contentPart)
  {
    StandInPackage owner = part(contentPart).contentPackage;
    if (owner == null)
      throw new IllegalStateException("the part was removed from its package");
    return wrap(owner);
  }

  @Implementation
  protected static String getPartId(long contentPart)
  {
    StandInPart p = part(contentPart);
    return p.contentPackage == null ? null : p.id;
  }

  @Implementation
  protected static String getPartType(long contentPart)
  {
    StandInPart p = part(contentPart);
    return p.contentPackage == null ? null : p.type;
  }

  @Implementation
  protected static Rectangle getPartViewBox(long contentPart)
  {
    StandInPart p = part(contentPart);
    return p.contentPackage == null ? null : p.viewBox();
  }

  @Implementation
  protected static Point getPartFixedSize(long contentPart)
  {
    StandInPart p = part(contentPart);
    Point size = p.fixedSize;
    return size == null || p.contentPackage == null ? null : new Point(size.x, size.y);
  }

  @Implementation
  protected static String getPartLanguage(long contentPart)
  {
    return part(contentPart).language;
  }

  @Implementation
  protected static long getPartMetadata(long contentPart)
  {
    return copyOf(part(contentPart).metadata);
  }

  @Implementation
  protected static void setPartMetadata(long contentPartHandle, long metadataHandle)
  {
    part(contentPartHandle).metadata = new StandInParams(params(metadataHandle).json());
  }

  @Implementation
  protected static String contentPartToString(long contentPart)
  {
    StandInPart p = part(contentPart);
    return p.id + " (" + p.type + ")";
  }

  // Renderer

  @Implementation
  protected static long createRenderer(long engine, float dpiX, float dpiY, IRenderTarget renderTarget, Renderer rendererListener)
  {
    return StandInRegistry.add("Renderer", new StandInRenderer(engine(engine), dpiX, dpiY, renderTarget, rendererListener));
  }

  @Implementation
  protected static void destroyRenderer(long renderer)
  {
    StandInRegistry.remove(renderer);
  }

  @Implementation
  protected static float rendererGetDpiX(long renderer)
  {
    return renderer(renderer).dpiX;
  }

  @Implementation
  protected static float rendererGetDpiY(long renderer)
  {
    return renderer(renderer).dpiY;
  }

  @Implementation
  protected static float rendererGetPixelSize(long renderer)
  {
    return 25.4f / renderer(renderer).dpiX;
  }

  @Implementation
  protected static float rendererGetViewScale(long renderer)
  {
    return renderer(renderer).scale;
  }

  @Implementation
  protected static void rendererSetViewScale(long renderer, float scale)
  {
    renderer(renderer).setScale(scale);
  }

  @Implementation
  protected static void rendererZoom(long renderer, float scale)
  {
    renderer(renderer).zoomAt(scale, 0, 0);
  }

  @Implementation
  protected static void rendererZoomAt(long renderer, float scale, float originX, float originY)
  {
    renderer(renderer).zoomAt(scale, originX, originY);
  }

  @Implementation
  protected static Point rendererGetViewOffset(long renderer)
  {
    StandInRenderer r = renderer(renderer);
    return new Point(r.offsetX, r.offsetY);
  }

  @Implementation
  protected static void rendererSetViewOffset(long renderer, float x, float y)
  {
    renderer(renderer).setOffset(x, y);
  }

  @Implementation
  protected static Transform rendererGetViewTransform(long renderer)
  {
    return renderer(renderer).transform();
  }

  @Implementation
  protected static void registerStroker(long renderer, String mimeType, IStrokerFactory factory)
  {
    renderer(renderer).engine.strokers.put(mimeType, factory);
  }

  @Implementation
  protected static void unregisterStroker(long renderer, String mimeType)
  {
    renderer(renderer).engine.strokers.remove(mimeType);
  }

  @Implementation
  protected static long drawModelAsync(long renderer, int x, int y, int width, int height, ICanvas canvas)
  {
    return renderer(renderer).drawModelAsync(x, y, width, height, canvas);
  }

  @Implementation
  protected static void commitModelDraw(long renderer, long tileDrawHandle)
  {
    renderer(renderer).commit(tileDrawHandle);
  }

  @Implementation
  protected static void drawModel(long renderer, int x, int y, int width, int height, ICanvas canvas)
  {
    renderer(renderer).drawModel(x, y, width, height, canvas);
  }

  @Implementation
  protected static void drawCaptureStrokes(long renderer, int x, int y, int width, int height, ICanvas canvas)
  {
    renderer(renderer).drawCaptureStrokes(x, y, width, height, canvas);
  }

  // ToolController

  @Implementation
  protected static long createToolController(long engine)
  {
    engine(engine);
    return StandInRegistry.add("ToolController", new StandInTools());
  }

  @Implementation
  protected static void destroyToolController(long toolController)
  {
    StandInRegistry.remove(toolController);
  }

  @Implementation
  protected static int getToolForType(long toolController, int pointerType)
  {
    return tools(toolController).toolForType[pointerType];
  }

  @Implementation
  protected static void setToolForType(long toolController, int pointerType, int tool)
  {
    tools(toolController).toolForType[pointerType] = tool;
  }

  @Implementation
  protected static String getToolStyle(long toolController, int tool)
  {
    return tools(toolController).styles[tool];
  }

  @Implementation
  protected static void setToolStyle(long toolController, int tool, String style)
  {
    tools(toolController).styles[tool] = style;
  }

  @Implementation
  protected static String getToolStyleClasses(long toolController, int tool)
  {
    return tools(toolController).styleClasses[tool];
  }

  @Implementation
  protected static void setToolStyleClasses(long toolController, int tool, String styleClass)
  {
    tools(toolController).styleClasses[tool] = styleClass;
  }

  @Implementation
  protected static String toolControllerToString(long toolController)
  {
    StandInTools t = tools(toolController);
    StringBuilder text = new StringBuilder();
    for (PointerType type : PointerType.values())
      text.append(type).append('=').append(t.tool(type.ordinal())).append(' ');
    return text.toString().trim();
  }

  // Editor

  @Implementation
  protected static long createEditor(long engine, long renderer, long toolController, Editor listener)
  {
    return StandInRegistry.add("Editor", new StandInEditor(engine(engine), renderer(renderer), tools(toolController), listener));
  }

  @Implementation
  protected static void destroyEditor(long editor)
  {
    StandInEditor e = editor(editor);
    if (e.renderer.editor == e)
      e.renderer.editor = null;
    StandInRegistry.remove(editor);
  }

  @Implementation
  protected static long editorGetConfiguration(long editor)
  {
    return StandInRegistry.add("Configuration", editor(editor).configuration);
  }

  @Implementation
  protected static PlaceholderController editorGetPlaceholderController(long editor)
  {
    return new PlaceholderController(StandInRegistry.add("PlaceholderController", editor(editor)));
  }

  @Implementation
  protected static void destroyPlaceholderController(long placeholderController)
  {
    StandInRegistry.remove(placeholderController);
  }

  @Implementation
  protected static MathSolverController editorGetMathSolverController(long editor)
  {
    return new MathSolverController(StandInRegistry.add("MathSolverController", editor(editor).math));
  }

  @Implementation
  protected static void destroyMathSolverController(long solverControllerHandle)
  {
    StandInRegistry.remove(solverControllerHandle);
  }

  @Implementation
  protected static void setFontMetricsProvider(long editor, IFontMetricsProvider provider)
  {
    editor(editor).fontMetricsProvider = provider;
  }

  @Implementation
  protected static void setPart(long editor, long part, boolean clearUndoStack)
  {
    editor(editor).setPart(StandInRegistry.optional(part, StandInPart.class));
  }

  @Implementation
  protected static void editorClear(long editor)
  {
    editor(editor).clear();
  }

  @Implementation
  protected static boolean canUndo(long editor)
  {
    return editor(editor).undoIndex() > 0;
  }

  @Implementation
  protected static void undo(long editor)
  {
    editor(editor).moveInHistory(-1);
  }

  @Implementation
  protected static boolean canRedo(long editor)
  {
    return editor(editor).redoCount() > 0;
  }

  @Implementation
  protected static void redo(long editor)
  {
    editor(editor).moveInHistory(1);
  }

  @Implementation
  protected static int getUndoStackIndex(long editor)
  {
    return editor(editor).undoIndex();
  }

  @Implementation
  protected static int getPossibleUndoCount(long editor)
  {
    return editor(editor).undoIndex();
  }

  @Implementation
  protected static int getPossibleRedoCount(long editor)
  {
    return editor(editor).redoCount();
  }

  @Implementation
  protected static String getUndoRedoIdAt(long editor, int index)
  {
    return editor(editor).undoId(index);
  }

  @Implementation
  protected static void editorClearUndoRedoStack(long editor)
  {
    editor(editor).clearUndo();
  }

  @Implementation
  protected static String editorPointerDown(long editor, float x, float y, long timestamp, float force, int toolType, int pointerId)
  {
    return editor(editor).pointerDown(x, y, timestamp, force, Float.NaN, Float.NaN, toolType, pointerId);
  }

  @Implementation
  protected static String editorPointerDownWithTilt(long editor, float x, float y, long timestamp, float force, float tiltX, float tiltY, int toolType, int pointerId)
  {
    return editor(editor).pointerDown(x, y, timestamp, force, tiltX, tiltY, toolType, pointerId);
  }

  @Implementation
  protected static void editorPointerMove(long editor, float x, float y, long timestamp, float force, int toolType, int pointerId)
  {
    editor(editor).pointerMove(x, y, timestamp, force, Float.NaN, Float.NaN, pointerId);
  }

  @Implementation
  protected static void editorPointerMoveWithTilt(long editor, float x, float y, long timestamp, float force, float tiltX, float tiltY, int toolType, int pointerId)
  {
    editor(editor).pointerMove(x, y, timestamp, force, tiltX, tiltY, pointerId);
  }

  @Implementation
  protected static void editorPointerMoveWithPrediction(long editor, float x, float y, long timestamp, float force, int toolType, int pointerId, PointerEvent[] predictedEvents)
  {
    editorPointerMoveWithTiltAndPrediction(editor, x, y, timestamp, force, Float.NaN, Float.NaN, toolType, pointerId, predictedEvents);
  }

  @Implementation
  protected static void editorPointerMoveWithTiltAndPrediction(long editor, float x, float y, long timestamp, float force, float tiltX, float tiltY, int toolType, int pointerId, PointerEvent[] predictedEvents)
  {
    editor(editor).pointerMove(x, y, timestamp, force, tiltX, tiltY, pointerId);
    editor(editor).predict(pointerId, predictedEvents);
  }

  @Implementation
  protected static void editorPointerUp(long editor, float x, float y, long timestamp, float force, int toolType, int pointerId)
  {
    editor(editor).pointerUp(x, y, timestamp, force, Float.NaN, Float.NaN, pointerId);
  }

  @Implementation
  protected static void editorPointerUpWithTilt(long editor, float x, float y, long timestamp, float force, float tiltX, float tiltY, int toolType, int pointerId)
  {
    editor(editor).pointerUp(x, y, timestamp, force, tiltX, tiltY, pointerId);
  }

  @Implementation
  protected static void editorPointerCancel(long editor, int pointerId)
  {
    editor(editor).pointerCancel(pointerId);
  }

  @Implementation
  protected static void editorPointerEvents(long editor, PointerEvent[] events, boolean isPointerEvent)
  {
    editor(editor).pointerEvents(events, isPointerEvent);
  }

  @Implementation
  protected static void setViewSize(long editor, int width, int height)
  {
    if (width < 0 || height < 0)
      throw new IllegalArgumentException("invalid view size");
    StandInEditor e = editor(editor);
    e.viewWidth = width;
    e.viewHeight = height;
  }

  @Implementation
  protected static int getViewWidth(long editor)
  {
    return editor(editor).viewWidth;
  }

  @Implementation
  protected static int getViewHeight(long editor)
  {
    return editor(editor).viewHeight;
  }

  @Implementation
  protected static void clampViewOffset(long editor, Point offset)
  {
    editor(editor).clamp(offset);
  }

  @Implementation
  protected static void setTheme(long editor, String theme)
  {
    StandInEditor e = editor(editor);
    e.theme = theme;
    e.renderer.viewChanged();
  }

  @Implementation
  protected static String getTheme(long editor)
  {
    return editor(editor).theme;
  }

  @Implementation
  protected static boolean editorIsIdle(long editor)
  {
    // In this stub the editor always reports idle and waitForIdle returns at once, while the
    // native engine can report busy while its work is still pending; the same holds for the
    // offscreen editor, recognizer and handwriting generator below.
    editor(editor);
    return true;
  }

  @Implementation
  protected static void editorWaitForIdle(long editor)
  {
    editor(editor);
  }

  @Implementation
  protected static boolean isScrollAllowed(long editor)
  {
    StandInEditor e = editor(editor);
    return e.part != null && e.part.fixedSize == null;
  }

  @Implementation
  protected static void drawStroke(long editor, PointerEvent[] events, ICanvas canvas)
  {
    StandInEditor e = editor(editor);
    StandInEditor.Capture capture = new StandInEditor.Capture(PointerTool.PEN, "preview");
    for (PointerEvent event : events)
      capture.add(e.renderer.toModel(event.x, event.y), event);
    if (events.length > 0)
      StandInDrawing.drawStroke(e.renderer, capture.stroke(e.strokeStyle()), canvas);
  }

  @Implementation
  protected static void editorSetBackgroundImage(long editor, String backgroundImage, int x, int y)
  {
    try
    {
      editor(editor).backgroundImage = backgroundImage.isEmpty() ? ""
          : "data:" + MimeType.forValue(x).getTypeName() + ";base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(new File(backgroundImage).toPath()));
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("cannot read the background image " + backgroundImage, e);
    }
  }

  @Implementation
  protected static String editorGetBackgroundImage(long editor)
  {
    return editor(editor).backgroundImage;
  }

  @Implementation
  protected static String editorToString(long editor)
  {
    StandInEditor e = editor(editor);
    return e.part == null ? "no part" : "part " + e.part.id;
  }

  @Implementation
  protected static boolean editorHasSelection(long editor)
  {
    StandInEditor e = editor(editor);
    return e.selection != null && e.selection.isValid();
  }

  @Implementation
  protected static ContentSelection editorGetSelection(long editor)
  {
    StandInEditor e = editor(editor);
    return wrap(e.selection != null ? e.selection : new StandInSelection(e.part()));
  }

  @Implementation
  protected static void destroyContentSelection(long instance)
  {
    StandInRegistry.remove(instance);
  }

  @Implementation
  protected static ContentPart contentSelectionGetPart(long instance)
  {
    return wrap(StandInRegistry.get(instance, StandInSelection.class).part);
  }

  @Implementation
  protected static boolean contentSelectionIsValid(long instance)
  {
    return StandInRegistry.get(instance, StandInSelection.class).isValid();
  }

  @Implementation
  protected static String contentSelectionToString(long instance)
  {
    StandInSelection s = StandInRegistry.get(instance, StandInSelection.class);
    return s.blocks.size() + " blocks, " + s.strokes.size() + " strokes";
  }

  // ContentBlock

  @Implementation
  protected static ContentBlock getRootBlock(long editor)
  {
    StandInEditor e = editor(editor);
    return e.part == null ? null : wrap(e.part, e.part.root);
  }

  @Implementation
  protected static ContentBlock getBlockById(long editor, String id)
  {
    StandInPart part = editor(editor).part();
    return wrap(part, part.root.find(id));
  }

  @Implementation
  protected static void destroyContentBlock(long instance)
  {
    StandInRegistry.remove(instance);
  }

  @Implementation
  protected static String contentBlockGetType(long instance)
  {
    return block(instance).type;
  }

  @Implementation
  protected static String contentBlockGetId(long instance)
  {
    return block(instance).id;
  }

  @Implementation
  protected static String contentBlockGetRenderingId(long instance)
  {
    return block(instance).id;
  }

  @Implementation
  protected static String contentBlockGetAttributes(long instance)
  {
    return block(instance).attributes;
  }

  @Implementation
  protected static int contentBlockGetChildCount(long instance)
  {
    return block(instance).children.size();
  }

  @Implementation
  protected static ContentBlock contentBlockGetChildAt(long instance, int index)
  {
    return wrap(StandInRegistry.get(instance, StandInSelection.class).part, block(instance).children.get(index));
  }

  @Implementation
  protected static ContentBlock contentBlockGetParent(long instance)
  {
    return wrap(StandInRegistry.get(instance, StandInSelection.class).part, block(instance).parent);
  }

  @Implementation
  protected static Rectangle contentBlockGetBox(long instance)
  {
    Rectangle box = block(instance).bounds();
    return box == null ? new Rectangle(0, 0, 0, 0) : box;
  }

  @Implementation
  protected static Point[] contentBlockGetOrientedBox(long instance)
  {
    return corners(contentBlockGetBox(instance));
  }

  @Implementation
  protected static int contentBlockGetConversionState(long instance)
  {
    return block(instance).state;
  }

  @Implementation
  protected static String contentBlockToString(long instance)
  {
    StandInBlock b = block(instance);
    return b.type + " " + b.id;
  }

  // Editor content: blocks, conversion, export, import, copy and paste

  @Implementation
  protected static boolean isEmpty(long editor, long selection)
  {
    StandInEditor e = editor(editor);
    return e.isEmpty(e.selection(selection));
  }

  @Implementation
  protected static String[] getSupportedAddBlockTypes(long editor)
  {
    return editor(editor).addBlockTypes();
  }

  @Implementation
  protected static int[] getSupportedAddBlockDataMimeTypes(long editor, String blockType)
  {
    return editor(editor).addBlockDataMimeTypes(blockType);
  }

  @Implementation
  protected static ContentBlock addBlock(long editor, float x, float y, String type, int mimeType, String data)
  {
    StandInEditor e = editor(editor);
    return wrap(e.part, e.addBlock(x, y, type, mimeType, data));
  }

  @Implementation
  protected static ContentBlock addImage(long editor, float x, float y, String imageUri, int mimeType) throws IOException
  {
    StandInEditor e = editor(editor);
    return wrap(e.part, e.addImage(x, y, imageUri, mimeType));
  }

  @Implementation
  protected static void erase(long editor, long selection)
  {
    StandInEditor e = editor(editor);
    if (selection == 0)
      throw new IllegalArgumentException("no selection to erase");
    e.erase(e.selection(selection));
  }

  @Implementation
  protected static ContentBlock hitBlock(long editor, float x, float y)
  {
    StandInEditor e = editor(editor);
    return wrap(e.part, e.hit(x, y, false));
  }

  @Implementation
  protected static ContentBlock hitSubBlock(long editor, float x, float y)
  {
    StandInEditor e = editor(editor);
    return wrap(e.part, e.hit(x, y, true));
  }

  @Implementation
  protected static int[] getSupportedTargetConversionStates(long editor, long selection)
  {
    StandInEditor e = editor(editor);
    return e.targetStates(e.selection(selection));
  }

  @Implementation
  protected static void convert(long editor, long selection, int conversionState)
  {
    StandInEditor e = editor(editor);
    e.convert(e.selection(selection), conversionState);
  }

  @Implementation
  protected static int editorGetConversionState(long editor, long contentSelection)
  {
    StandInEditor e = editor(editor);
    return e.state(e.selection(contentSelection));
  }

  @Implementation
  protected static Rectangle editorGetBox(long editor, long contentSelection)
  {
    StandInEditor e = editor(editor);
    Rectangle box = e.selection(contentSelection).bounds();
    return box == null ? new Rectangle(0, 0, 0, 0) : box;
  }

  @Implementation
  protected static int[] getSupportedExportMimeTypes(long editor, long selection)
  {
    editor(editor).selection(selection);
    return StandInExport.supported();
  }

  @Implementation
  protected static String doExport1(long editor, long selection, int mimeType, long imageFormat)
  {
    StandInEditor e = editor(editor);
    return StandInExport.text(e, e.selection(selection), StandInExport.mimeType(mimeType, null),
        StandInRegistry.optional(imageFormat, StandInParams.class));
  }

  @Implementation
  protected static void doExport2(long editor, long selection, String path, int mimeType, IImagePainter imagePainter, long imageFormat) throws IOException
  {
    StandInEditor e = editor(editor);
    StandInExport.toFile(e, e.selection(selection), path, StandInExport.mimeType(mimeType, path), imagePainter,
        StandInRegistry.optional(imageFormat, StandInParams.class));
  }

  @Implementation
  protected static void doExport3(long editor, long selection, WritableByteChannel channel, int mimeType, IImagePainter imagePainter, long imageFormat) throws IOException
  {
    StandInEditor e = editor(editor);
    StandInExport.toChannel(e, e.selection(selection), channel, StandInExport.mimeType(mimeType, null), imagePainter,
        StandInRegistry.optional(imageFormat, StandInParams.class));
  }

  @Implementation
  protected static int[] getSupportedImportMimeTypes(long editor, long selection)
  {
    editor(editor).selection(selection);
    return new int[] { MimeType.TEXT.value(), MimeType.JIIX.value() };
  }

  @Implementation
  protected static void doImport(long editor, int mimeType, String data, long selection, long importReport)
  {
    StandInEditor e = editor(editor);
    e.importData(mimeType, data, e.selection(selection));
  }

  @Implementation
  protected static void copy(long editor, long selection)
  {
    StandInEditor e = editor(editor);
    e.copy(e.selection(selection));
  }

  @Implementation
  protected static void paste(long editor, float x, float y)
  {
    editor(editor).paste(x, y);
  }

  @Implementation
  protected static String editorContentSelectionToString(long editor, long contentSelection)
  {
    editor(editor);
    return contentSelectionToString(contentSelection);
  }

  // Selection

  @Implementation
  protected static void editorSetSelection(long editor, long contentSelection, int selectionType)
  {
    editor(editor).setSelection(StandInRegistry.optional(contentSelection, StandInSelection.class), selectionType);
  }

  @Implementation
  protected static ContentSelection editorHitSelection(long editor, float x, float y)
  {
    StandInSelection hit = editor(editor).hitSelection(x, y);
    return hit == null ? null : wrap(hit);
  }

  @Implementation
  protected static String[] editorGetIntersectingBlocks(long editor, long contentSelection)
  {
    StandInEditor e = editor(editor);
    return e.blocks(e.selection(contentSelection), false);
  }

  @Implementation
  protected static String[] editorGetIncludedBlocks(long editor, long contentSelection)
  {
    StandInEditor e = editor(editor);
    return e.blocks(e.selection(contentSelection), true);
  }

  @Implementation
  protected static int editorGetTransformStatus(long editor, long contentSelection, Transform transform)
  {
    StandInEditor e = editor(editor);
    return e.transformStatus(e.selection(contentSelection), transform);
  }

  @Implementation
  protected static void editorTransform(long editor, long contentSelection, Transform transform)
  {
    StandInEditor e = editor(editor);
    e.transform(e.selection(contentSelection), transform);
  }

  @Implementation
  protected static void editorApplyStyle(long editor, long contentSelection, String style)
  {
    StandInEditor e = editor(editor);
    e.applyStyle(e.selection(contentSelection), style);
  }

  @Implementation
  protected static int[] editorGetSupportedTextFormats(long editor, long contentSelection)
  {
    StandInEditor e = editor(editor);
    return e.textFormats(e.selection(contentSelection));
  }

  @Implementation
  protected static void editorSetTextFormat(long editor, long contentSelection, int textFormat)
  {
    StandInEditor e = editor(editor);
    e.setTextFormat(e.selection(contentSelection), textFormat);
  }

  @Implementation
  protected static int editorGetSelectionMode(long editor)
  {
    return editor(editor).selectionMode;
  }

  @Implementation
  protected static void editorSetSelectionMode(long editor, int selectionMode)
  {
    editor(editor).selectionMode = selectionMode;
  }

  @Implementation
  protected static int[] editorGetAvailableSelectionModes(long editor, long contentSelection)
  {
    StandInEditor e = editor(editor);
    return e.selectionModes(contentSelection == 0 ? e.selection : e.selection(contentSelection));
  }

  @Implementation
  protected static void editorSetSelectionType(long editor, long contentSelection, String mimeType, boolean force)
  {
    StandInEditor e = editor(editor);
    e.setSelectionType(e.selection(contentSelection), mimeType);
  }

  @Implementation
  protected static String[] editorGetAvailableSelectionTypes(long editor, long contentSelection)
  {
    StandInEditor e = editor(editor);
    return e.selectionTypes(e.selection(contentSelection));
  }

  @Implementation
  protected static IndentationLevels editorGetIndentationLevels(long editor, long contentSelection)
  {
    StandInEditor e = editor(editor);
    return e.indentationLevels(e.selection(contentSelection));
  }

  @Implementation
  protected static void editorIndent(long editor, long contentSelection, int indentLevel)
  {
    StandInEditor e = editor(editor);
    e.indent(e.selection(contentSelection), indentLevel);
  }

  // PlaceholderController

  @Implementation
  protected static ContentBlock placeholderControllerAdd(long placeholderController, Rectangle box, String inputFile, int mimeType, String userData, boolean selectOnAdd, PlaceholderController.PlaceholderInteractivityOptions options) throws IOException
  {
    StandInEditor e = editor(placeholderController);
    return wrap(e.part, e.addPlaceholder(box, inputFile, mimeType, userData, selectOnAdd, options));
  }

  @Implementation
  protected static void placeholderControllerUpdate(long placeholderController, long placeholderBlock, Rectangle box, String inputFile, int mimeType, String userData) throws IOException
  {
    StandInEditor e = editor(placeholderController);
    StandInBlock block = StandInEditor.placeholder(placeholderBlock);
    Rectangle before = block.bounds();
    e.fillPlaceholder(block, box, inputFile, mimeType, userData);
    e.changed(StandInBlock.union(before, block.bounds()), new String[0], new String[0], new String[] { block.id });
  }

  @Implementation
  protected static void placeholderControllerSetUserData(long placeholderController, long placeholderBlock, String userData)
  {
    editor(placeholderController).setAttribute(StandInEditor.placeholder(placeholderBlock), "userData", userData);
  }

  @Implementation
  protected static String placeholderControllerGetUserData(long placeholderController, long placeholderBlock)
  {
    editor(placeholderController);
    return StandInDrawing.attributes(StandInEditor.placeholder(placeholderBlock)).get("userData");
  }

  @Implementation
  protected static void placeholderControllerSetVisible(long placeholderController, long placeholderBlock, boolean visible)
  {
    StandInEditor e = editor(placeholderController);
    StandInBlock block = StandInEditor.placeholder(placeholderBlock);
    e.setAttribute(block, "visible", visible);
    e.renderer.invalidate(block.bounds(), StandInRenderer.MODEL);
  }

  @Implementation
  protected static boolean placeholderControllerIsVisible(long placeholderController, long placeholderBlock)
  {
    editor(placeholderController);
    return !"false".equals(StandInDrawing.attributes(StandInEditor.placeholder(placeholderBlock)).get("visible"));
  }

  @Implementation
  protected static boolean placeholderControllerIsPlaceholder(long placeholderController, long placeholderBlock)
  {
    editor(placeholderController);
    StandInSelection s = StandInRegistry.get(placeholderBlock, StandInSelection.class);
    return s.strokes.isEmpty() && s.blocks.size() == 1 && s.blocks.get(0).type.equals("Placeholder");
  }

  // MathSolverController

  private static StandInMath math(long handle)
  {
    return StandInRegistry.get(handle, StandInMath.class);
  }

  private static StandInMath.Parsed parsedBlock(long solver, String blockId)
  {
    StandInMath.Parsed parsed = StandInMath.parse(math(solver).block(blockId).label);
    if (parsed == null)
      throw new IllegalArgumentException("the block holds no expression: " + blockId);
    return parsed;
  }

  @Implementation
  protected static String[] mathSolverControllerGetAvailableActions(long solver, String blockId, long configuration)
  {
    return math(solver).actions(blockId);
  }

  @Implementation
  protected static String mathSolverControllerGetActionOutput(long solver, String blockId, String action, int type, long configuration)
  {
    return math(solver).output(blockId, action, type);
  }

  @Implementation
  protected static void mathSolverControllerApplyAction(long solver, String blockId, String action, long configuration)
  {
    math(solver).apply(blockId, action);
  }

  @Implementation
  protected static int mathSolverControllerGetDiagnostic(long solver, String blockId, String task, long configuration)
  {
    StandInMath m = math(solver);
    return m.diagnostic(StandInMath.parse(m.block(blockId).label), task, m.values.get(blockId));
  }

  @Implementation
  protected static MathVariableInfo[] mathSolverControllerGetVariables(long solver, String blockId)
  {
    return math(solver).variables(parsedBlock(solver, blockId), blockId, math(solver).values.get(blockId));
  }

  @Implementation
  protected static MathEvaluationVariables[] mathSolverControllerGetEvaluables(long solver, String blockId)
  {
    StandInMath m = math(solver);
    StandInMath.Parsed parsed = StandInMath.parse(m.block(blockId).label);
    return parsed == null ? new MathEvaluationVariables[0] : StandInMath.evaluables(parsed, m.known(m.values.get(blockId)));
  }

  @Implementation
  protected static double[][] mathSolverControllerEvaluate(long solver, String blockId, MathEvaluationVariables variables, double min, double max, int numPoints, long configuration)
  {
    StandInMath m = math(solver);
    return StandInMath.evaluate(parsedBlock(solver, blockId), m.known(m.values.get(blockId)), variables, min, max, numPoints);
  }

  @Implementation
  protected static MathVariableDefinition mathSolverControllerAsVariableDefinition(long solver, String blockId)
  {
    StandInMath m = math(solver);
    return StandInMath.asDefinition(StandInMath.parse(m.block(blockId).label), m.known(m.values.get(blockId)));
  }

  @Implementation
  protected static MathVariableDefinitions[] mathSolverControllerGetVariableDefinitions(long solver)
  {
    return math(solver).allDefinitions();
  }

  @Implementation
  protected static double mathSolverControllerGetVariableValue(long solver, String blockId, String symbol)
  {
    StandInMath m = math(solver);
    m.block(blockId);
    return m.value(m.values.get(blockId), symbol);
  }

  @Implementation
  protected static void mathSolverControllerSetVariableValue(long solver, String blockId, String symbol, double value)
  {
    StandInMath m = math(solver);
    m.block(blockId);
    m.values.computeIfAbsent(blockId, k -> new java.util.HashMap<>()).put(symbol, value);
  }

  @Implementation
  protected static boolean mathSolverControllerRemoveVariableValue(long solver, String blockId, String symbol)
  {
    StandInMath m = math(solver);
    m.block(blockId);
    return m.values.containsKey(blockId) && m.values.get(blockId).remove(symbol) != null;
  }

  @Implementation
  protected static MathExternalExpression mathSolverControllerParseExternalExpression(long solver, String expression, int mimeType)
  {
    return new MathExternalExpression(StandInRegistry.add("MathExternalExpression", math(solver).parseExternal(expression, mimeType)));
  }

  // MathExternalExpression

  private static StandInMath.External external(long handle)
  {
    return StandInRegistry.get(handle, StandInMath.External.class);
  }

  @Implementation
  protected static void destroyMathExternalExpression(long expressionHandle)
  {
    StandInRegistry.remove(expressionHandle);
  }

  @Implementation
  protected static String mathExternalExpressionGetString(long expressionHandle)
  {
    return external(expressionHandle).parsed.text;
  }

  @Implementation
  protected static int mathExternalExpressionGetDiagnostic(long expressionHandle, String task, long configuration)
  {
    StandInMath.External e = external(expressionHandle);
    return e.solver.diagnostic(e.parsed, task, e.values);
  }

  @Implementation
  protected static MathVariableInfo[] mathExternalExpressionGetVariables(long expressionHandle)
  {
    StandInMath.External e = external(expressionHandle);
    return e.solver.variables(e.parsed, "", e.values);
  }

  @Implementation
  protected static MathEvaluationVariables[] mathExternalExpressionGetEvaluables(long expressionHandle)
  {
    StandInMath.External e = external(expressionHandle);
    return StandInMath.evaluables(e.parsed, e.solver.known(e.values));
  }

  @Implementation
  protected static double[][] mathExternalExpressionEvaluate(long expressionHandle, MathEvaluationVariables variables, double min, double max, int numPoints, long configuration)
  {
    StandInMath.External e = external(expressionHandle);
    return StandInMath.evaluate(e.parsed, e.solver.known(e.values), variables, min, max, numPoints);
  }

  @Implementation
  protected static MathVariableDefinition mathExternalExpressionAsVariableDefinition(long expressionHandle)
  {
    StandInMath.External e = external(expressionHandle);
    return StandInMath.asDefinition(e.parsed, e.solver.known(e.values));
  }

  @Implementation
  protected static double mathExternalExpressionGetVariableValue(long expressionHandle, String symbol)
  {
    StandInMath.External e = external(expressionHandle);
    return e.solver.value(e.values, symbol);
  }

  @Implementation
  protected static void mathExternalExpressionSetVariableValue(long expressionHandle, String symbol, double value)
  {
    external(expressionHandle).values.put(symbol, value);
  }

  @Implementation
  protected static boolean mathExternalExpressionRemoveVariableValue(long expressionHandle, String symbol)
  {
    return external(expressionHandle).values.remove(symbol) != null;
  }

  // OffscreenEditor

  private static StandInOffscreen offscreen(long handle)
  {
    return StandInRegistry.get(handle, StandInOffscreen.class);
  }

  @Implementation
  protected static long createOffscreenEditor(long engine, float width, float height, OffscreenEditor offscreenEditor)
  {
    return StandInRegistry.add("OffscreenEditor", new StandInOffscreen(engine(engine), width, height, offscreenEditor));
  }

  @Implementation
  protected static void destroyOffscreenEditor(long handle)
  {
    StandInRegistry.remove(handle);
  }

  @Implementation
  protected static long offscreenEditorGetConfiguration(long editor)
  {
    return StandInRegistry.add("Configuration", offscreen(editor).configuration);
  }

  @Implementation
  protected static long offscreenEditorGetHistoryManager(long editor)
  {
    return StandInRegistry.add("HistoryManager", offscreen(editor));
  }

  @Implementation
  protected static MathSolverController offscreenEditorGetMathSolverController(long editor)
  {
    return new MathSolverController(StandInRegistry.add("MathSolverController", offscreen(editor).math));
  }

  @Implementation
  protected static float offscreenEditorGetScaleX(long editor)
  {
    return offscreen(editor).scaleX;
  }

  @Implementation
  protected static float offscreenEditorGetScaleY(long editor)
  {
    return offscreen(editor).scaleY;
  }

  @Implementation
  protected static void offscreenEditorSetPart(long editor, long part, boolean clearUndoStack)
  {
    offscreen(editor).setPart(StandInRegistry.optional(part, StandInPart.class));
  }

  @Implementation
  protected static void offscreenEditorClear(long editor)
  {
    offscreen(editor).clear();
  }

  @Implementation
  protected static boolean offscreenEditorIsIdle(long editor)
  {
    offscreen(editor);
    return true;
  }

  @Implementation
  protected static void offscreenEditorWaitForIdle(long editor)
  {
    offscreen(editor);
  }

  @Implementation
  protected static String offscreenEditorGetRootBlockId(long offscreenEditor)
  {
    return offscreen(offscreenEditor).part().root.id;
  }

  @Implementation
  protected static String[] offscreenEditorAddStrokes(long editor, PointerEvent[] events, boolean addAsNewSymbol)
  {
    return offscreen(editor).addStrokes(events, addAsNewSymbol);
  }

  @Implementation
  protected static String[] offscreenEditorReplaceStrokes(long editor, String[] erasedItemIds, PointerEvent[] events)
  {
    return offscreen(editor).replaceStrokes(erasedItemIds, events);
  }

  @Implementation
  protected static void offscreenEditorErase(long editor, String[] itemIds)
  {
    offscreen(editor).erase(itemIds);
  }

  @Implementation
  protected static int offscreenEditorGetTransformStatus(long editor, String[] itemIds, Transform transform)
  {
    StandInOffscreen e = offscreen(editor);
    return e.transformStatus(e.selection(itemIds), transform);
  }

  @Implementation
  protected static void offscreenEditorTransform(long editor, String[] itemIds, Transform transform)
  {
    offscreen(editor).transform(itemIds, transform);
  }

  @Implementation
  protected static int[] offscreenEditorGetSupportedExportMimeTypes(long editor, String[] selectionItemIds)
  {
    offscreen(editor).selection(selectionItemIds);
    return new int[] { MimeType.TEXT.value(), MimeType.SVG.value(), MimeType.JIIX.value() };
  }

  @Implementation
  protected static String offscreenEditorDoExport(long editor, String[] itemIds, int mimeType, long jcProperties)
  {
    StandInOffscreen e = offscreen(editor);
    return StandInExport.text(e, e.selection(itemIds), StandInExport.mimeType(mimeType, null), StandInRegistry.optional(jcProperties, StandInParams.class));
  }

  @Implementation
  protected static String[] offscreenEditorGetAvailableItemsTypes(long editor, String[] itemIds)
  {
    StandInOffscreen e = offscreen(editor);
    return e.selectionTypes(e.selection(itemIds));
  }

  @Implementation
  protected static void offscreenEditorSetItemsType(long editor, String[] itemIds, String mimeType, boolean force)
  {
    StandInOffscreen e = offscreen(editor);
    e.setSelectionType(e.selection(itemIds), mimeType);
  }

  // ItemIdHelper: a view of its offscreen editor's content.

  @Implementation
  protected static long createItemIdHelper(long engine, long offscreenEditor)
  {
    engine(engine);
    return StandInRegistry.add("ItemIdHelper", offscreen(offscreenEditor));
  }

  @Implementation
  protected static void destroyItemIdHelper(long handle)
  {
    StandInRegistry.remove(handle);
  }

  @Implementation
  protected static boolean itemIdHelperIsEmpty(long itemIdHelper, String itemId)
  {
    StandInOffscreen e = offscreen(itemIdHelper);
    return e.isEmpty(e.selection(new String[] { itemId }));
  }

  @Implementation
  protected static String itemIdHelperGetBlockType(long itemIdHelper, String blockId)
  {
    return offscreen(itemIdHelper).block(blockId).type;
  }

  @Implementation
  protected static Rectangle itemIdHelperGetBlockBox(long itemIdHelper, String blockId)
  {
    return boxOrEmpty(offscreen(itemIdHelper).block(blockId).bounds());
  }

  @Implementation
  protected static Point[] itemIdHelperGetBlockOrientedBox(long itemIdHelper, String blockId)
  {
    return corners(itemIdHelperGetBlockBox(itemIdHelper, blockId));
  }

  @Implementation
  protected static Rectangle itemIdHelperGetItemsBox(long itemIdHelper, String[] itemIds)
  {
    return boxOrEmpty(offscreen(itemIdHelper).selection(itemIds).bounds());
  }

  @Implementation
  protected static String[] itemIdHelperGetBlockChildrenIds(long itemIdHelper, String blockId)
  {
    List<String> ids = new ArrayList<>();
    for (StandInBlock child : offscreen(itemIdHelper).block(blockId).children)
      ids.add(child.id);
    return ids.toArray(new String[0]);
  }

  @Implementation
  protected static String itemIdHelperGetBlockParentId(long itemIdHelper, String blockId)
  {
    StandInBlock parent = offscreen(itemIdHelper).block(blockId).parent;
    return parent == null ? "" : parent.id;
  }

  @Implementation
  protected static String itemIdHelperGetItemParentId(long itemIdHelper, String blockOrSymbolOrTextCharId)
  {
    StandInBlock parent = offscreen(itemIdHelper).parentOf(blockOrSymbolOrTextCharId);
    return parent == null ? "" : parent.id;
  }

  @Implementation
  protected static String[] itemIdHelperGetItemsByBlockId(long itemIdHelper, String blockId)
  {
    StandInOffscreen e = offscreen(itemIdHelper);
    return StandInOffscreen.ids(StandInSelection.of(e.part(), e.block(blockId)).allStrokes());
  }

  @Implementation
  protected static String[] itemIdHelperCombine(long itemIdHelper, String[] lhs, String[] rhs, int mergeAlgorithm)
  {
    offscreen(itemIdHelper);
    return StandInOffscreen.combine(lhs, rhs, ItemIdCombinationModifier.values()[mergeAlgorithm]);
  }

  @Implementation
  protected static boolean itemIdHelperIsPartialItem(long itemIdHelper, String itemId)
  {
    offscreen(itemIdHelper).item(itemId);
    return StandInOffscreen.isPartial(itemId);
  }

  @Implementation
  protected static String itemIdHelperGetFullItemId(long itemIdHelper, String itemId)
  {
    offscreen(itemIdHelper).item(itemId);
    return StandInOffscreen.fullId(itemId);
  }

  @Implementation
  protected static PointerEvent[] itemIdHelperGetPointsForItemId(long itemIdHelper, String itemId)
  {
    return offscreen(itemIdHelper).points(itemId);
  }

  @Implementation
  protected static String[] itemIdHelperToCanonicalItemIds(long itemIdHelper, String[] itemIds)
  {
    StandInOffscreen e = offscreen(itemIdHelper);
    java.util.Set<String> full = new java.util.LinkedHashSet<>();
    for (String id : itemIds)
    {
      e.item(id);
      full.add(StandInOffscreen.fullId(id));
    }
    return full.toArray(new String[0]);
  }

  // HistoryManager: the history of its offscreen editor.

  @Implementation
  protected static void destroyHistoryManager(long handle)
  {
    StandInRegistry.remove(handle);
  }

  @Implementation
  protected static void historyManagerUndo(long historyManager)
  {
    offscreen(historyManager).moveInHistory(-1);
  }

  @Implementation
  protected static void historyManagerRedo(long historyManager)
  {
    offscreen(historyManager).moveInHistory(1);
  }

  @Implementation
  protected static int historyManagerGetUndoRedoStackIndex(long historyManager)
  {
    return offscreen(historyManager).undoIndex();
  }

  @Implementation
  protected static int historyManagerGetPossibleUndoCount(long historyManager)
  {
    return offscreen(historyManager).undoIndex();
  }

  @Implementation
  protected static int historyManagerGetPossibleRedoCount(long historyManager)
  {
    return offscreen(historyManager).redoCount();
  }

  @Implementation
  protected static String historyManagerGetUndoRedoIdAt(long historyManager, int index)
  {
    return offscreen(historyManager).undoId(index);
  }

  @Implementation
  protected static ChangesetOperation[] historyManagerGetUndoChangesetTo(long historyManager, String id)
  {
    return offscreen(historyManager).undoChangesetTo(id);
  }

  @Implementation
  protected static ChangesetOperation[] historyManagerGetRedoChangesetFrom(long historyManager, String id)
  {
    return offscreen(historyManager).redoChangesetFrom(id);
  }

  // Recognizer

  private static StandInRecognizer recognizer(long handle)
  {
    return StandInRegistry.get(handle, StandInRecognizer.class);
  }

  @Implementation
  protected static long createRecognizer(long engine, float width, float height, String type, Recognizer recognizer)
  {
    return StandInRegistry.add("Recognizer", new StandInRecognizer(engine(engine), width, height, type, recognizer));
  }

  @Implementation
  protected static void destroyRecognizer(long recognizer)
  {
    StandInRegistry.remove(recognizer);
  }

  @Implementation
  protected static long recognizerGetConfiguration(long recognizer)
  {
    return StandInRegistry.add("Configuration", recognizer(recognizer).configuration);
  }

  @Implementation
  protected static void recognizerApplyConfiguration(long recognizer)
  {
    recognizer(recognizer).applyConfiguration();
  }

  @Implementation
  protected static void recognizerClear(long recognizer)
  {
    recognizer(recognizer).strokes.clear();
  }

  @Implementation
  protected static float recognizerGetScaleX(long recognizer)
  {
    return recognizer(recognizer).scaleX;
  }

  @Implementation
  protected static float recognizerGetScaleY(long recognizer)
  {
    return recognizer(recognizer).scaleY;
  }

  @Implementation
  protected static String recognizerPointerDown(long recognizer, float x, float y, long timestamp, float force)
  {
    return recognizer(recognizer).down(x, y, timestamp, force);
  }

  @Implementation
  protected static void recognizerPointerMove(long recognizer, float x, float y, long timestamp, float force)
  {
    recognizer(recognizer).move(x, y, timestamp, force);
  }

  @Implementation
  protected static void recognizerPointerUp(long recognizer, float x, float y, long timestamp, float force)
  {
    recognizer(recognizer).up(x, y, timestamp, force);
  }

  @Implementation
  protected static void recognizerPointerCancel(long recognizer)
  {
    recognizer(recognizer).cancel();
  }

  @Implementation
  protected static void recognizerPointerEvents(long recognizer, PointerEvent[] events)
  {
    recognizer(recognizer).events(events);
  }

  @Implementation
  protected static boolean recognizerIsIdle(long recognizer)
  {
    recognizer(recognizer);
    return true;
  }

  @Implementation
  protected static void recognizerWaitForIdle(long recognizer)
  {
    recognizer(recognizer);
  }

  @Implementation
  protected static int[] recognizerGetSupportedResultMimeTypes(long recognizer)
  {
    recognizer(recognizer);
    return new int[] { MimeType.JIIX.value(), MimeType.TEXT.value() };
  }

  @Implementation
  protected static String recognizerGetResult(long recognizer, int mimeType)
  {
    return recognizer(recognizer).result(mimeType);
  }

  @Implementation
  protected static String recognizerToString(long recognizer)
  {
    StandInRecognizer r = recognizer(recognizer);
    return r.type + " (" + r.strokes.size() + " strokes)";
  }

  // RecognitionAssetsBuilder

  private static StandInAssets assets(long handle)
  {
    return StandInRegistry.get(handle, StandInAssets.class);
  }

  @Implementation
  protected static long createRecognitionAssetsBuilder(long engine)
  {
    engine(engine);
    return StandInRegistry.add("RecognitionAssetsBuilder", new StandInAssets());
  }

  @Implementation
  protected static void destroyRecognitionAssetsBuilder(long handle)
  {
    StandInRegistry.remove(handle);
  }

  @Implementation
  protected static String[] getSupportedRecognitionAssetsTypes(long recognitionAssetsBuilder)
  {
    assets(recognitionAssetsBuilder);
    return new String[] { StandInAssets.LEXICON };
  }

  @Implementation
  protected static String getSupportedSymbols(long recognitionAssetsBuilder, String type)
  {
    assets(recognitionAssetsBuilder);
    return StandInAssets.symbols(type);
  }

  @Implementation
  protected static void compile(long recognitionAssetsBuilder, String type, String data)
  {
    assets(recognitionAssetsBuilder).compile(type, data);
  }

  @Implementation
  protected static String getCompilationErrors(long recognitionAssetsBuilder)
  {
    return String.join("\n", assets(recognitionAssetsBuilder).errors);
  }

  @Implementation
  protected static void store(long recognitionAssetsBuilder, String bundlePath) throws IOException
  {
    assets(recognitionAssetsBuilder).store(bundlePath);
  }

  // HandwritingGenerator and profiles

  private static StandInHandwriting generator(long handle)
  {
    return StandInRegistry.get(handle, StandInHandwriting.class);
  }

  private static StandInHandwriting.Profile profile(long handle)
  {
    return StandInRegistry.get(handle, StandInHandwriting.Profile.class);
  }

  private static long add(StandInHandwriting.Profile profile)
  {
    return StandInRegistry.add("HandwritingProfile", profile);
  }

  @Implementation
  protected static long createHandwritingGenerator(long engine, HandwritingGenerator handwritingGenerator)
  {
    engine(engine);
    return StandInRegistry.add("HandwritingGenerator", new StandInHandwriting(handwritingGenerator));
  }

  @Implementation
  protected static void destroyHandwritingGenerator(long handwritingGenerator)
  {
    StandInRegistry.remove(handwritingGenerator);
  }

  @Implementation
  protected static String[] handwritingGeneratorGetSupportedContentTypes(long handwritingGenerator)
  {
    generator(handwritingGenerator);
    return new String[] { "Text" };
  }

  @Implementation
  protected static void handwritingGeneratorStart(long handwritingGenerator, String contentType, long profile, long configuration)
  {
    generator(handwritingGenerator).start(contentType, profile(profile));
  }

  @Implementation
  protected static int[] handwritingGeneratorGetSupportedMimeTypes(long handwritingGenerator, String contentType)
  {
    generator(handwritingGenerator);
    StandInHandwriting.checkContentType(contentType);
    return new int[] { MimeType.TEXT.value() };
  }

  @Implementation
  protected static void handwritingGeneratorAdd(long handwritingGenerator, String text, int mimeType)
  {
    generator(handwritingGenerator).add(text, mimeType);
  }

  @Implementation
  protected static void handwritingGeneratorEnd(long handwritingGenerator)
  {
    generator(handwritingGenerator).end();
  }

  @Implementation
  protected static void handwritingGeneratorCancel(long handwritingGenerator)
  {
    generator(handwritingGenerator).cancel();
  }

  @Implementation
  protected static boolean handwritingGeneratorIsIdle(long handwritingGenerator)
  {
    generator(handwritingGenerator);
    return true;
  }

  @Implementation
  protected static void handwritingGeneratorWaitForIdle(long handwritingGenerator)
  {
    generator(handwritingGenerator);
  }

  @Implementation
  protected static HandwritingResult handwritingGeneratorGetResult(long handwritingGenerator)
  {
    return new HandwritingResult(StandInRegistry.add("HandwritingResult", new ArrayList<>(generator(handwritingGenerator).strokes)));
  }

  @Implementation
  protected static void handwritingGeneratorLoadResource(long handwritingGenerator)
  {
    generator(handwritingGenerator);
  }

  @Implementation
  protected static String handwritingGeneratorNormalize(long handwritingGenerator, String inputText, String contentType, int mimeType, long options)
  {
    generator(handwritingGenerator);
    return StandInHandwriting.normalize(inputText, contentType);
  }

  @Implementation
  protected static void destroyHandwritingResult(long handwritingResult)
  {
    StandInRegistry.remove(handwritingResult);
  }

  @Implementation
  @SuppressWarnings("unchecked")
  protected static PointerEvent[] handwritingResultToPointerEvents(long handwritingResult, Transform transform)
  {
    return StandInHandwriting.toPointerEvents(StandInRegistry.get(handwritingResult, List.class), transform);
  }

  @Implementation
  protected static long createHandwritingProfileBuilder(long handwritingGenerator)
  {
    generator(handwritingGenerator);
    return StandInRegistry.add("HandwritingProfileBuilder", StandInHandwriting.PREDEFINED);
  }

  @Implementation
  protected static void destroyHandwritingProfileBuilder(long handwritingProfileBuilder)
  {
    StandInRegistry.remove(handwritingProfileBuilder);
  }

  @Implementation
  protected static int handwritingProfileBuilderGetPredefinedProfileCount(long handwritingProfileBuilder)
  {
    return StandInRegistry.get(handwritingProfileBuilder, StandInHandwriting.Profile[].class).length;
  }

  @Implementation
  protected static long handwritingProfileBuilderGetPredefinedProfileAt(long handwritingProfileBuilder, int index)
  {
    StandInHandwriting.Profile[] predefined = StandInRegistry.get(handwritingProfileBuilder, StandInHandwriting.Profile[].class);
    if (index < 0 || index >= predefined.length)
      throw new IndexOutOfBoundsException("profile " + index + " of " + predefined.length);
    return add(predefined[index]);
  }

  @Implementation
  protected static long handwritingProfileBuilderCreateFromSelection(long handwritingProfileBuilder, long sourceSelection)
  {
    StandInRegistry.get(handwritingProfileBuilder, StandInHandwriting.Profile[].class);
    return add(StandInHandwriting.measure("selection", StandInRegistry.get(sourceSelection, StandInSelection.class).allStrokes()));
  }

  @Implementation
  protected static long handwritingProfileBuilderCreateFromFile(long handwritingProfileBuilder, String packagePath)
  {
    StandInRegistry.get(handwritingProfileBuilder, StandInHandwriting.Profile[].class);
    return add(StandInHandwriting.fromFile(packagePath));
  }

  @Implementation
  protected static long handwritingProfileBuilderLoad(long handwritingProfileBuilder, String packagePath)
  {
    StandInRegistry.get(handwritingProfileBuilder, StandInHandwriting.Profile[].class);
    return add(StandInHandwriting.load(packagePath));
  }

  @Implementation
  protected static void handwritingProfileBuilderStore(long handwritingProfileBuilder, long profile, String packagePath)
  {
    StandInRegistry.get(handwritingProfileBuilder, StandInHandwriting.Profile[].class);
    StandInHandwriting.store(profile(profile), packagePath);
  }

  @Implementation
  protected static void destroyHandwritingProfile(long profile)
  {
    StandInRegistry.remove(profile);
  }
}
