package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.IStrokerFactory;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Transform;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The renderer is the class dedicated to rendering features. It is responsible for keeping all
 * the information related to a rendering.
 */
@SuppressWarnings({"unused"})
public class Renderer implements AutoCloseable {

  // synchronizes on this instance so the object stays reachable until the native call returns
  synchronized void keepAlive() {}
  // Runs only if close() was never called, so the native handle is still released. Locking makes
  // sure the latest value of nativeRef is seen.
  protected void finalize() throws Throwable { synchronized(this) {if (nativeRef != 0) close();}}

  @Override
  public final void close() {
    if (this.nativeRef != 0) {
      // Copy the handle and zero nativeRef before destroying it. A second close() or the finalizer
      // then sees 0 and never destroys the same handle twice.
      long objectRef = this.nativeRef;
      this.nativeRef = 0;
      NativeFunctions.destroyRenderer(objectRef);
    }

    // Called after the destroy so this object stays reachable until the native call has returned.
    keepAlive();
  }

  public final boolean isClosed() {
    return (nativeRef == 0);
  }

  // Every public native-backed method calls this first, so a zeroed handle is never passed to
  // native code. After close() they throw IllegalStateException.
  private void checkNotClosed() {
    if (nativeRef == 0) {
      throw new IllegalStateException(getClass().getName() + " closed");
    }
  }

  // The renderer itself is handed to native creation along with the engine handle and the optional
  // render target.
  Renderer(Engine engine, float dpiX, float dpiY, @Nullable IRenderTarget renderTarget) {
    nativeRef = NativeFunctions.createRenderer(engine.nativeRef, dpiX, dpiY, renderTarget, this);
    this.renderTarget = renderTarget;
    listeners = new ListenerList<>();
  }

  // Wraps a handle that already exists. This object then owns it and destroys it on close() or
  // finalization.
  Renderer(long nativeRef, @Nullable IRenderTarget renderTarget) {
    this.nativeRef = nativeRef;
    this.renderTarget = renderTarget;
    listeners = new ListenerList<>();
  }

  // Listeners are kept on the Java side only; adding or removing after close() throws.
  public final void addListener(@NotNull IRendererListener listener) {
    checkNotClosed();
    listeners.add(listener);
    keepAlive();
  }

  public final void removeListener(@NotNull IRendererListener listener) {
    checkNotClosed();
    listeners.remove(listener);
    keepAlive();
  }

  /**
   * Get the renderer's HORIZONTAL resolution, expressed in dots per inch.
   * <p>
   * See also {@link #getDpiY() getDpiY}.
   *
   * @return the renderer's horizontal resolution, in dots per inch.
   */
  public float getDpiX() {
    checkNotClosed();
    // The result is stored before keepAlive() so the object stays reachable for the whole native
    // call. Returning the call's value directly would lose that guarantee.
    float result = NativeFunctions.rendererGetDpiX(nativeRef);
    keepAlive();
    return result;
  }

  /**
   * Get the renderer's VERTICAL resolution, expressed in dots per inch.
   * <p>
   * See also {@link #getDpiX() getDpiX}.
   *
   * @return the renderer's vertical resolution, in dots per inch.
   */
  public float getDpiY() {
    checkNotClosed();
    float result = NativeFunctions.rendererGetDpiY(nativeRef);
    keepAlive();
    return result;
  }

  /**
   * Get the renderer's pixel size.
   *
   * @return the pixel size.
   */
  public float getPixelSize() {
    checkNotClosed();
    float result = NativeFunctions.rendererGetPixelSize(nativeRef);
    keepAlive();
    return result;
  }

  /**
   * Get the scaling factor of the view.
   *
   * @return the scaling factor of the view.
   */
  public final float getViewScale() {
    checkNotClosed();
    float result = NativeFunctions.rendererGetViewScale(nativeRef);
    keepAlive();
    return result;
  }

  /**
   * Set the scaling factor of the view.
   *
   * @param scale scaling factor to apply to the view
   * @throws IllegalArgumentException if the scaling factor is invalid.
   * @see #zoom
   */
  public final void setViewScale(float scale)
    throws IllegalArgumentException {
    checkNotClosed();
    NativeFunctions.rendererSetViewScale(nativeRef, scale);
    keepAlive();
  }

  /**
   * Zoom the content of the view.
   * <p>
   * The view scaling factor is updated by this operation.
   * See {@link #getViewScale getViewScale}.
   *
   * @param factor scaling factor to apply to the view
   * @throws IllegalArgumentException if the scaling factor is invalid.
   */
  public final void zoom(float factor) throws IllegalArgumentException {
    checkNotClosed();
    NativeFunctions.rendererZoom(nativeRef, factor);
    keepAlive();
  }

