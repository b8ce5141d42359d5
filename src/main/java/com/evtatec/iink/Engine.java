package com.evtatec.iink;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Engine is the entry point class of the interactive ink API.<br>
 * To instantiate an Engine agent, you should use {@link Engine#create(byte[])} method.
 * <p>
 * Once the creation of this Engine is done, an application can create a {@link Renderer} and an {@link Editor} to be able to handle interaction.
 */
public class Engine implements AutoCloseable {
  /**
   * Native engine handle. A value of 0 means closed.
   */
  long nativeRef;

  @NotNull
  private final Configuration configuration;

  /**
   * Only reached through create, which has already rejected a null certificate. The configuration
   * wrapper is built from the handle of the new engine, so the engine must be created first.
   */
  private Engine(byte[] certificate) {
    nativeRef = NativeFunctions.createEngine(certificate);
    this.configuration = new Configuration(NativeFunctions.getConfiguration(nativeRef));
  }

  /**
   * Create an Engine object.<br>
   * The certificate MUST be provided to this Constructor (it is a byte array).
   *
   * @param certificate the certificate
   * @return the Engine instance of the Engine class. This instance will be the handle of your engine
   * @exception NullPointerException - if the certificate is null.
   */
  @NotNull
  public static Engine create(byte[] certificate) throws IllegalArgumentException {
    // A null certificate is rejected here with a NullPointerException before it reaches native
    // code. The declared IllegalArgumentException is not thrown by this check.
    if (certificate == null) {
      throw new NullPointerException("certificate is required");
    }
    return new Engine(certificate);
  }

  @Override
  protected void finalize() throws Throwable {
    // Waits for any keepAlive in progress. Unlike close, the finalizer does not close the
    // configuration wrapper.
    synchronized (this) {}
    if (nativeRef != 0) {
      NativeFunctions.destroyEngine(nativeRef);
      nativeRef = 0;
    }
  }

  /**
   * Called after each native call so the engine stays reachable until the call returns and the
   * finalizer cannot destroy it mid-call.
   */
  synchronized void keepAlive() {}

  /**
   * Release the engine.<br>
   * The related C++ object is deleted.
   */
  @Override
  public final void close() {
    if (nativeRef != 0) {
      // The configuration was taken from this engine, so it is closed while the engine handle is
      // still valid. This runs only once, because nativeRef is cleared right after.
      configuration.close();
      long objectRef = nativeRef;
      nativeRef = 0;
      NativeFunctions.destroyEngine(objectRef);
    }
    keepAlive();
  }

  public final boolean isClosed() {
    return nativeRef == 0;
  }

  private void checkNotClosed() {
    if (nativeRef == 0)
      throw new IllegalStateException(getClass().getName() + " closed");
  }

  /**
   * Get the runtime build version.
   *
   * @return The current engine build version
   */
  @NotNull
  public final String getVersion() {
    checkNotClosed();
    String version = NativeFunctions.getVersion(nativeRef);
    keepAlive();
    return version;
  }

  /**
   * Get the global configuration object.
   *
   * @return The global configuration
   */
  @NotNull
  public final Configuration getConfiguration() {
    checkNotClosed();
    // Always the same instance, created with the engine. After close this throws rather than
    // returning the closed configuration.
    return configuration;
  }

  /**
   * Create a new package. It is assumed that the path does not yet exist.
   *
   * @param file the full path on disk
   * @exception IOException - if package already exists.
   */
  @NotNull
  public final ContentPackage createPackage(@NotNull File file) throws IOException {
    checkNotClosed();
    // The open option is sent as its ordinal, so the order of the PackageOpenOption constants must
    // match what the native side expects. createPackage always uses CREATE_NEW.
    ContentPackage newPackage = NativeFunctions.openPackage(nativeRef, file.getAbsolutePath(), PackageOpenOption.CREATE_NEW.ordinal());
    keepAlive();
    return newPackage;
  }

  /**
   * Create a new package.
   *
   * @see #createPackage(File)
   */
  @NotNull
  public final ContentPackage createPackage(@NotNull String path) throws IOException {
    checkNotClosed();
    // The String overloads pass the path unchanged, while the File overloads make it absolute
    // first.
    ContentPackage newPackage = NativeFunctions.openPackage(nativeRef, path, PackageOpenOption.CREATE_NEW.ordinal());
    keepAlive();
    return newPackage;
  }

  /**
   * Open an existing package.
   *
   * @param file the full path on disk
   * @exception IOException - if package does not exist.
   */
  @NotNull
  public final ContentPackage openPackage(@NotNull File file) throws IOException {
    checkNotClosed();
    // The single-argument openPackage always uses EXISTING.
    ContentPackage openedPackage = NativeFunctions.openPackage(nativeRef, file.getAbsolutePath(), PackageOpenOption.EXISTING.ordinal());
    keepAlive();
    return openedPackage;
  }

  /**
   * Open package with the given open option.
   *
   * @param file the full path on disk
   * @param openOption the open option
   * @see #openPackage(File)
   */
  @NotNull
  public final ContentPackage openPackage(@NotNull File file, @NotNull PackageOpenOption openOption) throws IOException {
    checkNotClosed();
    ContentPackage openedPackage = NativeFunctions.openPackage(nativeRef, file.getAbsolutePath(), openOption.ordinal());
    keepAlive();
    return openedPackage;
  }

  /**
   * Open an existing package.
   *
   * @see #openPackage(File)
   */
  @NotNull
  public final ContentPackage openPackage(@NotNull String path) throws IOException {
    checkNotClosed();
    ContentPackage openedPackage = NativeFunctions.openPackage(nativeRef, path, PackageOpenOption.EXISTING.ordinal());
    keepAlive();
    return openedPackage;
  }

  /**
   * Open package with the given open option.
   *
   * @see #openPackage(File, PackageOpenOption)
   */
  @NotNull
  public final ContentPackage openPackage(@NotNull String path, @NotNull PackageOpenOption openOption) throws IOException {
    checkNotClosed();
    ContentPackage openedPackage = NativeFunctions.openPackage(nativeRef, path, openOption.ordinal());
    keepAlive();
    return openedPackage;
  }

  /**
   * Delete and erase from disk an existing package.
   *
   * @param file full path on disk
   * @exception IOException - if unable to open or delete package.
   * @exception IllegalArgumentException - if provided path is not a package.
   */
  public final void deletePackage(@NotNull File file) throws IOException, IllegalArgumentException {
    checkNotClosed();
    NativeFunctions.deletePackage(nativeRef, file.getAbsolutePath());
    keepAlive();
  }

  /**
   * Delete and erase from disk an existing package.
   * @see #deletePackage(File)
   */
  public final void deletePackage(@NotNull String path) throws IOException, IllegalArgumentException {
    checkNotClosed();
    NativeFunctions.deletePackage(nativeRef, path);
    keepAlive();
  }

  /**
   * Create a Renderer object.<br>
   * To work properly the Renderer must be initialized with screen information.<br>
   * Resolution and pixel density.
   *
   * @param dpiX horizontal resolution
   * @param dpiY vertical resolution
   * @return the new Renderer instance
   */
  @NotNull
  public final Renderer createRenderer(float dpiX, float dpiY, @Nullable IRenderTarget renderTarget) {
    checkNotClosed();
    // keepAlive runs after the Renderer is built, so the engine cannot be finalized while it is
    // constructed.
    Renderer newRenderer = new Renderer(this, dpiX, dpiY, renderTarget);
    keepAlive();
    return newRenderer;
  }

  /**
   * Create a ToolController object.
   *
   * @return the new ToolController instance
   */
  @NotNull
  public final ToolController createToolController() {
    checkNotClosed();
    ToolController newToolController = new ToolController(this);
    keepAlive();
    return newToolController;
  }

  /**
   * Create a new Editor.
   *
   * @return a new Editor instance
   * @see Engine#createEditor(Renderer, ToolController)
   */
  @NotNull
  public final Editor createEditor(@NotNull Renderer renderer) {
    checkNotClosed();
    Editor newEditor = new Editor(this, renderer);
    keepAlive();
    return newEditor;
  }

  /**
   * Create a new Editor, with a specific ToolController.<br>
   * A single ToolController for example allows to share tool information between different editor.
   *
   * @param renderer The renderer of the Editor
   * @param toolController The toolController of the Editor
   * @return a new Editor instance
   */
  @NotNull
  public final Editor createEditor(@NotNull Renderer renderer, @NotNull ToolController toolController) {
    checkNotClosed();
    Editor newEditor = new Editor(this, renderer, toolController);
    keepAlive();
    return newEditor;
  }

  /**
   * Create a new OffscreenEditor, with a specific scalex and scaley.<br>
   * An OffscreenEditor allows to work on strokes without having a rendering.
   *
   * @param scaleX The X scale applied to strokes
   * @param scaleY The Y scale applied to strokes
   * @return a new OffscreenEditor instance
   */
  @NotNull
  public final OffscreenEditor createOffscreenEditor(float scaleX, float scaleY) {
    checkNotClosed();
    OffscreenEditor newEditor = new OffscreenEditor(this, scaleX, scaleY);
    keepAlive();
    return newEditor;
  }

  /**
   * Create an ItemIdHelper, with a specific OffscreenEditor.
   *
   * @param offscreenEditor The offscreenEditor with which itemIdHelper is created
   * @return a new itemIdHelper instance
   */
  @NotNull
  public final ItemIdHelper createItemIdHelper(@NotNull OffscreenEditor offscreenEditor) {
    checkNotClosed();
    ItemIdHelper newItemIdHelper = new ItemIdHelper(this, offscreenEditor);
    keepAlive();
    return newItemIdHelper;
  }

  /**
   * Get the supported ContentParts types.
   *
   * @return of the supported part types, or null in case of error
   */
  @Nullable
  public final String[] getSupportedPartTypes() {
    checkNotClosed();
    // May be null, as documented, so callers must check.
    String[] supportedPartTypes = NativeFunctions.getSupportedPartTypes(nativeRef);
    keepAlive();
    return supportedPartTypes;
  }

  /**
   * Create a new ParameterSet object.
   *
   * @return the new ParameterSet instance
   */
  @NotNull
  public final ParameterSet createParameterSet() {
    checkNotClosed();
    // The returned wrapper holds a handle created by this engine.
    ParameterSet newParameterSet = new ParameterSet(NativeFunctions.createParameterSet(nativeRef));
    keepAlive();
    return newParameterSet;
  }

  /**
   * Create a new builder for recognition assets.
   *
   * @return a new builder for assets
   */
  @NotNull
  public final RecognitionAssetsBuilder createRecognitionAssetsBuilder() {
    checkNotClosed();
    RecognitionAssetsBuilder newRecognitionAssetsBuilder = new RecognitionAssetsBuilder(NativeFunctions.createRecognitionAssetsBuilder(nativeRef));
    keepAlive();
    return newRecognitionAssetsBuilder;
  }

  /**
   * Get the supported recognizer types.
   *
   * @return the supported recognizer types, or null in case of error
   */
  @Nullable
  public final String[] getSupportedRecognizerTypes() {
    checkNotClosed();
    String[] supportedRecognizerTypes = NativeFunctions.getSupportedRecognizerTypes(nativeRef);
    keepAlive();
    return supportedRecognizerTypes;
  }

  /**
   * Get a new Recognizer object to run Recognition.
   *
   * @param scaleX horizontal scale
   * @param scaleY vertical scale
   * @param type the recognizer type
   * @return a new Recognizer instance
   * @see Engine#getSupportedRecognizerTypes()
   */
  @NotNull
  public final Recognizer createRecognizer(float scaleX, float scaleY, @NotNull String type) {
    checkNotClosed();
    Recognizer newRecognizer = new Recognizer(this, scaleX, scaleY, type);
    keepAlive();
    return newRecognizer;
  }

  /**
   * @brief Create a HandwritingGenerator.
   *
   * @return a handwriting generation context
   * @see HandwritingGenerator
   */
  @NotNull
  public final HandwritingGenerator createHandwritingGenerator() {
    checkNotClosed();
    HandwritingGenerator gen = new HandwritingGenerator(this);
    keepAlive();
    return gen;
  }

  @NotNull
  public static String nativeResources() {
    // Static and independent of any engine instance, so it can be called before any engine is
    // created.
    return NativeFunctions.listJniObjects();
  }
}