  /**
   * Zoom the content of the view around a given point.
   * <p>
   * The view scaling factor is updated by this operation. See
   * {@link #getViewScale getViewScale}. The center is provided by the {@code where} parameter.
   *
   * @param where  center used for scaling
   * @param factor scaling factor to apply to the view
   * @throws IllegalArgumentException if the scaling factor is invalid.
   */
  public final void zoomAt(@NotNull Point where, float factor)
    throws IllegalArgumentException {
    checkNotClosed();
    NativeFunctions.rendererZoomAt(nativeRef, factor, where.x, where.y);
    keepAlive();
  }

  /**
   * Get the view offset.
   *
   * @return the view offset.
   */
  @Nullable
  public final Point getViewOffset() {
    checkNotClosed();
    // May be null, as the annotation states; callers must check before reading x or y.
    Point result = NativeFunctions.rendererGetViewOffset(nativeRef);
    keepAlive();
    return result;
  }

  /**
   * Set the view offset.
   *
   * @param x the x-coordinate of the offset
   * @param y the y-coordinate of the offset
   */
  public final void setViewOffset(float x, float y) {
    checkNotClosed();
    NativeFunctions.rendererSetViewOffset(nativeRef, x, y);
    keepAlive();
  }

  /**
   * Get the transform matrix between the model and the view.
   *
   * @return the transform matrix of the view.
   */
  @Nullable
  public Transform getViewTransform() {
    checkNotClosed();
    Transform result = NativeFunctions.rendererGetViewTransform(nativeRef);
    keepAlive();
    return result;
  }

  // Not guarded by checkNotClosed(), so it still returns the target, or null, after close().
  @Nullable
  public IRenderTarget getRenderTarget() {
    return renderTarget;
  }

  // Binds the factory to brushName in the native renderer. unregisterStroker takes the same name
  // to remove it.
  public final void registerStroker(@NotNull String brushName, @NotNull IStrokerFactory strokerFactory) {
    checkNotClosed();
    NativeFunctions.registerStroker(nativeRef, brushName, strokerFactory);
    keepAlive();
  }

  public final void unregisterStroker(@NotNull String brushName) {
    checkNotClosed();
    NativeFunctions.unregisterStroker(nativeRef, brushName);
    keepAlive();
  }

  // The returned value identifies this drawing and is what commitModelDraw expects.
  public final long drawModelAsync(int x, int y, int width, int height, @NotNull ICanvas canvas) {
    checkNotClosed();
    long result = NativeFunctions.drawModelAsync(nativeRef, x, y, width, height, canvas);
    keepAlive();
    return result;
  }

  // Pass the id returned by drawModelAsync on this same renderer.
  public final void commitModelDraw(long modelDrawingId) {
    checkNotClosed();
    NativeFunctions.commitModelDraw(nativeRef, modelDrawingId);
    keepAlive();
  }

  /**
   * Draw the model, clipped to the rectangle given as parameters.
   *
   * @param x      the x-origin of the area to draw
   * @param y      the y-origin of the area to draw
   * @param width  the width of the area to draw
   * @param height the height of the area to draw
   * @param canvas the rendering canvas object
   */
  public final void drawModel(int x, int y, int width, int height, @NotNull ICanvas canvas) {
    checkNotClosed();
    NativeFunctions.drawModel(nativeRef, x, y, width, height, canvas);
    keepAlive();
  }

  /**
   * Draw the strokes being captured by the input.
   *
   * @param x      the x-origin of the area to draw
   * @param y      the y-origin of the area to draw
   * @param width  the width of the area to draw
   * @param height the height of the area to draw
   * @param canvas the rendering canvas object
   */
  public final void drawCaptureStrokes(int x, int y, int width, int height, @NotNull ICanvas canvas) {
    checkNotClosed();
    NativeFunctions.drawCaptureStrokes(nativeRef, x, y, width, height, canvas);
    keepAlive();
  }

  // Has no closed check, so listeners are notified even when the handle is zero.
  final void viewTransformChanged() {
    listeners.forEach(listener -> listener.viewTransformChanged(Renderer.this));
    keepAlive();
  }

  // private members
  long nativeRef;
  // Final and possibly null, set once by either constructor.
  private final IRenderTarget renderTarget;
  private final ListenerList<IRendererListener> listeners;
}
