package com.evtatec.iink;

import static android.graphics.Matrix.MSCALE_X;
import static android.graphics.Matrix.MSCALE_Y;
import static android.graphics.Matrix.MTRANS_X;
import static android.graphics.Matrix.MTRANS_Y;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.evtatec.iink.graphics.ExtraBrushStyle;
import com.evtatec.iink.graphics.InkPoints;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * GLRenderer is the public API for the <em>hardware accelerated</em> ink strokes and stamps
 * renderer. It allows to configure one or several brushes and draw with them on Android Bitmaps or
 * on Android Canvas, both produced by the MyScript iink SDK. The produced content is then
 * rasterized into Bitmaps that can be used to update any memory buffer in most of the common
 * graphics rendering libraries.
 * <p>
 * When drawing a stroke on a Canvas, the following graphic properties from the
 * {@linkplain Paint Canvas Paint} are ignored: {@linkplain Paint#setShader(android.graphics.Shader)
 * shader}, {@linkplain Paint#setColorFilter(android.graphics.ColorFilter) color filter},
 * {@linkplain Paint#setMaskFilter(android.graphics.MaskFilter) mask filter},
 * {@linkplain Paint#setStrokeCap(android.graphics.Paint.Cap) stroke cap},
 * {@linkplain Paint#setStrokeMiter(float) stroke miter},
 * {@linkplain Paint#setStrokeJoin(android.graphics.Paint.Join) stroke join},
 * {@linkplain Paint#setXfermode(android.graphics.Xfermode) transfer mode},
 * {@linkplain Paint#setFilterBitmap(boolean) bitmap filter} and
 * {@linkplain Paint#setStrokeWidth(float) stroke width}. The only Paint property used is the
 * {@linkplain Paint#setColor(int) drawing color}.
 * <p>
 * When a brush is configured, the following graphic properties from the brush
 * {@linkplain ParameterSet ParameterSet} are directly ignored: "alpha-reduction-ratio",
 * "alpha-reduction-min-alpha", "constant-alpha", "constant-width-max-alpha" and
 * "fade-out-relative-time-step".
 */
@SuppressWarnings({"WeakerAccess", "UnusedReturnValue", "unused"})
public class GLRenderer
{
  private static final String TAG = "GLRenderer";
  private static final int OPENGL_MAJOR_VERSION = 3;

  private static final boolean ENABLE_LOG_DBG = false;            // log static functions
  private static final boolean ENABLE_LOG_FUNCTION_DBG = false;   // log member functions

  // Size of floats and ARGB8 pixels
  private static final int SIZE_OF_FLOAT = 4;
  private static final int SIZE_OF_ARGB8 = 4;

  // Math stuff
  private static final float MATH_PI = (float) Math.PI;
  private static final float MATH_PI_2 = (float) Math.PI / 2f;
  private static final float MATH_2_PI = (float) (2.0 * Math.PI);

  // Spaces factors
  private static final float MM_PER_IN = 25.4f;

  private static final float FIXED_HIGH_DPI = 240;
  private static final float FIXED_STAMP_SCALE = 0.020833334f;

  // Type of drawing methods
  private enum DrawMethod {STAMPING, STAMP_REVEAL, UNKNOWN}

  // Margin on every side of the stroke bounds: 1.25 times the pressure-scaled width in view
  // pixels, e.g. width 2 at scale 3 gives 7.5 px.
  private static final float MARGIN_STROKE_WIDTH_FACTOR = 1.25f;
  private static final float MIN_STROKE_WIDTH = 0.0001f;
  // Scales below this, negative ones from mirrored transforms included, make the draw calls throw.
  private static final float MIN_SCALE_VALUE = 1e-5f;

  // Some constants values of the brush parameter-set
  private static final float SCALE_MIN_PRESSURE = 0.8f;
  private static final float SCALE_MAX_PRESSURE = 1.0f;
  private static final float OPACITY_MIN_PRESSURE = 0.05f;
  private static final float OPACITY_MAX_PRESSURE = 1.0f;
  // At 0.5 the pressure curves return their midpoint, because pressure^k - 0.5^k is zero.
  private static final float DEFAULT_NORMAL_PRESSURE = 0.5f;
  private static final double AMORTIZED_PRESSURE_FACTOR = 1.5;

  private static final float TILT_MAX_THRESHOLD = 1.05f;
  private static final float TILT_FLAT_THRESHOLD = 0.75f;
  private static final float TILT_TIP_THRESHOLD = 0.2f;
  private static final float TILT_FLAT_SCALE_FACTOR = 4.0f;
  private static final float TILT_TIP_SCALE_FACTOR = 0.5f;
  private static final float TILT_FLAT_OPACITY_FACTOR = 0.25f;
  private static final float TILT_TIP_OPACITY_FACTOR = 5.0f;

  // Upper bound of pressure scale times tilt scale applied to the base stamp size.
  private static final float STAMP_MAX_SCALE = 4.0f;
  private static final float BACKGROUND_FORCED_OPACITY = 1f;

  // Min opacity to avoid stamp removal
  private static final String SHADER_MIN_OPACITY = "0.009";

  /**
   * @return true if platform supports hardware accelerated rendering, false else
   */
  public static boolean isDeviceSupported()
  {
    // The probe result is cached after the first conclusive check.
    return isOpenGL3Supported();
  }

  /**
   * @param brushName The name of a brush. The brush is supported if a configured base name is
   * contained in it: "brush-name-v3" will select "brush-name", while "brush-name" selects
   * "brush-name".
   * @return true if base brush is known and supported, false else
   */
  public boolean isBrushSupported(@NotNull String brushName)
  {
    // Uses the same containment rule as drawing, so any name containing a configured base name is
    // supported.
    logFunctionDbg("isBrushSupported: " + brushName);
    return getBrushData(brushName) != null;
  }

  /**
   * Setup hardware accelerated rendering for a brush.
   * <p>
   * You can configure several different brushes in the following way:
   * <pre><code>
   *
   *   String baseName = "default";
   *   configureBrush(baseName + "-v1", id_1, id_2, parameterSet);
   *   configureBrush(baseName + "-v2", id_1, id_2, parameterSet);
   *   </code>
   * </pre>
   * <p>
   * In this example strokes gets a special rendering as in "default-v1" and "default-v2"
   * (e.g. a different color tint), but will also be rendered in "default-v11" or "default-v21".
   *
   * @param baseName The base name of a brush as described above.
   * @param stampBitmap A 8 bits per pixel representation of the mask used to draw a stroke. If gray
   * values are required, then put corresponding values in red, green, blue stamp channels.
   * @param backgroundBitmap Not NULL for 'stamp-reveal' method
   * @param config Method dependent set of parameters to configure the rendering process.<br/>
   * Required parameters: <br/>
   * -String   draw-method                       : case sensitive, 'stamping' or
   * 'stamp-reveal' are the currently allowed values. <br/>
   * -Double   stamp-min-distance                : Value in [0, 10] used to calculate the minimum
   * distance between two stamps, expressed as a multiple of the stamp size. Used to prevent stamps
   * overdraw. <br/>
   * -Double   stamp-max-distance                : Value in [0, 10] used to calculate the maximum
   * distance between two stamps, expressed as a multiple of the stamp size. Used to prevent
   * unactual gaps to occur while the speed of the pen is too fast. <br/>
   * Required parameters for 'stamp-reveal' method: <br/>
   * -Boolean  mirror-background                 : Can be set to 'false' to
   * prevent background mirroring. A mirrored background is need when the related brush is curved
   * and its stamp shape is not symmetrical.<br/>
   * Optional parameters for 'stamp-reveal' method: <br/>
   * -Number default-pressure-sensitivity        : Default value if no style one
   * is set. Value in [0., 1.], default 0. <br/>
   * -Number   scale-min-pressure        : This value represents the scale coefficient (
   * ]0; 10], default 0.8) applied on the parameter width of a style in case of minimum pressure
   * value (0). <br/>
   * -Number   scale-max-pressure        : This value represents the scale coefficient (
   * ]0; 10], default 1.0) applied on the parameter width of a style in case of maximum pressure
   * value
   * (1). <br/>
   * -Number   opacity-min-pressure        : Idem for opacity values (]0, 1], default 0.05). <br/>
   * -Number   opacity-max-pressure        : Idem for opacity values (]0, 1], default 1.0). <br/>
   * -Number   amortized-pressure-factor   : Value ]0., 10] to prevent 'dead zone' when the pen
   * pressure is small (default 1.5). <br/>
   * -Number   tilt-max-angle-threshold    : Value [0, pi / 2] in radian. Upper bound of the flat
   * tilt range (default 1.05 rad). <br/>
   * -Number   tilt-flat-angle-threshold   : Value [0, pi / 2] in radian. See parameter above.
   * Value must be less than 'tilt-max-angle-threshold' (default 0.75 rad). When the tilt
   * angle is bigger than this limit value, style width is increased and opacity is reduced. <br/>
   * -Number   tilt-tip-angle-threshold     : Value [0, pi / 2] in radian. See parameters above.
   * Value must be less than 'tilt-flat-angle-threshold' (default 0.2 rad). When the tilt
   * angle is less than this limit value, style width is reduced and opacity is increased.
   * Between this value and 'tilt-flat-angle-threshold', the parameters of the style are kept
   * unchanged. <br/>
   * -Number   tilt-flat-scale-factor      : Used in the tilt flat phase ([tilt-flat-angle-
   * threshold ; tilt-max-angle-threshold]). This value represents a factor ([1, 10], default 4)
   * used in a square function to smooth the value.<br/>
   * -Number   tilt-flat-opacity-factor     : Used in the tilt flat phase
   * ('tilt-flat-angle-threshold' .. 'tilt-max-angle-threshold']). This value is a factor in ]0, 1].
   * (default '0.25'). <br/>
   * -Number   tilt-tip-scale-factor        : Used in the tilt tip phase
   * ([0 .. 'tilt-tip-angle-threshold']). This value represents a factor in ]0, 1] (default '0.5')
   * used in a linear function. <br/>
   * -Number   tilt-tip-opacity-factor      : Used in the tilt tip phase
   * ([0 .. 'tilt-tip-angle-threshold']). This value is a factor in range [1, 10] (default
   * '5'). Opacity if multiplied by this factor when the tip mode is reached. <br/>
   * -Number   stamp-original-orientation   : Value in [-pi, pi] in radian (default '0') to
   * compensate the orientation of the stamp in its original image. <br/>
   * -Number   background-forced-opacity   : Value in ]0, 1] (default '1.0') used to compensate
   * the global opacity of a background image.
   * @return true if brush was not already configured, false else.
   * @throws RuntimeException if renderer already initialized (please destroy it first).
   * @throws IllegalArgumentException if parameter values are invalid.
   */
  public boolean configureBrush(
    @NotNull String baseName, @NotNull Bitmap stampBitmap,
    @Nullable Bitmap backgroundBitmap,
    @NotNull ParameterSet config) throws RuntimeException, IllegalArgumentException
  {
    logFunctionDbg("configureBrush: " + baseName);
    // Brushes cannot change after initialize; destroy first.
    if (mIsInitialized)
    {
      throw new RuntimeException("GLRenderer.configureBrush: renderer already initialized");
    }

    // Declare the new brush setup configuration
    BrushData brushData = new BrushData(baseName, stampBitmap, backgroundBitmap, config);

    // Search whether it already exists
    BrushData matchedData = getBrushData(baseName);
    // BrushData construction above has already validated every parameter, so a rejected
    // configuration throws before any existing brush is replaced.
    boolean hadConfigured = matchedData != null;

    if (hadConfigured)
    {
      // Check if another base name contained in this one is already configured
      boolean hasParent = !matchedData.baseName.equals(baseName);
      // Only a configured name that is a strict substring of baseName gets here; an exact match is
      // replaced. With "pen" configured, "pen-v2" throws while "pen" replaces it.
      if (hasParent)
      {
        throw new IllegalArgumentException("GLRenderer.configureBrush: a baseName cannot contains another baseName");
      }

      matchedData.destroy();              // Release previous instance bound resources
      mBrushList.remove(matchedData);         // delete the old structure
    }

    mBrushList.add(brushData);                  // register the new brush information

    // True only for a new name; replacing an existing brush returns false.
    return !hadConfigured;
  }

  /**
   * Remove a hardware accelerated brush previously configured.
   *
   * @param baseName The base name of a brush previously configured.
   * @return true if brush was found and removed, false else
   * @throws RuntimeException if renderer already initialized (please destroy it first).
   * @throws IllegalArgumentException if parameter values are invalid.
   */
  public boolean removeBrush(@NotNull String baseName) throws RuntimeException, IllegalArgumentException
  {
    logFunctionDbg("removeBrush: " + baseName);
    if (mIsInitialized)
    {
      throw new RuntimeException("GLRenderer.removeBrush: renderer already initialized");
    }
    // Empty names are rejected, as configureBrush rejects them.
    if (baseName.isEmpty())
    {
      throw new IllegalArgumentException("GLRenderer.removeBrush: baseName cannot be empty");
    }

    Iterator<BrushData> it = mBrushList.iterator();
    while (it.hasNext())
    {
      BrushData brushData = it.next();
      // Same containment rule as getBrushData: "pen-v2" removes a brush configured as "pen", and
      // only the first match is removed.
      if (baseName.contains(brushData.baseName))
      {
        brushData.destroy();                      // Release previous instance bound resources
        it.remove();                              // delete the old structure
        return true;
      }
    }

    return false;
  }

  /**
   * Add the drawing of the ink strokes to the Cursor instance.
   *
   * @param vInkPoints A array of batches of ink points to render in one shot (or a single set of
   * ink points). Multiple batches of ink points are allowed only without temporary points.
   * @param temporaryPoints Number of trailing temporary points, excluded from the stroke drawing.
   * @param transformValues Cursor model-view matrix.
   * @param style Styling to apply to the stroke. At the minimum, you should fill the
   * stroke size and its color.
   * @param paint Cursor format settings and drawing color.
   * @param fullStroke If set to true, {@code temporaryPoints} must be zero.
   * @param id Set current stroke id. If equals {@code -1}, always perform a complete drawing.
   * @return Top-left position of the stroke bitmap, transformation translation included.
   * @throws IllegalArgumentException if parameter values are invalid or brush not supported.
   */
  @NotNull
  public PointF drawStroke(
    @NotNull InkPoints[] vInkPoints, int temporaryPoints, float @NotNull [] transformValues,
    @NotNull ExtraBrushStyle style, @NotNull Paint paint,
    boolean fullStroke, long id) throws IllegalArgumentException
  {
    logFunctionDbg("drawStroke: " + id);

    // Check that the stroke can be drawn
    BrushData brushData = getBrushData(style.brushName);
    if (brushData == null)
    {
      throw new IllegalArgumentException("GLRenderer.drawStroke: brush not supported: " + style.brushName);
    }

    // Zero sensitivity means "use the brush default". The default is written into the caller's
    // style object and stays there after the call.
    final boolean hasDefaultPressure = style.pressureSensitivity == 0;
    if (hasDefaultPressure)
    {
      style.pressureSensitivity = brushData.defaultPressureSensitivity;
    }

    // Check length of each stroke point list
    final int lastElemIdx = vInkPoints.length - 1;
    // Only the last batch sets the length, minus the trailing temporary points. An empty array
    // gives 0 and is rejected below.
    final int strokesLength = (lastElemIdx < 0) ? 0 : vInkPoints[lastElemIdx].x.length - temporaryPoints;

    // Cursor 2D transform
    final float scaleX = transformValues[MSCALE_X];
    final float scaleY = transformValues[MSCALE_Y];
    final float transX = transformValues[MTRANS_X];
    final float transY = transformValues[MTRANS_Y];
    final boolean badConfig = strokesLength <= 0 || temporaryPoints < 0
      || (fullStroke && temporaryPoints > 0)
      || !isValid(style)
      || (scaleX < MIN_SCALE_VALUE || scaleY < MIN_SCALE_VALUE)
      || !isValid(vInkPoints)
      || (vInkPoints.length > 1 && temporaryPoints > 0);

    // Zeroed scales make a later saveStroke or saveTemporary return null.
    if (badConfig)
    {
      logDbg("drawStroke: early exit");
      mScaleX = 0.0f;
      mScaleY = 0.0f;
      throw new IllegalArgumentException("GLRenderer.drawStroke: invalid arguments");
    }

    // Last stroke point in view space, used to position the surface
    final int strokeX = Math.round(vInkPoints[lastElemIdx].x[strokesLength - 1] * scaleX);
    final int strokeY = Math.round(vInkPoints[lastElemIdx].y[strokesLength - 1] * scaleY);

    mScaleX = scaleX;
    mScaleY = scaleY;

    RectF viewSpaceBounds;
    // Multiple batches carry no temporary points, so every point is bounded.
    if (vInkPoints.length == 1)
    {
      viewSpaceBounds = computeBounds(vInkPoints[0], 0, strokesLength, mCachedRectF);
    }
    else
    {
      viewSpaceBounds = computeBounds(vInkPoints, mCachedRectF);
    }

    scaleRect(viewSpaceBounds, scaleX, scaleY);

    // Margins and surface allowance assume the widest pressure scale.
    final float strokeWidth = style.strokeWidth * brushData.scaleMaxPressure;

    beginStroke(
      strokeX, strokeY, strokesLength, viewSpaceBounds, transX, transY,
      strokeWidth, id);

    // Points land at point * scale - surface origin in the pbuffer.
    final float xOff = -mSurfaceX;
    final float yOff = -mSurfaceY;

    drawStrokeImpl(vInkPoints, strokesLength, xOff, yOff, brushData, style, paint);

    final float resultX = transX + mStrokeX;
    final float resultY = transY + mStrokeY;

    // The same PointF instance is returned on every call; copy it before the next drawStroke.
    mCachedStrokePosition.set(resultX, resultY);
    return mCachedStrokePosition;
  }

  /**
   * Add the drawing of the temporary strokes to the Cursor instance.
   *
   * @param vInkPoints A instance with the series of ink points to render in one shot. Exactly one
   * batch of ink points is allowed.
   * @param temporaryPoints Number of trailing temporary points.
   * @param transformValues Cursor model-view matrix.
   * @param style Styling to apply to the temporary stroke.
   * @param paint Format settings and drawing color.
   * @return Top-left position of the temporary bitmap, transformation translation included.
   * @throws IllegalArgumentException if parameter values are invalid or brush not supported.
   */
  @NotNull
  public PointF drawTemporary(
    @NotNull InkPoints[] vInkPoints, int temporaryPoints,
    float @NotNull [] transformValues, @NotNull ExtraBrushStyle style,
    @NotNull Paint paint) throws IllegalArgumentException
  {
    // Needs a prior drawStroke of the same points, since its bounds and drawing start at the
    // mAlreadyDrawnIdx that call left.
    logFunctionDbg("drawTemporary: " + mPrevId);

    // Check that the stroke can be drawn
    BrushData brushData = getBrushData(style.brushName);

    if (brushData == null)
    {
      throw new IllegalArgumentException("GLRenderer.drawTemporary: brush not supported: " + style.brushName);
    }

    // Check length of each stroke point list
    final int lastElemIdx = vInkPoints.length == 1 ? 0 : -1;
    final int strokesLength = (lastElemIdx < 0) ? 0 : vInkPoints[lastElemIdx].x.length;

    // Cursor 2D transform
    final float scaleX = transformValues[MSCALE_X];
    final float scaleY = transformValues[MSCALE_Y];
    final float transX = transformValues[MTRANS_X];
    final float transY = transformValues[MTRANS_Y];
    // Exactly one batch, temporaryPoints in [1, length], and the last stamped index must lie
    // before the end.
    final boolean badConfig = vInkPoints.length != 1
      || temporaryPoints <= 0 || temporaryPoints > strokesLength
      || mAlreadyDrawnIdx >= strokesLength
      || style.strokeWidth < MIN_STROKE_WIDTH
      || (scaleX < MIN_SCALE_VALUE || scaleY < MIN_SCALE_VALUE)
      || !isValid(vInkPoints);

    if (badConfig)
    {
      logDbg("drawTemporary: early exit");
      mScaleX = 0.0f;
      mScaleY = 0.0f;
      throw new IllegalArgumentException("GLRenderer.drawTemporary: invalid arguments");
    }
    mScaleX = scaleX;
    mScaleY = scaleY;

    // Bounds of the points from the last drawn one
    final RectF viewSpaceBounds = computeBounds(vInkPoints[lastElemIdx], mAlreadyDrawnIdx, strokesLength, mCachedRectF);
    scaleRect(viewSpaceBounds, scaleX, scaleY);

    final float strokeWidth = style.strokeWidth * brushData.scaleMaxPressure;

    beginTemporary(viewSpaceBounds, transX, transY, strokeWidth);

    final float xOff = -mTempSurfaceX;
    final float yOff = -mTempSurfaceY;
    drawTemporaryImpl(vInkPoints, temporaryPoints, xOff, yOff, brushData, style, paint);

    final float resultX = transX + mTempStrokeX;
    final float resultY = transY + mTempStrokeY;

    // The same PointF instance is returned on every call; copy it before the next drawTemporary.
    mCachedTemporaryPosition.set(resultX, resultY);
    return mCachedTemporaryPosition;
  }

  /**
   * Save the stroke content and return it as a Bitmap.
   *
   * @return Bitmap of stroke content.
   */
  @Nullable
  public Bitmap saveStroke()
  {
    // glReadPixels reads whichever surface is current on this thread. Call this right after
    // drawStroke and before drawTemporary, which makes the temporary surface current. Returns null
    // when no stroke has been laid out yet, or when the last draw call was rejected and zeroed the
    // scales.
    logFunctionDbg("saveStroke");
    if (mStrokeWidth == 0 || mStrokeHeight == 0)
    {
      return null;
    }
    if (mScaleX == 0.0f || mScaleY == 0.0f)
    {
      return null;
    }

    // Reallocate mPixelBuf if needed
    final int newCapa = mStrokeWidth * mStrokeHeight * SIZE_OF_ARGB8;

    // Example: a 35 x 51 region needs 35 * 51 * 4 = 7140 bytes. A larger buffer from an earlier
    // read is kept.
    if (mPixelBuf != null && mPixelBuf.capacity() >= newCapa)
    {
      ((Buffer) mPixelBuf).position(0);  // Reset position (without erasing) before re-read
    }
    else
    {
      mPixelBuf = ByteBuffer.allocate(newCapa);    // Create a new buffer
    }

    // The bitmap is reused while its size matches. The returned instance is overwritten by the
    // next saveStroke and recycled by destroy. glReadPixels returns rows bottom-first, which puts
    // surface y = 0 on bitmap row 0. That matches the y-down view space laid out by the projection
    // in drawStrokeImpl, so no flip is needed. The shader writes premultiplied RGBA bytes, the
    // layout ARGB_8888 bitmaps hold in memory.
    if (mBitmap == null || mBitmap.getWidth() != mStrokeWidth || mBitmap.getHeight() != mStrokeHeight)
    {
      // Recreate mBitmap
      mBitmap = Bitmap.createBitmap(mStrokeWidth, mStrokeHeight, Bitmap.Config.ARGB_8888);
    }

    // Load readable pixels from GPU memory
    GLES30.glReadPixels(mStrokeX - mSurfaceX, mStrokeY - mSurfaceY, mStrokeWidth, mStrokeHeight,
      GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, mPixelBuf);

    // Copy to bitmap
    mBitmap.copyPixelsFromBuffer(mPixelBuf);
    return mBitmap;
  }

  /**
   * Save the temporary stroke content and return it as a Bitmap.
   *
   * @return Bitmap of temporary stroke content.
   */
  @Nullable
  public Bitmap saveTemporary()
  {
    // Reads the temporary surface, which is current only after drawTemporary. Returns null under
    // the same conditions as saveStroke.
    logFunctionDbg("saveTemporary");
    if (mTempStrokeWidth == 0 || mTempStrokeHeight == 0)
    {
      return null;
    }
    if (mScaleX == 0.0f || mScaleY == 0.0f)
    {
      return null;
    }

    // Reallocate mPixelBuf if needed
    final int newCapa = mTempStrokeWidth * mTempStrokeHeight * SIZE_OF_ARGB8;

    if (mPixelBuf != null && mPixelBuf.capacity() >= newCapa)
    {
      ((Buffer) mPixelBuf).position(0);  // Reset position (without erasing) before re-read
    }
    else
    {
      mPixelBuf = ByteBuffer.allocate(newCapa);    // Create a new buffer
    }
    if (mTempBitmap == null
      || mTempBitmap.getWidth() != mTempStrokeWidth
      || mTempBitmap.getHeight() != mTempStrokeHeight)
    {
      // Recreate mTempBitmap
      mTempBitmap = Bitmap.createBitmap(mTempStrokeWidth, mTempStrokeHeight, Bitmap.Config.ARGB_8888);
    }

    // Load readable pixels from GPU memory
    GLES30.glReadPixels(mTempStrokeX - mTempSurfaceX, mTempStrokeY - mTempSurfaceY,
      mTempStrokeWidth, mTempStrokeHeight,
      GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, mPixelBuf);

    // Copy to bitmap
    mTempBitmap.copyPixelsFromBuffer(mPixelBuf);
    return mTempBitmap;
  }

  /**
   * @return true if GLRenderer is already initialized, else false
   */
  public boolean isInitialized()
  {
    return mIsInitialized;
  }

  /**
   * Initialize the renderer instance.
   *
   * @param isReused If true, the stroke surface is made current again when it is reused for a
   * model stroke.
   * @param maxWidth A positive value indicating that the maximum size of the surface width.
   * Restrict content size when drawing off screen.
   * @param maxHeight A positive value indicating that the maximum size of the surface height.
   * Restrict content size when drawing off screen.
   * @param dpiX Display horizontal density (in dpi unit) that allow to select the internal render
   * scale (useless for the moment).
   * @param dpiY Display vertical density (in dpi unit) that allow to select the internal render
   * scale (useless for the moment).
   * @throws RuntimeException if initialization failed.
   */
  public void initialize(boolean isReused, int maxWidth, int maxHeight, float dpiX, float dpiY) throws RuntimeException
  {
    // At least one brush must be configured. dpiX and dpiY are only stored.
    logFunctionDbg("initialize");

    if (mIsInitialized)
    {
      throw new RuntimeException("GLRenderer.initialize: already initialized");
    }
    if (mBrushList.isEmpty())
    {
      throw new RuntimeException("GLRenderer.initialize: no brush configured");
    }

    // Reset internal indexes
    mPrevId = -2;
    // Zero sizes make the first drawStroke and drawTemporary allocate new pbuffers.
    mSurfaceWidth = 0;
    mSurfaceHeight = 0;
    mTempSurfaceWidth = 0;
    mTempSurfaceHeight = 0;

    mIsReused = isReused;
    mMaxWidth = maxWidth;
    mMaxHeight = maxHeight;
    mDpiX = dpiX;
    mDpiY = dpiY;

    // Get an EGLDisplay
    mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    if (mDisplay == EGL14.EGL_NO_DISPLAY)
    {
      throw new RuntimeException("GLRenderer.initialize: eglGetDisplay failed");
    }

    // Initialize EGL
    int[] version = new int[2];
    if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1))
    {
      throw new RuntimeException("GLRenderer.initialize: eglInitialize failed");
    }

    // Returned values
    int[] numConfigs = new int[1];

    // Specify the required configuration
    int[] configAttribs = {
      EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
      EGL14.EGL_RED_SIZE, 8,
      EGL14.EGL_GREEN_SIZE, 8,
      EGL14.EGL_BLUE_SIZE, 8,
      EGL14.EGL_ALPHA_SIZE, 8,
      EGL14.EGL_LEVEL, 0,
      EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
      EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
      EGL14.EGL_NONE
    };

    // Choose a config matching EGLConfig
    EGLConfig[] eglConfigs = new EGLConfig[1];
    EGL14.eglChooseConfig(mDisplay, configAttribs, 0, eglConfigs, 0, 1, numConfigs, 0);
    if (numConfigs[0] == 0)
    {
      // No configurations found
      throw new RuntimeException("GLRenderer.initialize: no configs found");
    }

    // Select the first one
    mConfig = eglConfigs[0];

    // Specify the OpenGL context to be created
    int[] contextAttributes = {
      EGL14.EGL_CONTEXT_CLIENT_VERSION, OPENGL_MAJOR_VERSION,
      EGL14.EGL_NONE
    };

    // Create OpenGL context
    mEglContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
    if (mEglContext == null || mEglContext.equals(EGL14.EGL_NO_CONTEXT))
    {
      throw new RuntimeException("GLRenderer.initialize: eglCreateContext failed");
    }

    // Eye at the origin looking down -z with +y up gives an identity view matrix, so mVPMatrix
    // equals the orthographic projection.
    Matrix.setLookAtM(mViewMatrix, 0, 0, 0, 0, 0, 0, -1, 0, 1, 0);

    // Only client-side vertex buffers are built here. Shaders and program are compiled on first
    // draw, once a surface and the context are current.
    mSquare = new Square();

    mIsInitialized = true;
  }

  /**
   * Terminate rendering instance and free all required resources.
   */
  public void destroy()
  {
    logFunctionDbg("destroy");
    if (!mIsInitialized)
    {
      return;
    }

    // end runs first: it unbinds and destroys both pbuffers and recycles the bitmaps handed out by
    // the save methods.
    end();

    mInstanceData4.destroy();
    mInstanceData1.destroy();

    mSquare.destroy();

    for (BrushData brushData : mBrushList)
    {
      brushData.destroy();
    }
    // The brush list is emptied, so brushes must be configured again before the next initialize.
    mBrushList.clear();

    EGL14.eglDestroyContext(mDisplay, mEglContext);
    EGL14.eglTerminate(mDisplay);

    mDisplay = null;
    mEglContext = null;
    mConfig = null;
    mSquare = null;

    mIsInitialized = false;
  }

  private static float square(float v)
  {
    return v * v;
  }

  private static double pointsSqDist(double x0, double y0, double x1, double y1)
  {
    final double dx = x1 - x0;
    final double dy = y1 - y0;
    return dx * dx + dy * dy;
  }

  private static void scaleRect(@NotNull RectF rect, float xScale, float yScale)
  {
    rect.left *= xScale;
    rect.top *= yScale;
    rect.right *= xScale;
    rect.bottom *= yScale;
  }

  // Each batch must be non-empty, with x, y, t and f of equal length. tilts and orientations must
  // be empty or match that length.
  private static boolean isValid(@NotNull InkPoints[] vInkPoints)
  {
    for (InkPoints pts : vInkPoints)
    {
      final int ptsLen = pts.x.length;
      if (ptsLen == 0 || pts.y.length != ptsLen || pts.t.length != ptsLen || pts.f.length != ptsLen
        || (pts.tilts.length != ptsLen && pts.tilts.length != 0)
        || (pts.orientations.length != ptsLen && pts.orientations.length != 0))
      {
        return false;
      }
    }
    return true;
  }

  private static boolean isValid(@NotNull ExtraBrushStyle style)
  {
    return style.strokeWidth >= MIN_STROKE_WIDTH
      && style.pressureSensitivity >= 0 && style.pressureSensitivity <= 1
      && style.tiltSensitivity >= 0 && style.tiltSensitivity <= 1;
  }

  @NotNull
  private static RectF computeBounds(@NotNull InkPoints inkPoints, int fromIdx, int exclusiveEndIdx, @NotNull RectF outRect)
  {
    // fromIdx is inclusive and exclusiveEndIdx exclusive, and the range must be non-empty.
    // Example: x = {5, 2, 9} over [1, 3) gives minX 2 and maxX 9.
    assert fromIdx >= 0;
    assert exclusiveEndIdx <= inkPoints.x.length && exclusiveEndIdx <= inkPoints.y.length;
    int length = exclusiveEndIdx - fromIdx;
    assert length > 0;

    float minX = inkPoints.x[fromIdx];
    float maxX = inkPoints.x[fromIdx];
    float minY = inkPoints.y[fromIdx];
    float maxY = inkPoints.y[fromIdx];

    for (int i = fromIdx + 1; i < exclusiveEndIdx; i++)
    {
      minX = Math.min(minX, inkPoints.x[i]);
      maxX = Math.max(maxX, inkPoints.x[i]);
      minY = Math.min(minY, inkPoints.y[i]);
      maxY = Math.max(maxY, inkPoints.y[i]);
    }

    outRect.set(minX, minY, maxX, maxY);
    return outRect;
  }

  @NotNull
  private static RectF computeBounds(@NotNull InkPoints[] vInkPoints, @NotNull RectF outRect)
  {
    // Seeded from the first point of the first batch, then covers every point of every batch.
    assert vInkPoints.length > 0;
    assert vInkPoints[0].x.length > 0;

    float minX = vInkPoints[0].x[0];
    float maxX = vInkPoints[0].x[0];
    float minY = vInkPoints[0].y[0];
    float maxY = vInkPoints[0].y[0];

    for (InkPoints inkPoints : vInkPoints)
    {
      for (int i = 0; i < inkPoints.x.length; i++)
      {
        minX = Math.min(minX, inkPoints.x[i]);
        maxX = Math.max(maxX, inkPoints.x[i]);
        minY = Math.min(minY, inkPoints.y[i]);
        maxY = Math.max(maxY, inkPoints.y[i]);
      }
    }

    outRect.set(minX, minY, maxX, maxY);
    return outRect;
  }

  @NotNull
  private static Rect intersectRects(
    float minLimX, float minLimY, float maxLimX, float maxLimY,
    @NotNull RectF bounds, float marginX, float marginY, @NotNull Rect outRect)
  {
    // Grow bounds by the margins
    bounds.inset(-marginX, -marginY);

    // bounds is modified in place. Rounding outward keeps partly covered pixels inside. Example:
    // (10.3, 20.7, 50.2, 60.1) with margin 5 becomes (5, 15, 56, 66).
    bounds.left = (float) Math.floor(bounds.left);
    bounds.top = (float) Math.floor(bounds.top);
    bounds.right = (float) Math.ceil(bounds.right);
    bounds.bottom = (float) Math.ceil(bounds.bottom);

    // Clamping to the limits can leave right < left or bottom < top for a stroke outside them;
    // callers raise the size to at least 1. With limits (0, 0, 40, 100), the example above gives
    // (5, 15, 40, 66).
    int leftX = (int) Math.max(minLimX, bounds.left);
    int topY = (int) Math.max(minLimY, bounds.top);
    int rightX = (int) Math.min(maxLimX, bounds.right);
    int bottomY = (int) Math.min(maxLimY, bounds.bottom);

    outRect.set(leftX, topY, rightX, bottomY);
    return outRect;
  }

  // Returns the surface position for a stroke in [strokePos; strokePos+strokeSize],
  // shifted according to lastPos, the position of the last stroke point.
  private static int adjustSurfacePosition(int surfaceSize, int strokeSize, int strokePos, int lastPos)
  {
    // Example: surface 128, stroke 40 at 100, so deltaWidth is 88. A last point at 130 or more
    // gives 100 - 9 = 91, leaving 79 px after the stroke. A last point at 110 or less gives 100 -
    // 79 = 21, leaving 79 px before it. Otherwise the result is 100 - 44 = 56. Surfaces under 64
    // are always centred.
    final int MinSurfaceSize = 64;
    final float PositionShiftRatio = 0.9f;
    final int deltaWidth = surfaceSize - strokeSize;  // Enough room for position shift

    if (surfaceSize >= MinSurfaceSize)
    {
      // Integer division: for a 40 px stroke the thresholds are strokePos + 30 and strokePos + 10.
      if (lastPos >= strokePos + 3 * strokeSize / 4)
      {
        // Keep room after the stroke if the last point is after 3/4 of the stroke
        return strokePos - Math.round((1 - PositionShiftRatio) * deltaWidth);
      }
      if (lastPos <= strokePos + strokeSize / 4)
      {
        // Keep room before the stroke if the last point is before 1/4 of the stroke
        return strokePos - Math.round(PositionShiftRatio * deltaWidth);
      }
    }

    return strokePos - deltaWidth / 2;  // Default is center
  }

  private static boolean hasPressureInfo(float @NotNull [] f)
  {
    // Only the first, middle and last samples are checked: all 1.0 or all 0.0 counts as no
    // pressure data. A one-sample array checks index 0 three times.
    final int len = f.length;
    assert (len != 0);

    final boolean noPressureInfo = false
      || f[0] == 1.0f && f[len / 2] == 1.0f && f[len - 1] == 1.0f
      || f[0] == 0.0f && f[len / 2] == 0.0f && f[len - 1] == 0.0f;

    return !noPressureInfo;
  }

  private static float computePressureOpacity(float pressure, @NotNull BrushData brushData, @NotNull ExtraBrushStyle style)
  {
    return computePressureOpacity(
      pressure,
      brushData.opacityMinPressure, brushData.opacityMaxPressure,
      brushData.amortizedPressureFactor,
      style.pressureSensitivity);
  }

  private static float computePressureOpacity(
    float pressure, float minPressure, float maxPressure,
    double pFactor, float pSensitivity)
  {
    // pressure^k - 0.5^k is zero at pressure 0.5, so the output is then the midpoint of the
    // min/max pair. With defaults 0.05 and 1.0, factor 1.5 and sensitivity 1: pressure 1 gives
    // 0.6464 * 0.95 + 0.525 = 1.139, and pressure 0 gives 0.189. Sensitivity 0 gives 0.525. The
    // result is not clamped.
    final float funcDelta = (float) (Math.pow(pressure, pFactor) - Math.pow(0.5, pFactor));

    final float alphaScale = (maxPressure - minPressure) * pSensitivity;
    final float alphaOffset = (minPressure + maxPressure) * 0.5f;

    return funcDelta * alphaScale + alphaOffset;
  }

  private static float computePressureScale(float pressure, @NotNull BrushData brushData, @NotNull ExtraBrushStyle style)
  {
    return computePressureScale(
      pressure,
      brushData.scaleMinPressure, brushData.scaleMaxPressure,
      brushData.amortizedPressureFactor,
      style.pressureSensitivity);
  }

  private static float computePressureScale(
    float pressure, float minPressure, float maxPressure,
    double pFactor, float pSensitivity)
  {
    // Same curve as the opacity one. With defaults 0.8 and 1.0, factor 1.5 and sensitivity 1:
    // pressure 1 gives 1.029, pressure 0.5 gives 0.9, and pressure 0 gives 0.829.
    final float funcDelta = (float) (Math.pow(pressure, pFactor) - Math.pow(0.5, pFactor));

    final float subToPressureScale = (maxPressure - minPressure) * pSensitivity;
    final float subToPressureOffset = (minPressure + maxPressure) * 0.5f;

    return funcDelta * subToPressureScale + subToPressureOffset;
  }

  private static float computeTiltOpacity(float tilt, @NotNull BrushData brushData, @NotNull ExtraBrushStyle style)
  {
    return computeTiltOpacity(
      tilt,
      brushData.tiltMaxThreshold, brushData.tiltFlatThreshold, brushData.tiltTipThreshold, brushData.tiltFlatOpacityFactor, brushData.tiltTipOpacityFactor,
      style.tiltSensitivity);
  }

  private static float computeTiltOpacity(
    float tilt,
    float maxT, float flatT, float tipT,
    float flatFactor, float tipFactor,
    float sensitivity)
  {
    // tilt and all thresholds are divided by pi/2, so they lie in [0, 1]. Flat branch with
    // defaults (flat 0.477, max 0.668, factor 0.25, sensitivity 1): at the max threshold, adjust
    // is 0.5625 and the result is 1 - 0.75 = 0.25, exactly the flat factor. Halfway gives 0.470.
    // Past the max threshold the result stays at the flat factor.
    if (tilt > flatT)
    {
      final float adjustTilt = tilt - flatT;
      final float margin = maxT - flatT;
      final float opacityFactor = Math.max(1 - flatFactor, 0) * sensitivity;
      // Opacity decreases as one minus a square root, down to the flat factor
      final float adjust = adjustTilt * square(opacityFactor) / margin;
      tilt = 1 - (float) Math.sqrt(adjust);
      tilt = Math.max(tilt, flatFactor);
    }
    else if (tilt < tipT)
    {
      // With the default factor 5 and sensitivity 1, the opacity multiplier rises linearly from 1
      // at the tip threshold to 5 at tilt 0. Halfway gives 3.
      final float adjustTilt = tipT - tilt;
      final float margin = tipT;
      tipFactor = Math.max(tipFactor - 1, 0);
      tipFactor *= sensitivity;
      // The amortization function is a simple reverse linear function that starts from 1 (zero factor at zero tilt) and goes up to the limit given by the tip factor
      tilt = 1 + tipFactor * adjustTilt / margin;
    }
    else
    {
      // when tilt is in range [tipT, flatT] we simply return 1
      tilt = 1;
    }
    return tilt;
  }

  private static float computeTiltScale(float tilt, @NotNull BrushData brushData, @NotNull ExtraBrushStyle style)
  {
    return computeTiltScale(
      tilt,
      brushData.tiltMaxThreshold, brushData.tiltFlatThreshold, brushData.tiltTipThreshold, brushData.tiltFlatScaleFactor, brushData.tiltTipScaleFactor,
      style.tiltSensitivity);
  }

  private static float computeTiltScale(
    float tilt,
    float maxT, float flatT, float tipT,
    float flatFactor, float tipFactor,
    float sensitivity)
  {
    // With the default flat factor 4 and sensitivity 1, the scale goes from 1 at the flat
    // threshold to 1 + 3 = 4 at the max threshold. Halfway gives 1.75. It keeps growing past the
    // max threshold; drawImpl caps the product at STAMP_MAX_SCALE.
    if (tilt > flatT)
    {
      final float adjustTilt = tilt - flatT;
      final float margin = maxT - flatT;
      flatFactor = Math.max(flatFactor - 1, 0);
      flatFactor *= sensitivity;
      // The amortization function is a quadratic function here that goes from one toward the limit given by the flat factor
      tilt = adjustTilt * (float) Math.sqrt(flatFactor) / margin;
      tilt = 1 + square(tilt);
    }
    else if (tilt < tipT)
    {
      // With the default tip factor 0.5 and sensitivity 1, the scale drops linearly from 1 at the
      // tip threshold to 0.5 at tilt 0. Halfway gives 0.75.
      final float adjustTilt = tipT - tilt;
      final float margin = tipT;
      tipFactor = Math.max(1 - tipFactor, 0);
      tipFactor *= sensitivity;
      // The amortization function is simply a linear function here
      tilt = adjustTilt * tipFactor / margin;
      tilt = 1 - tilt;
    }
    else
    {
      // when tilt is in range [tipT, flatT] we simply return 1
      tilt = 1;
    }
    return tilt;
  }

  private static float computeOffsettedOrientation(float orientation, float offset)
  {
    // Both inputs lie in [-pi, pi], so one wrap brings the difference back into range. Example:
    // orientation 3.0 with offset -1.0 gives 4.0 - 2pi = -2.283.
    orientation -= offset;
    if (orientation > MATH_PI)
    {
      orientation -= MATH_2_PI;
    }
    else if (orientation < -MATH_PI)
    {
      orientation += MATH_2_PI;
    }

    return orientation;
  }

  private static int loadShader(int type, @NotNull String shaderCode)
  {
    // Must run with a context current.
    final int shader = GLES30.glCreateShader(type);
    GLES30.glShaderSource(shader, shaderCode);
    GLES30.glCompileShader(shader);
    return shader;
  }

  //region DBG FUNCTIONS

  private static void logDbg(@NotNull String msg)
  {
  }

  private void logFunctionDbg(@NotNull String msg)
  {
  }

  private void debugStroke(
    @NotNull Canvas canvas, @NotNull Paint paint, @NotNull PointF dest,
    @NotNull Bitmap bitmap, float @NotNull [] transformValues, long strokeId)
  {
    // Debug overlay: the surface outline is drawn in cyan. The bitmap outline is green for a
    // stroke id, or alternating red and blue for model strokes. Width and alpha are restored
    // before the bitmap outline, and the colour at the end.
    final int savedColor = paint.getColor();
    final float savedWidth = paint.getStrokeWidth();
    final int savedAlpha = paint.getAlpha();
    final float transX = transformValues[MTRANS_X];
    final float transY = transformValues[MTRANS_Y];

    paint.setColor(Color.CYAN);
    paint.setStrokeWidth(7.0f);
    paint.setAlpha(savedAlpha / 3);

    float startX, startY;

    // Draw surface + offset
    startX = mSurfaceX + transX;
    startY = mSurfaceY + transY;
    canvas.drawLine(startX, startY, startX + mSurfaceWidth, startY, paint);
    canvas.drawLine(startX + mSurfaceWidth, startY, startX + mSurfaceWidth, startY + mSurfaceHeight, paint);
    canvas.drawLine(startX, startY, startX, startY + mSurfaceHeight, paint);
    canvas.drawLine(startX, startY + mSurfaceHeight, startX + mSurfaceWidth, startY + mSurfaceHeight, paint);

    if (strokeId != -1)
    {
      paint.setColor(Color.GREEN);
    }
    else
    {
      if (++mDbgCounter % 2 == 0)
      {
        paint.setColor(Color.RED);
      }
      else
      {
        paint.setColor(Color.BLUE);
      }
    }

    paint.setStrokeWidth(savedWidth);
    paint.setAlpha(savedAlpha);

    // Draw Bitmap from cursor point
    final float bitmapWidth = bitmap.getWidth();
    final float bitmapHeight = bitmap.getHeight();
    startX = dest.x;
    startY = dest.y;
    canvas.drawLine(startX, startY, startX + bitmapWidth, startY, paint);
    canvas.drawLine(startX + bitmapWidth, startY, startX + bitmapWidth, startY + bitmapHeight, paint);
    canvas.drawLine(startX, startY, startX, startY + bitmapHeight, paint);
    canvas.drawLine(startX, startY + bitmapHeight, startX + bitmapWidth, startY + bitmapHeight, paint);

    // Restore paint color
    paint.setColor(savedColor);
  }

  private static int mDbgCounter = 0;

  private void debugTemporary(@NotNull Canvas canvas, @NotNull Paint paint, @NotNull PointF dest, @NotNull Bitmap bitmap, float @NotNull [] transformValues)
  {
    // Debug overlay for the temporary pass: the surface in yellow and the bitmap in magenta.
    final int savedColor = paint.getColor();
    final float savedWidth = paint.getStrokeWidth();
    final int savedAlpha = paint.getAlpha();
    final float transX = transformValues[MTRANS_X];
    final float transY = transformValues[MTRANS_Y];

    paint.setColor(Color.YELLOW);
    paint.setStrokeWidth(7.0f);
    paint.setAlpha(savedAlpha / 3);

    float startX, startY;

    // Draw surface + offset
    startX = mTempSurfaceX + transX;
    startY = mTempSurfaceY + transY;
    canvas.drawLine(startX, startY, startX + mTempSurfaceWidth, startY, paint);
    canvas.drawLine(startX + mTempSurfaceWidth, startY, startX + mTempSurfaceWidth, startY + mTempSurfaceHeight, paint);
    canvas.drawLine(startX, startY, startX, startY + mTempSurfaceHeight, paint);
    canvas.drawLine(startX, startY + mTempSurfaceHeight, startX + mTempSurfaceWidth, startY + mTempSurfaceHeight, paint);

    paint.setColor(Color.MAGENTA);
    paint.setStrokeWidth(savedWidth);
    paint.setAlpha(savedAlpha);

    // Draw Bitmap from temporary point
    final float bitmapWidth = bitmap.getWidth();
    final float bitmapHeight = bitmap.getHeight();
    startX = dest.x;
    startY = dest.y;
    canvas.drawLine(startX, startY, startX + bitmapWidth, startY, paint);
    canvas.drawLine(startX + bitmapWidth, startY, startX + bitmapWidth, startY + bitmapHeight, paint);
    canvas.drawLine(startX, startY, startX, startY + bitmapHeight, paint);
    canvas.drawLine(startX, startY + bitmapHeight, startX + bitmapWidth, startY + bitmapHeight, paint);

    // Restore paint color
    paint.setColor(savedColor);
  }

  //endregion

  //region PRIVATE MEMBERS

  private final float[] mVPMatrix = new float[16];
  private final float[] mProjMatrix = new float[16];
  private final float[] mViewMatrix = new float[16];

  // x, y, scale and opacity go in the 4-float set and the stamp angle in the 1-float set. drawImpl
  // fills both in lockstep, so their lengths match.
  private final InstanceData mInstanceData4 = new InstanceData(4);
  private final InstanceData mInstanceData1 = new InstanceData(1);

  // List of configured brushes
  private final ArrayList<BrushData> mBrushList = new ArrayList<>();

  // Elements configured at initialization time
  private EGLDisplay mDisplay;
  private EGLConfig mConfig;
  private Square mSquare;                   // Global renderer
  private EGLContext mEglContext;           // OpenGL context

  // Data for storing writing
  private EGLSurface mSurface;              // write surface
  private EGLSurface mTempSurface;          // temporary surface

  private boolean mIsInitialized = false;   // current configuration state

  // -2 matches no id, not even the model id -1, so the first stroke after a reset is never
  // incremental.
  private long mPrevId = -2;                // last stroke id processed
  // Index of the last point that emitted a stamp on the stroke surface.
  private int mAlreadyDrawnIdx = 0;         // last processed point index

  // Stroke bounding box in the viewport space
  // X and Y relative to top-left corner of the viewport
  // Width and Height can not be equal to zero
  // Normal drawing surface must be equal or greater than the stroke size and restricted by the max value
  private int mStrokeX = 0;
  private int mStrokeY = 0;
  private int mStrokeWidth = 0;
  private int mStrokeHeight = 0;
  // Surface origin in view pixels; stroke coordinates minus these give pbuffer pixels, as
  // glReadPixels uses.
  private int mSurfaceX = 0;
  private int mSurfaceY = 0;
  private int mSurfaceWidth = 0;
  private int mSurfaceHeight = 0;

  // Temporary Stroke bounding box
  private int mTempStrokeX = 0;
  private int mTempStrokeY = 0;
  private int mTempStrokeWidth = 0;
  private int mTempStrokeHeight = 0;
  private int mTempSurfaceX = 0;
  private int mTempSurfaceY = 0;
  private int mTempSurfaceWidth = 0;
  private int mTempSurfaceHeight = 0;

  private boolean mIsReused = false;        // reuse pbuffer surface option

  // View size in pixels. The stroke surface may exceed it by one scaled stroke width; the
  // temporary surface may not.
  private int mMaxWidth = 0;               // maximum (virtual) viewport surface width
  private int mMaxHeight = 0;              // maximum (virtual) viewport surface height

  // Zero after a rejected draw call, which makes the save methods return null.
  private float mScaleX;                    // previous scale transform used during render
  private float mScaleY;                    // previous scale transform used during render
  private float mDpiX;
  private float mDpiY;

  // Store stroke content as a bitmap for a 'saveStroke'
  private ByteBuffer mPixelBuf;             // temporary buffer to copy surface content before producing a bitmap
  private Bitmap mBitmap;                                   // produced bitmap stroke result
  private Bitmap mTempBitmap;                               // produced bitmap temporary result

  // Temporary helper variables, to avoid memory reallocation
  private final PointF mCachedStrokePosition = new PointF();      // used per 'drawStroke'
  private final PointF mCachedTemporaryPosition = new PointF();    // used per 'drawTemporary'
  private final Rect mCachedRect = new Rect();
  private final RectF mCachedRectF = new RectF();
  // Attribute list for eglCreatePbufferSurface: width, height, EGL_NONE.
  private final int[] mCachedSurfaceAttributes = new int[5];

  //endregion

  //region PRIVATE DATA

  // Configuration and GL textures of a brush.
  private class BrushData
  {
    @NotNull
    public final String baseName;
    @NotNull
    public final Bitmap stampBitmap;
    @Nullable
    public final Bitmap backgroundBitmap;

    @NotNull
    public final DrawMethod drawMethod;

    public final double stampMinDistFactor;
    public final double stampMaxDistFactor;
    public final boolean isBackgroundMirrored;
    public final float defaultPressureSensitivity;

    public final float scaleMinPressure;
    public final float scaleMaxPressure;
    public final float opacityMinPressure;
    public final float opacityMaxPressure;
    public final float backgroundForcedOpacity;
    public final double amortizedPressureFactor;

    public final float tiltMaxThreshold;
    public final float tiltFlatThreshold;
    public final float tiltTipThreshold;
    public final float tiltFlatScaleFactor;
    public final float tiltTipScaleFactor;
    public final float tiltFlatOpacityFactor;
    public final float tiltTipOpacityFactor;

    public final float stampOrientation;

    /**
     * GL texture names, with -1 meaning not created. init creates them on first draw, and destroy
     * deletes them and resets them to -1.
     */
    public int[] stampUnit = new int[1];
    public int[] backgroundUnit = new int[1];

    BrushData(@NotNull String baseName, @NotNull Bitmap stampBitmap, @Nullable Bitmap backgroundBitmap, @NotNull ParameterSet config)
    {
      // All validation happens here, so configureBrush never registers an invalid brush. Only
      // 'stamp-reveal' can succeed. 'stamping' and unknown methods always throw, which is why the
      // final fields need assigning only in that branch.
      if (baseName.isEmpty())
      {
        throw new IllegalArgumentException("GLRenderer.configureBrush: baseName cannot be empty");
      }

      this.baseName = baseName;
      this.stampBitmap = stampBitmap;

      this.backgroundBitmap = backgroundBitmap;

      stampUnit[0] = -1;
      backgroundUnit[0] = -1;

      final String method = config.getString("draw-method");
      if (method.equals("stamping"))
      {
        drawMethod = DrawMethod.STAMPING;
      }
      else if (method.equals("stamp-reveal"))
      {
        drawMethod = DrawMethod.STAMP_REVEAL;
      }
      else      // this case is catched at the validation switch below
      {
        drawMethod = DrawMethod.UNKNOWN;
      }

      // Both distance factors are required for every draw method.
      stampMinDistFactor = config.getNumber("stamp-min-distance").doubleValue();
      stampMaxDistFactor = config.getNumber("stamp-max-distance").doubleValue();

      // Check values
      if (stampMinDistFactor < 0 || stampMinDistFactor > 10)
      {
        throw new IllegalArgumentException("GLRenderer.configureBrush: stamp-min-distance must belong to [0,10]");
      }
      if (stampMaxDistFactor < 0 || stampMaxDistFactor > 10)
      {
        throw new IllegalArgumentException("GLRenderer.configureBrush: stamp-max-distance must belong to [0,10]");
      }
      final boolean isStampDistUndefined = false
        || stampMinDistFactor > stampMaxDistFactor;
      if (isStampDistUndefined)
      {
        throw new IllegalArgumentException("GLRenderer.configureBrush: stamp-min-distance must be less than stamp-max-distance");
      }

      switch (drawMethod)
      {
        case STAMP_REVEAL:
        {
          if (backgroundBitmap == null)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: backgroundBitmap cannot be null for 'stamp-reveal' method");
          }
          isBackgroundMirrored = config.getBoolean("mirror-background");

          defaultPressureSensitivity = config.getNumber("default-pressure-sensitivity", 0.0f).floatValue();
          scaleMinPressure = config.getNumber("scale-min-pressure", SCALE_MIN_PRESSURE).floatValue();
          scaleMaxPressure = config.getNumber("scale-max-pressure", SCALE_MAX_PRESSURE).floatValue();
          opacityMinPressure = config.getNumber("opacity-min-pressure", OPACITY_MIN_PRESSURE).floatValue();
          opacityMaxPressure = config.getNumber("opacity-max-pressure", OPACITY_MAX_PRESSURE).floatValue();
          amortizedPressureFactor = config.getNumber("amortized-pressure-factor", AMORTIZED_PRESSURE_FACTOR).floatValue();

          // Dividing by pi/2 maps [0, pi/2] onto [0, 1], the same normalization drawImpl applies
          // to pen tilts. The default 1.05 rad becomes 0.668.
          tiltMaxThreshold = config.getNumber("tilt-max-angle-threshold", TILT_MAX_THRESHOLD).floatValue() / MATH_PI_2;
          tiltFlatThreshold = config.getNumber("tilt-flat-angle-threshold", TILT_FLAT_THRESHOLD).floatValue() / MATH_PI_2;
          tiltTipThreshold = config.getNumber("tilt-tip-angle-threshold", TILT_TIP_THRESHOLD).floatValue() / MATH_PI_2;
          tiltFlatScaleFactor = config.getNumber("tilt-flat-scale-factor", TILT_FLAT_SCALE_FACTOR).floatValue();
          tiltTipScaleFactor = config.getNumber("tilt-tip-scale-factor", TILT_TIP_SCALE_FACTOR).floatValue();
          tiltFlatOpacityFactor = config.getNumber("tilt-flat-opacity-factor", TILT_FLAT_OPACITY_FACTOR).floatValue();
          tiltTipOpacityFactor = config.getNumber("tilt-tip-opacity-factor", TILT_TIP_OPACITY_FACTOR).floatValue();

          stampOrientation = config.getNumber("stamp-original-orientation", 0.0).floatValue();

          backgroundForcedOpacity = config.getNumber("background-forced-opacity", BACKGROUND_FORCED_OPACITY).floatValue();

          // Extra checks
          if (defaultPressureSensitivity < 0 || defaultPressureSensitivity > 1)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: default-pressure-sensitivity must belong to [0,1]");
          }
          if (scaleMinPressure <= 0 || scaleMinPressure > 10)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: scale-min-pressure must belong to ]0,10]");
          }
          if (scaleMaxPressure <= 0 || scaleMaxPressure > 10)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: scale-max-pressure must belong to ]0,10]");
          }
          boolean isRangeUndefined = false;
          isRangeUndefined |= scaleMinPressure > scaleMaxPressure;
          if (isRangeUndefined)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: scale-min-pressure must be less than scale-max-pressure");
          }
          if (opacityMinPressure <= 0 || opacityMinPressure > 1)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: opacity-min-pressure must belong to ]0,1]");
          }
          if (opacityMaxPressure <= 0 || opacityMaxPressure > 1)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: opacity-max-pressure must belong to ]0,1]");
          }
          isRangeUndefined = false;
          isRangeUndefined |= opacityMinPressure > opacityMaxPressure;
          if (isRangeUndefined)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: opacity-min-pressure must be less than opacity-max-pressure");
          }
          if (amortizedPressureFactor <= 0 || amortizedPressureFactor > 10)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: amortized-pressure-factor must belong to ]0,10]");
          }
          // These limits are in normalized units, where 1 stands for pi/2.
          if (tiltMaxThreshold < 0 || tiltMaxThreshold > 1)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: tilt-max-angle-threshold must belong to [0,PI/2]");
          }
          if (tiltFlatThreshold < 0 || tiltFlatThreshold > 1)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: tilt-flat-angle-threshold must belong to [0,PI/2]");
          }
          if (tiltTipThreshold < 0 || tiltTipThreshold > 1)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: tilt-tip-angle-threshold must belong to [0,PI/2]");
          }
          isRangeUndefined = false;
          isRangeUndefined |= tiltFlatThreshold > tiltMaxThreshold;
          if (isRangeUndefined)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: tilt-flat-angle-threshold must be less than tilt-max-angle-threshold");
          }
          isRangeUndefined = false;
          isRangeUndefined |= tiltTipThreshold > tiltFlatThreshold;
          if (isRangeUndefined)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: tilt-tip-angle-threshold must be less than tilt-flat-angle-threshold");
          }
          if (tiltFlatScaleFactor < 1 || tiltFlatScaleFactor > 10)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: tilt-flat-scale-factor must belong to [1,10]");
          }
          if (tiltTipScaleFactor <= 0 || tiltTipScaleFactor > 1)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: tilt-tip-scale-factor must belong to ]0,1]");
          }
          if (tiltFlatOpacityFactor <= 0 || tiltFlatOpacityFactor > 1)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: tilt-flat-opacity-factor must belong to ]0,1]");
          }
          if (tiltTipOpacityFactor < 1 || tiltTipOpacityFactor > 10)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: tilt-tip-opacity-factor must belong to [1,10]");
          }
          if (stampOrientation < -MATH_PI || stampOrientation > MATH_PI)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: stamp-original-orientation must belong to [-PI,PI]");
          }
          if (backgroundForcedOpacity <= 0 || backgroundForcedOpacity > 1)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: background-forced-opacity must belong to ]0,1]");
          }
        }
        break;

        case STAMPING:
        {
          if (backgroundBitmap != null)
          {
            throw new IllegalArgumentException("GLRenderer.configureBrush: backgroundBitmap must be null for 'stamping' method");
          }
          isBackgroundMirrored = false;

          // Always throws once the background check passes.
          throw new IllegalArgumentException("GLRenderer.configureBrush: stamping draw method not implemented yet");
        }

        default:
        {
          throw new IllegalArgumentException("GLRenderer.configureBrush: unknown draw-method: " + method);
        }
      }
    }

    public void init()
    {
      logFunctionDbg("BrushData.init: " + baseName);
      // Needs the context current. The stamp goes to texture unit 0 and the background to unit 1,
      // matching the sampler values set in Square.preDraw.
      if (stampUnit[0] == -1)
      {
        // Create a texture
        GLES30.glGenTextures(stampUnit.length, stampUnit, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, stampUnit[0]);

        // Setup tri-linear filtering.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);

        // Load the bitmap into the bound texture.
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, stampBitmap, 0);

        // Generates mipmap.
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
      }
      if (backgroundBitmap != null && backgroundUnit[0] == -1)
      {
        // Mirrored repeat makes neighbouring background tiles meet at matching edges; plain repeat
        // tiles the image as is.
        final int wrapS = isBackgroundMirrored
          ? GLES30.GL_MIRRORED_REPEAT
          : GLES30.GL_REPEAT;
        final int wrapT = isBackgroundMirrored
          ? GLES30.GL_MIRRORED_REPEAT
          : GLES30.GL_REPEAT;

        // Create a texture
        GLES30.glGenTextures(backgroundUnit.length, backgroundUnit, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, backgroundUnit[0]);

        // Setup tri-linear filtering.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);

        // Set the repeating state.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, wrapS);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, wrapT);

        // Load the bitmap into the bound texture.
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, backgroundBitmap, 0);

        // Generates mipmap.
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
      }
    }

    public void destroy()
    {
      logFunctionDbg("BrushData.destroy: " + baseName);
      // Only created textures are deleted, so a second call deletes nothing.
      if (backgroundUnit[0] != -1)
      {
        GLES30.glDeleteTextures(backgroundUnit.length, backgroundUnit, 0);
        backgroundUnit[0] = -1;
      }
      if (stampUnit[0] != -1)
      {
        GLES30.glDeleteTextures(stampUnit.length, stampUnit, 0);
        stampUnit[0] = -1;
      }
    }
  }

  // Retrieve the first configured brush whose base name is contained in the given name.
  @Nullable
  private BrushData getBrushData(@NotNull String baseName)
  {
    // List order decides when several configured base names are contained in baseName: the
    // earliest configured wins. "pen-v2" matches a brush configured as "pen".
    for (BrushData brushData : mBrushList)
    {
      if (baseName.contains(brushData.baseName))
      {
        return brushData;
      }
    }
    return null;
  }

  // Data used to gather instance properties and to create its drawable form.
  private static class InstanceData
  {
    public final int FloatPerInstance;

    /**
     * length and capacity count instances, not floats.
     */
    private static int GROWTH_FACTOR = 2;
    private FloatBuffer mBuffer;
    private int mCapacity = 0;
    public int length = 0;

    //region CTOR

    InstanceData(int floatPerInstance)
    {
      assert floatPerInstance >= 1 && floatPerInstance <= 4;
      FloatPerInstance = floatPerInstance;
    }

    //endregion

    public FloatBuffer getBuffer()
    {
      return mBuffer;
    }

    public void clear()
    {
      // Before the first grow the buffer is null and length is already 0.
      if (mBuffer != null)
      {
        ((Buffer) mBuffer).clear();
        length = 0;
      }
    }

    public void destroy()
    {
      mBuffer = null;
      mCapacity = 0;
      length = 0;
    }

    // A very basic dynamic array implementation that doubles its internal vector size
    // as needed.
    public void pushBack(float v0, float v1, float v2, float v3)
    {
      assert FloatPerInstance == 4;

      // Grows only when full, keeping the existing instances.
      if (length == mCapacity)
      {
        grow();
      }

      mBuffer.put(v0);
      mBuffer.put(v1);
      mBuffer.put(v2);
      mBuffer.put(v3);
      ++length;
    }

    public void pushBack(float v0)
    {
      assert FloatPerInstance == 1;

      if (length == mCapacity)
      {
        grow();
      }

      mBuffer.put(v0);
      ++length;
    }

    private void grow()
    {
      // Capacity goes 0, 8, 16, 32 instances and so on. GL reads this buffer directly from native
      // memory, hence a direct buffer in native byte order.
      final int newCapacity = Math.max(mCapacity, 4) * GROWTH_FACTOR;
      ByteBuffer bb = ByteBuffer.allocateDirect(newCapacity * FloatPerInstance * SIZE_OF_FLOAT);
      bb.order(ByteOrder.nativeOrder());
      FloatBuffer newBuffer = bb.asFloatBuffer();
      ((Buffer) newBuffer).position(0);
      // grow is only called when full, so copying the whole old buffer leaves the write position
      // right after the last instance. Example: 8 instances of 4 floats leave it at float 32.
      if (length > 0)
      {
        ((Buffer) mBuffer).position(0);
        newBuffer.put(mBuffer);
      }

      mBuffer = newBuffer;
      mCapacity = newCapacity;
    }
  }

  private static class Square
  {
    // Number of coordinates per vertex
    private static final int COORDS_PER_VERTEX = 2;
    private static final int VERTEX_STRIDE = COORDS_PER_VERTEX * SIZE_OF_FLOAT;

    /**
     * Unit quad spanning [-1, 1], drawn as a 4-vertex triangle strip. The vertex shader multiplies
     * it by the instance scale, so a stamp of scale s covers 2s by 2s surface pixels.
     */
    private final static float[] SquareCoords = {
      -1.0f, -1.0f,
      1.0f, -1.0f,
      -1.0f, 1.0f,
      1.0f, 1.0f,
    };
    /**
     * Combined with the 1 - y flip in the vertex shader, vertices at y = -1 sample texture row 0,
     * the stamp bitmap's top row. Since low y ends up at the top of the saved bitmap, the stamp
     * appears upright before rotation.
     */
    private final static float[] StampCoords = {
      0.0f, 1.0f,
      1.0f, 1.0f,
      0.0f, 0.0f,
      1.0f, 0.0f,
    };

    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mStampCoordsBuffer;

    private int mProgram_StampReveal = -1;
    private int mVertexShader_Stamp = -1;
    private int mFragmentShader_StampReveal = -1;

    private int mPositionHandle = -1;
    private int mInstanceDataHandle4 = -1;
    private int mInstanceDataHandle1 = -1;
    private int mVPMatrixHandle = -1;
    private int mColorHandle = -1;

    private int mStampPositionHandle = -1;
    private int mStampUniformHandle = -1;
    private int mTexOffsetHandle = -1;
    private int mTexInvScaleHandle = -1;
    private int mTexUniformHandle = -1;

    private final int[] mInstanceVBO = new int[2];

    //region CTOR

    public Square()
    {
      // Convert to OpenGL buffers

      // Creates square
      ByteBuffer bb = ByteBuffer.allocateDirect(SquareCoords.length * SIZE_OF_FLOAT);
      bb.order(ByteOrder.nativeOrder());
      mVertexBuffer = bb.asFloatBuffer();
      mVertexBuffer.put(SquareCoords);
      ((Buffer) mVertexBuffer).position(0);

      // Creates stamp coordinates.
      bb = ByteBuffer.allocateDirect(StampCoords.length * SIZE_OF_FLOAT);
      bb.order(ByteOrder.nativeOrder());
      mStampCoordsBuffer = bb.asFloatBuffer();
      mStampCoordsBuffer.put(StampCoords);
      ((Buffer) mStampCoordsBuffer).position(0);

      // -1 marks GL objects not created yet; reinit creates them once a context is current.
      mProgram_StampReveal = -1;

      mVertexShader_Stamp = -1;
      mFragmentShader_StampReveal = -1;

      mInstanceVBO[0] = -1;
    }

    //endregion

    private final static String VertexShader_Stamp = "" +
      "uniform mat4 uVPMatrix;" +
      "attribute vec2 aPosition;" +
      "attribute vec2 aStampCoord;" +
      "attribute vec4 aInstanceData4;" +    // (x,y,scale,opacity)
      "attribute float aInstanceData1;" +   // (angle)
      "varying vec2 vStampCoord;" +
      "varying float vOpacity;" +
      "void main() {" +
      "vec2 translation = vec2(aInstanceData4.x, aInstanceData4.y);" +
      "float cos_ = cos(aInstanceData1);" +
      "float sin_ = sin(aInstanceData1);" +
      "mat2 rotate = mat2(cos_, sin_, -sin_, cos_);" +
      "vec2 position = rotate * aPosition * aInstanceData4.z + translation;" +
      "gl_Position = uVPMatrix * vec4(position.x, position.y, 0.0, 1.0);" +
      "vStampCoord = vec2(aStampCoord.x, (1. - (aStampCoord.y)));" +
      "vOpacity = aInstanceData4.w;" +
      "}";

    /**
     * The background is sampled by window position, not by stamp coordinates, so a moving stamp
     * reveals a fixed background. Only the red channels of stamp and background are used as
     * coverage. The result is cut to zero below SHADER_MIN_OPACITY, then premultiplied for the
     * ONE, ONE_MINUS_SRC_ALPHA blend. SHADER_MIN_OPACITY is pasted into the source as text, so it
     * must stay a valid GLSL float literal.
     */
    private final static String FragmentShader_StampReveal =
      "precision highp float;" +
        "uniform vec4 uColor;" +
        "uniform sampler2D uStamp;" +
        "uniform sampler2D uTex;" +
        "uniform vec2 uTexOffset;" +
        "uniform vec2 uTexInvScale;" +    // Background texture size in surface pixels
        "varying vec2 vStampCoord;" +
        "varying float vOpacity;" +
        "void main() {" +
        "vec4 stamp = texture2D(uStamp, vStampCoord);" +
        "vec4 tex = texture2D(uTex, (gl_FragCoord.xy - uTexOffset) / uTexInvScale);" +
        "tex.a = vOpacity * uColor.a * tex.r;" +
        "tex.rgb = uColor.rgb;" +
        "gl_FragColor = tex;" +
        "gl_FragColor.a *= stamp.r;" +
        "if (gl_FragColor.a < " + SHADER_MIN_OPACITY + ") gl_FragColor.a = 0.0;" +
        "gl_FragColor.rgb *= gl_FragColor.a;" +
        "}";

    //region INIT GLSL FUNCTIONS

    public void reinit(@NotNull DrawMethod drawMethod)
    {
      // Compiles and links on first use only and looks up the handles once. Only 'stamp-reveal' is
      // drawable.
      switch (drawMethod)
      {
        //region STAMP REVEAL

        case STAMP_REVEAL:
        {
          // Create shaders
          if (mVertexShader_Stamp == -1)
          {
            mVertexShader_Stamp = loadShader(GLES30.GL_VERTEX_SHADER, VertexShader_Stamp);
          }
          if (mFragmentShader_StampReveal == -1)
          {
            mFragmentShader_StampReveal = loadShader(GLES30.GL_FRAGMENT_SHADER, FragmentShader_StampReveal);
          }

          if (mProgram_StampReveal == -1)
          {
            mProgram_StampReveal = GLES30.glCreateProgram();

            // Add the vertex and fragment shaders to program
            GLES30.glAttachShader(mProgram_StampReveal, mVertexShader_Stamp);
            GLES30.glAttachShader(mProgram_StampReveal, mFragmentShader_StampReveal);
            GLES30.glLinkProgram(mProgram_StampReveal);

            // Retrieve global attributes/uniforms handles
            mPositionHandle = GLES30.glGetAttribLocation(mProgram_StampReveal, "aPosition");
            mInstanceDataHandle4 = GLES30.glGetAttribLocation(mProgram_StampReveal, "aInstanceData4");
            mInstanceDataHandle1 = GLES30.glGetAttribLocation(mProgram_StampReveal, "aInstanceData1");
            mVPMatrixHandle = GLES30.glGetUniformLocation(mProgram_StampReveal, "uVPMatrix");
            mColorHandle = GLES30.glGetUniformLocation(mProgram_StampReveal, "uColor");

            mStampPositionHandle = GLES30.glGetAttribLocation(mProgram_StampReveal, "aStampCoord");
            mStampUniformHandle = GLES30.glGetUniformLocation(mProgram_StampReveal, "uStamp");
            mTexOffsetHandle = GLES30.glGetUniformLocation(mProgram_StampReveal, "uTexOffset");
            mTexInvScaleHandle = GLES30.glGetUniformLocation(mProgram_StampReveal, "uTexInvScale");
            mTexUniformHandle = GLES30.glGetUniformLocation(mProgram_StampReveal, "uTex");
          }
          break;
        }

        //endregion

        //region STAMPING

        case STAMPING:
        {
          throw new RuntimeException(
            "GLRenderer.draw: draw-method not supported: " + drawMethod.toString());
        }

        //endregion

        default:
        {
          throw new RuntimeException(
            "GLRenderer.draw: draw-method not supported: " + drawMethod.toString());
        }
      }
    }

    //endregion

    public void destroy()
    {
      if (mInstanceVBO[0] != -1)
      {
        GLES30.glDeleteBuffers(mInstanceVBO.length, mInstanceVBO, 0);
        mInstanceVBO[0] = -1;
      }

      if (mVertexShader_Stamp != -1)
      {
        GLES30.glDeleteShader(mVertexShader_Stamp);
        mVertexShader_Stamp = -1;
      }
      if (mFragmentShader_StampReveal != -1)
      {
        GLES30.glDeleteShader(mFragmentShader_StampReveal);
        mFragmentShader_StampReveal = -1;
      }

      if (mProgram_StampReveal != -1)
      {
        GLES30.glDeleteProgram(mProgram_StampReveal);
        mProgram_StampReveal = -1;
      }
    }

    public void preDraw(float xTexOff, float yTexOff, float xTexScale, float yTexScale, @NotNull BrushData brushData, @NotNull Paint paint)
    {
      // drawImpl passes (-surfaceX, -surfaceY) as the texture offset. gl_FragCoord minus that
      // offset is therefore the view-space pixel, and the background stays put when the surface
      // moves or is reallocated. The tile size is the background bitmap size times the zoom
      // factor, so tiles scale with the view.
      switch (brushData.drawMethod)
      {
        //region STAMP REVEAL

        case STAMP_REVEAL:
        {
          // Add program to OpenGL environment
          GLES30.glUseProgram(mProgram_StampReveal);

          // Prepare the triangle coordinate data
          GLES30.glEnableVertexAttribArray(mPositionHandle);
          GLES30.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES30.GL_FLOAT, false, VERTEX_STRIDE, mVertexBuffer);

          GLES30.glEnableVertexAttribArray(mStampPositionHandle);
          GLES30.glVertexAttribPointer(mStampPositionHandle, COORDS_PER_VERTEX, GLES30.GL_FLOAT, false, VERTEX_STRIDE, mStampCoordsBuffer);

          // Configure stamp texture
          GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
          GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, brushData.stampUnit[0]);
          GLES30.glUniform1i(mStampUniformHandle, 0);

          // Configure background texture (if required)
          if (brushData.backgroundBitmap != null)
          {
            GLES30.glUniform2f(mTexOffsetHandle, xTexOff, yTexOff);
            GLES30.glUniform2f(mTexInvScaleHandle,
              brushData.backgroundBitmap.getWidth() * xTexScale,
              brushData.backgroundBitmap.getHeight() * yTexScale);

            // Configure texture unit
            GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, brushData.backgroundUnit[0]);
            GLES30.glUniform1i(mTexUniformHandle, 1);
          }

          // Set Pen color in shader
          final int iColor = paint.getColor();
          final float r = Color.red(iColor) / 255.0f;
          final float g = Color.green(iColor) / 255.0f;
          final float b = Color.blue(iColor) / 255.0f;
          final float a = Color.alpha(iColor) / 255.0f;
          GLES30.glUniform4f(mColorHandle, r, g, b, a);

          // Premultiplied "over" blending, matching the premultiplied output of the fragment
          // shader.
          GLES30.glEnable(GLES30.GL_BLEND);
          GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);

          break;
        }

        //endregion

        //region STAMPING

        case STAMPING:
        {
          throw new RuntimeException(
            "GLRenderer.draw: draw-method not supported: " + brushData.drawMethod.toString());
        }

        //endregion

        default:
        {
          throw new RuntimeException(
            "GLRenderer.draw: draw-method not supported: " + brushData.drawMethod.toString());
        }
      }
    }

    public void postDraw()
    {
      // Undoes the blend and per-vertex attribute state set by preDraw.
      GLES30.glDisable(GLES30.GL_BLEND);

      // Disable vertex attributes
      GLES30.glDisableVertexAttribArray(mStampPositionHandle);
      GLES30.glDisableVertexAttribArray(mPositionHandle);
    }

    /**
     * Per instance, the vertex shader rotates the quad by the angle from the 1-float set and
     * scales it by z. It then moves the quad to (x, y) in surface pixels and passes w on as
     * opacity. Both instance sets must hold the same number of entries.
     */
    public void draw(float @NotNull [] vpMatrix, @NotNull InstanceData instanceData, @Nullable InstanceData instanceDataExtended)
    {
      assert instanceData.FloatPerInstance == 4;

      ((Buffer) instanceData.getBuffer()).position(0);
      // A fresh VBO is uploaded for every draw and deleted at the end. glVertexAttribPointer
      // records the buffer bound at call time, so unbinding GL_ARRAY_BUFFER afterwards does not
      // detach it.
      GLES30.glGenBuffers(1, mInstanceVBO, 0);
      GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mInstanceVBO[0]);
      GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER,
        instanceData.FloatPerInstance * SIZE_OF_FLOAT * instanceData.length,
        instanceData.getBuffer(),
        GLES30.GL_STATIC_DRAW);
      GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

      GLES30.glEnableVertexAttribArray(mInstanceDataHandle4);
      GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mInstanceVBO[0]);
      GLES30.glVertexAttribPointer(mInstanceDataHandle4,
        instanceData.FloatPerInstance,
        GLES30.GL_FLOAT, false,
        instanceData.FloatPerInstance * SIZE_OF_FLOAT, 0);
      GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
      // Divisor 1 advances this attribute once per instance rather than once per vertex.
      GLES30.glVertexAttribDivisor(mInstanceDataHandle4, 1);

      if (instanceDataExtended != null)
      {
        assert instanceDataExtended.FloatPerInstance == 1;

        ((Buffer) instanceDataExtended.getBuffer()).position(0);
        GLES30.glGenBuffers(1, mInstanceVBO, 1);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mInstanceVBO[1]);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER,
          instanceDataExtended.FloatPerInstance * SIZE_OF_FLOAT * instanceDataExtended.length,
          instanceDataExtended.getBuffer(),
          GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        GLES30.glEnableVertexAttribArray(mInstanceDataHandle1);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mInstanceVBO[1]);
        GLES30.glVertexAttribPointer(mInstanceDataHandle1,
          instanceDataExtended.FloatPerInstance,
          GLES30.GL_FLOAT, false,
          instanceDataExtended.FloatPerInstance * SIZE_OF_FLOAT, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glVertexAttribDivisor(mInstanceDataHandle1, 1);
      }

      GLES30.glUniformMatrix4fv(mVPMatrixHandle, 1, false, vpMatrix, 0);
      // Draws 4 vertices per instance, once for each of instanceData.length instances.
      GLES30.glDrawArraysInstanced(GLES30.GL_TRIANGLE_STRIP, 0, SquareCoords.length / COORDS_PER_VERTEX, instanceData.length);

      // Disable vertex attributes
      GLES30.glDisableVertexAttribArray(mInstanceDataHandle4);
      if (instanceDataExtended != null)
      {
        GLES30.glDisableVertexAttribArray(mInstanceDataHandle1);
      }

      // -1 tells destroy that no buffer is pending, and 0 is a name that delete skips.
      GLES30.glDeleteBuffers(mInstanceVBO.length, mInstanceVBO, 0);
      mInstanceVBO[0] = -1;
      mInstanceVBO[1] = 0;
    }
  }

  //endregion

  //region PUBLIC MEMBER FUNCTIONS

  public GLRenderer()
  {
    logFunctionDbg("GLRenderer");
    // Throws when no OpenGL ES 3 context can be created; the probe result is cached.
    if (!isDeviceSupported())
    {
      throw new RuntimeException("GLRenderer: device is not supported");
    }
  }

  private static synchronized boolean isOpenGL3Supported()
  {
    // Try to minimize instance creation
    if (mDeviceSupported > -1)
    {
      return mDeviceSupported != 0;
    }

    logDbg("isOpenGL3Supported");
    EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    if (display == EGL14.EGL_NO_DISPLAY)
    {
      // Failures before a config is chosen are not cached, so a later call probes again.
      return false;
    }

    // Initialize EGL
    int[] version = new int[2];
    if (!EGL14.eglInitialize(display, version, 0, version, 1))
    {
      return false;
    }

    // Specify the required configuration
    int[] configAttributes = {
      EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
      EGL14.EGL_RED_SIZE, 8,
      EGL14.EGL_GREEN_SIZE, 8,
      EGL14.EGL_BLUE_SIZE, 8,
      EGL14.EGL_ALPHA_SIZE, 8,
      EGL14.EGL_LEVEL, 0,
      EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
      EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
      EGL14.EGL_NONE
    };

    // Returned values
    int[] numConfigs = new int[1];

    // Choose a config matching EGLConfig
    EGLConfig[] eglConfigs = new EGLConfig[1];
    EGL14.eglChooseConfig(display, configAttributes, 0, eglConfigs, 0, eglConfigs.length, numConfigs, 0);
    if (numConfigs[0] == 0)
    {
      mDeviceSupported = 0;
      // No configurations found
      EGL14.eglTerminate(display);
      return false;
    }

    // Select the first one
    EGLConfig config = eglConfigs[0];

    // Specify the OpenGL context to be created
    int[] contextAttributes = {
      EGL14.EGL_CONTEXT_CLIENT_VERSION, OPENGL_MAJOR_VERSION,
      EGL14.EGL_NONE
    };

    // Create OpenGL context
    EGLContext eglContext = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);

    // A failed creation returns EGL_NO_CONTEXT. The probe's context and display are released.
    mDeviceSupported = (eglContext != null && !eglContext.equals(EGL14.EGL_NO_CONTEXT)) ? 1 : 0;
    if (mDeviceSupported != 0)
    {
      EGL14.eglDestroyContext(display, eglContext);
    }
    EGL14.eglTerminate(display);

    return mDeviceSupported != 0;
  }

  private static int mDeviceSupported = -1;

  //endregion

  //region PRIVATE MEMBER FUNCTIONS

  private void beginStroke(
    int lastX, int lastY, int groupCount,
    @NotNull RectF viewSpaceBounds, float transX, float transY,
    float usedWidth, long strokeId)
  {
    // The size limit is the view [0, max] expressed in view space. A view point v is shown at v +
    // trans, so the limit spans [-trans, -trans + max]. Example: transX -200 and mMaxWidth 1080
    // limit the stroke to x in [200, 1280].
    logFunctionDbg("beginStroke: " + strokeId);

    // Compute surface position and size of each member-data
    // Maximum size of a surface is given by the following definitions
    final Rect surfaceViewport = intersectRects(
      -transX, -transY,
      -transX + mMaxWidth, -transY + mMaxHeight,
      viewSpaceBounds,
      usedWidth * MARGIN_STROKE_WIDTH_FACTOR * mScaleX,
      usedWidth * MARGIN_STROKE_WIDTH_FACTOR * mScaleY,
      mCachedRect);
    // Bigger maximum viewport to not trunc the stroke
    final int newMaxWidth = (int) Math.ceil(mMaxWidth + usedWidth * mScaleX);
    final int newMaxHeight = (int) Math.ceil(mMaxHeight + usedWidth * mScaleY);

    // Reset required data
    mStrokeX = surfaceViewport.left;
    // The surface may exceed the view by one scaled stroke width. Example: mMaxWidth 1080 with
    // width 4 at scale 2 allows 1088.
    mStrokeY = surfaceViewport.top;
    mStrokeWidth = surfaceViewport.width();     // margin included
    mStrokeHeight = surfaceViewport.height();   // margin included

    // Prevent Width or Height from being equal to zero
    mStrokeWidth = Math.max(Math.min(mStrokeWidth, newMaxWidth), 1);
    mStrokeHeight = Math.max(Math.min(mStrokeHeight, newMaxHeight), 1);

    // Id -1 marks a model stroke: always drawn completely, never shifted, and placed at the stroke
    // origin.
    final boolean isModel = strokeId == -1;
    // Incremental means the same id as the previous call and new points beyond the last stamped
    // index. A shorter or equal point list forces a full redraw.
    final boolean isIncremental = strokeId == mPrevId && mAlreadyDrawnIdx < groupCount;
    final boolean canBeReused = mStrokeWidth <= mSurfaceWidth && mStrokeHeight <= mSurfaceHeight;
    final boolean canUseSamePos =
      (mSurfaceX <= mStrokeX && mSurfaceY <= mStrokeY) &&
        (mSurfaceX + mSurfaceWidth >= mStrokeX + mStrokeWidth &&
          mSurfaceY + mSurfaceHeight >= mStrokeY + mStrokeHeight);

    // Recorded before any branch returns, so the next call compares against this id.
    mPrevId = strokeId;           // prepare next rendering

    if (mSurface != null)
    {
      if (isModel)
      {
        mSurfaceX = mStrokeX;
        mSurfaceY = mStrokeY;

        if (canBeReused)
        {
          if (mIsReused)
          {
            EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mEglContext);
          }
          // Reusing the surface for a model stroke still restarts from index 0, so drawStrokeImpl
          // clears it first.
          mAlreadyDrawnIdx = 0;
          logDbg("Model - Reuse for: " + strokeId +
            " [" + mStrokeWidth + ", " + mStrokeHeight + "]" +
            " <= [" + mSurfaceWidth + ", " + mSurfaceHeight + "]");
          return;
        }

        logDbg("Model - Begin for: " + strokeId +
          " [" + mStrokeWidth + ", " + mStrokeHeight + "]");
      }
      // Optimization - we can reuse the current surface if
      //   not the first drawing of the stroke and reuse incremental points compute
      //   and the stroke is not outside of the current surface
      else if (!isIncremental || !canBeReused)
      {
        // Zero sizes force the growth steps below to allocate a new pbuffer from 16 pixels.
        mSurfaceX = mStrokeX;
        mSurfaceY = mStrokeY;
        mSurfaceWidth = 0;                   // reset surface size
        mSurfaceHeight = 0;                  // reset surface size
        logDbg("Capture - Begin for: " + strokeId +
          " [" + mStrokeWidth + ", " + mStrokeHeight + "]" +
          " @ [" + mStrokeX + ", " + mStrokeY + "]");
      }
      else if (!canUseSamePos)
      {
        // The stroke fits in the current surface size but not at its current position. The surface
        // keeps its size and pbuffer, moves towards the last point, and the stroke is redrawn from
        // index 0. That redraw also clears the surface in drawStrokeImpl.
        mAlreadyDrawnIdx = 0;
        // Smartly shift the position of the surface according to the movement of the stroke
        mSurfaceX = adjustSurfacePosition(mSurfaceWidth, mStrokeWidth, mStrokeX, lastX);
        mSurfaceY = adjustSurfacePosition(mSurfaceHeight, mStrokeHeight, mStrokeY, lastY);
        logDbg("Capture - Surface reuse for: " + strokeId +
          " stroke: [" + mStrokeX + " -> " + (mStrokeX + mStrokeWidth) + "]" +
          " - [" + mStrokeY + " -> " + (mStrokeY + mStrokeHeight) + "]" +
          " surface: [" + mSurfaceX + " -> " + (mSurfaceX + mSurfaceWidth) + "]" +
          " - [" + mSurfaceY + " -> " + (mSurfaceY + mSurfaceHeight) + "]");

        // Keep the current surface
        return;
      }
      else
      {
        // The stroke still lies inside the surface, so drawing continues on the existing pixels
        // from mAlreadyDrawnIdx.
        logDbg("Capture - Incremental reuse for: " + strokeId +
          " [" + mStrokeWidth + ", " + mStrokeHeight + "]" +
          " <= [" + mSurfaceWidth + ", " + mSurfaceHeight + "]");

        // Do not swap buffer we are done
        return;
      }
    }
    else
    {
      mSurfaceX = mStrokeX;
      mSurfaceY = mStrokeY;
      mSurfaceWidth = 0;                   // reset surface size
      mSurfaceHeight = 0;                  // reset surface size
      logDbg("New - Begin for: " + strokeId +
        " [" + mStrokeWidth + ", " + mStrokeHeight + "]" +
        " <<= [" + mMaxWidth + ", " + mMaxHeight + "]" +
        " @ [" + mStrokeX + ", " + mStrokeY + "]");
    }

    // For a model stroke that no longer fits, the sizes are not reset. Growth continues from the
    // old size, e.g. an old 128 with a stroke of 200 gives 256.
    mAlreadyDrawnIdx = 0;

    // Check surface width
    if (mSurfaceWidth < mStrokeWidth)
    {
      // Doubles from at least 16 until strictly larger than the stroke. Example: a stroke 100 wide
      // gives 16, 32, 64, 128; a stroke 128 wide gives 256.
      mSurfaceWidth = Math.max(mSurfaceWidth, 16);
      while (mSurfaceWidth <= mStrokeWidth)
      {
        mSurfaceWidth *= 2;
      }
      // The cap can leave the surface narrower than the doubling produced, but never wider than
      // newMaxWidth.
      mSurfaceWidth = Math.min(mSurfaceWidth, newMaxWidth);
      if (!isModel)
      {
        // A new capture surface is placed according to where the last point lies within the
        // stroke, leaving room for the stroke to keep growing that way.
        mSurfaceX = adjustSurfacePosition(mSurfaceWidth, mStrokeWidth, mStrokeX, lastX);
      }
      logDbg("New SurfaceWidth for: " + strokeId +
        " [" + mSurfaceWidth + " @ " + mSurfaceX + "]");
    }

    // Check surface height
    if (mSurfaceHeight < mStrokeHeight)
    {
      mSurfaceHeight = Math.max(mSurfaceHeight, 16);
      while (mSurfaceHeight <= mStrokeHeight)
      {
        mSurfaceHeight *= 2;
      }
      mSurfaceHeight = Math.min(mSurfaceHeight, newMaxHeight);
      if (!isModel)
      {
        mSurfaceY = adjustSurfacePosition(mSurfaceHeight, mStrokeHeight, mStrokeY, lastY);
      }
      logDbg("New SurfaceHeight for: " + strokeId +
        " [" + mSurfaceHeight + " @ " + mSurfaceY + "]");
    }

    // The surface is unbound before it is destroyed, since it may be current on this thread.
    if (mSurface != null)
    {
      // Destroy current surface
      EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
      EGL14.eglDestroySurface(mDisplay, mSurface);
      mSurface = null;
    }

    // Setup surface size
    final int[] surfaceAttributes = mCachedSurfaceAttributes;
    surfaceAttributes[0] = EGL14.EGL_WIDTH;
    surfaceAttributes[1] = mSurfaceWidth;
    surfaceAttributes[2] = EGL14.EGL_HEIGHT;
    surfaceAttributes[3] = mSurfaceHeight;
    surfaceAttributes[4] = EGL14.EGL_NONE;

    // Create a new surface of the given size
    mSurface = EGL14.eglCreatePbufferSurface(mDisplay, mConfig, surfaceAttributes, 0);
  }

  private void beginTemporary(@NotNull RectF viewSpaceBounds, float transX, float transY, float usedWidth)
  {
    // Sized like beginStroke but capped at mMaxWidth and mMaxHeight without the stroke-width
    // allowance. The temporary surface always sits at the temporary stroke origin and is never
    // shifted.
    logFunctionDbg("beginTemporary: " + mPrevId);

    // Compute surface position and size of each member-data
    // Maximum size of a surface is given by the following definitions
    final Rect surfaceViewport = intersectRects(
      -transX, -transY,
      -transX + mMaxWidth, -transY + mMaxHeight,
      viewSpaceBounds,
      usedWidth * MARGIN_STROKE_WIDTH_FACTOR * mScaleX,
      usedWidth * MARGIN_STROKE_WIDTH_FACTOR * mScaleY,
      mCachedRect);

    // Reset required data
    mTempStrokeX = surfaceViewport.left;
    mTempStrokeY = surfaceViewport.top;
    mTempStrokeWidth = surfaceViewport.width();
    mTempStrokeHeight = surfaceViewport.height();

    // Prevent Width or Height from being equal to zero
    mTempStrokeWidth = Math.max(Math.min(mTempStrokeWidth, mMaxWidth), 1);
    mTempStrokeHeight = Math.max(Math.min(mTempStrokeHeight, mMaxHeight), 1);

    final boolean canBeReused = mTempStrokeWidth <= mTempSurfaceWidth && mTempStrokeHeight <= mTempSurfaceHeight;
    // A surface is shrunk when it holds at least 256 x 256 pixels and the content is at most a
    // quarter of it in both directions. Example: a 512 x 512 surface with 100 x 100 content is
    // reset and regrows to 128 x 128.
    final boolean tooBig = mTempSurfaceWidth * mTempSurfaceHeight >= 256 * 256
      && mTempStrokeWidth * 4 <= mTempSurfaceWidth
      && mTempStrokeHeight * 4 <= mTempSurfaceHeight;

    mTempSurfaceX = mTempStrokeX;
    mTempSurfaceY = mTempStrokeY;

    // Reuse is only considered when a stroke surface exists; otherwise the temporary sizes are
    // reset and a new temporary pbuffer is created.
    if (mSurface != null)
    {
      // Reallocate if the surface is too small or too big
      if (!canBeReused || tooBig)
      {
        // Reset outer size
        if (tooBig)
        {
          mTempSurfaceWidth = 0;
          mTempSurfaceHeight = 0;
        }

        logDbg("Temp - Begin: " +
          " [" + mTempStrokeWidth + ", " + mTempStrokeHeight + "]");
      }
      else
      {
        logDbg("Temp - Reuse: " +
          " [" + mTempStrokeWidth + ", " + mTempStrokeHeight + "]" +
          " <= [" + mTempSurfaceWidth + ", " + mTempSurfaceHeight + "]");

        // Do not swap buffer we are done
        return;
      }
    }
    else
    {
      mTempSurfaceWidth = 0;
      mTempSurfaceHeight = 0;
      logDbg("New Temp - Begin: " +
        " [" + mTempStrokeWidth + ", " + mTempStrokeHeight + "]" +
        " <<= [" + mMaxWidth + ", " + mMaxHeight + "]");
    }

    // Check surface width
    if (mTempSurfaceWidth < mTempStrokeWidth)
    {
      mTempSurfaceWidth = Math.max(mTempSurfaceWidth, 16);
      while (mTempSurfaceWidth <= mTempStrokeWidth)
      {
        mTempSurfaceWidth *= 2;
      }
      mTempSurfaceWidth = Math.min(mTempSurfaceWidth, mMaxWidth);

      logDbg("New TempSurfaceWidth: " +
        " [" + mTempSurfaceWidth + " @ " + mTempSurfaceX + "]");
    }

    // Check surface height
    if (mTempSurfaceHeight < mTempStrokeHeight)
    {
      mTempSurfaceHeight = Math.max(mTempSurfaceHeight, 16);
      while (mTempSurfaceHeight <= mTempStrokeHeight)
      {
        mTempSurfaceHeight *= 2;
      }
      mTempSurfaceHeight = Math.min(mTempSurfaceHeight, mMaxHeight);

      logDbg("New TempSurfaceHeight: " +
        " [" + mTempSurfaceHeight + " @ " + mTempSurfaceY + "]");
    }

    if (mTempSurface != null)
    {
      // Destroy current surface
      EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
      EGL14.eglDestroySurface(mDisplay, mTempSurface);
      mTempSurface = null;
    }

    // Setup surface size
    final int[] surfaceAttributes = mCachedSurfaceAttributes;
    surfaceAttributes[0] = EGL14.EGL_WIDTH;
    surfaceAttributes[1] = mTempSurfaceWidth;
    surfaceAttributes[2] = EGL14.EGL_HEIGHT;
    surfaceAttributes[3] = mTempSurfaceHeight;
    surfaceAttributes[4] = EGL14.EGL_NONE;

    // Create a new surface of the given size
    mTempSurface = EGL14.eglCreatePbufferSurface(mDisplay, mConfig, surfaceAttributes, 0);
  }

  private void drawStrokeImpl(
    @NotNull InkPoints[] vInkPoints, int groupCount, float xOff, float yOff,
    @NotNull BrushData brushData, @NotNull ExtraBrushStyle style, @NotNull Paint paint)
  {
    logFunctionDbg("drawStrokeImpl: mAlreadyDrawn = " + mAlreadyDrawnIdx + ", strokeLen = " + vInkPoints[0].x.length);

    // Bind the surface.
    EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mEglContext);
    GLES30.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);

    // Orthographic projection with y = 0 at the bottom of the pbuffer. Points keep their
    // view-space y, and glReadPixels later returns the bottom row first, so the saved bitmap comes
    // out upright. Near 1 and far -1 keep the z = 0 quads inside the clip volume.
    Matrix.orthoM(mProjMatrix, 0, 0, mSurfaceWidth, 0, mSurfaceHeight, 1, -1);
    Matrix.multiplyMM(mVPMatrix, 0, mProjMatrix, 0, mViewMatrix, 0);

    // Reinit required shaders
    mSquare.reinit(brushData.drawMethod);
    // Textures are created here on first use, since GL calls need the context made current above.
    brushData.init();

    // Only a restart clears the surface; incremental calls draw over the pixels already there.
    if (mAlreadyDrawnIdx <= 0)
    {
      GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
      GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
    }

    // Early exit
    if (groupCount <= mAlreadyDrawnIdx)
    {
      return;
    }

    // Stores the index of the last stamped point for the next incremental call and for
    // drawTemporary.
    mAlreadyDrawnIdx = drawImpl(vInkPoints, groupCount, xOff, yOff, brushData, style, paint, mAlreadyDrawnIdx);
  }

  private void drawTemporaryImpl(
    @NotNull InkPoints[] vInkPoints, int groupCount, float xOff, float yOff,
    @NotNull BrushData brushData, @NotNull ExtraBrushStyle style, @NotNull Paint paint)
  {
    assert vInkPoints.length == 1;
    logFunctionDbg("drawTemporaryImpl: mAlreadyDrawn = " + mAlreadyDrawnIdx + ", strokeLen = " + vInkPoints[0].x.length);

    // Bind the surface.
    EGL14.eglMakeCurrent(mDisplay, mTempSurface, mTempSurface, mEglContext);
    GLES30.glViewport(0, 0, mTempSurfaceWidth, mTempSurfaceHeight);

    Matrix.orthoM(mProjMatrix, 0, 0, mTempSurfaceWidth, 0, mTempSurfaceHeight, 1, -1);
    Matrix.multiplyMM(mVPMatrix, 0, mProjMatrix, 0, mViewMatrix, 0);

    // Reinit required shaders
    mSquare.reinit(brushData.drawMethod);
    brushData.init();

    // The temporary surface is cleared on every call, so it only ever shows the current tail.
    GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

    // Early exit
    if (groupCount == 0 || vInkPoints[0].x.length <= mAlreadyDrawnIdx)
    {
      return;
    }

    // Draws from the last point the stroke pass stamped to the end of the array, so the tail joins
    // the stroke. temporaryPoints only gates the early exit. The returned index is discarded,
    // leaving mAlreadyDrawnIdx to the stroke pass.
    drawImpl(vInkPoints, vInkPoints[0].x.length, xOff, yOff, brushData, style, paint, mAlreadyDrawnIdx);
  }

  private int drawImpl(
    @NotNull InkPoints[] vInkPoints, int groupCount, float xOff, float yOff,
    @NotNull BrushData brushData, @NotNull ExtraBrushStyle style, @NotNull Paint paint, int alreadyDrawnIdx)
  {
    final boolean incremental = vInkPoints.length == 1;

    // Setup parameters
    final float zoomFactorX = mScaleX * (MM_PER_IN / FIXED_HIGH_DPI);
    final float zoomFactorY = mScaleY * (MM_PER_IN / FIXED_HIGH_DPI);

    // Stamp size and spacing depend on stroke width and horizontal zoom only. Example: width 2 at
    // scale 1 gives a base of 1.058, so a stamp of pressure scale 1 covers about 2.1 px. A
    // min-distance factor of 0.5 then spaces stamps at least 0.53 px apart.
    final float fixedStampScale = style.strokeWidth * zoomFactorX * (FIXED_STAMP_SCALE * FIXED_HIGH_DPI);
    final double drawStampMinDistance = fixedStampScale * brushData.stampMinDistFactor;
    final double drawStampMaxDistance = fixedStampScale * brushData.stampMaxDistFactor;

    // Squared distances
    final double distMin2 = drawStampMinDistance * drawStampMinDistance;
    // Squared distances avoid a square root per point.
    final double distMax2 = drawStampMaxDistance * drawStampMaxDistance;

    mInstanceData4.clear();
    mInstanceData1.clear();

    // Note: In brush-stroke incremental case we know that 1 element have been already drawn
    assert incremental || alreadyDrawnIdx == 0;
    // A point at alreadyDrawnIdx was already stamped by the previous incremental call and becomes
    // the segment start. Drawing resumes one past it. Index 0 means a fresh start, so the first
    // point itself gets stamped.
    final int iStart = alreadyDrawnIdx == 0 ? 0 : alreadyDrawnIdx + 1;
    boolean hasTiltData = false;

    for (final InkPoints inkPoints : vInkPoints)
    {
      // Check F values
      final boolean useOriginalOpacity = !hasPressureInfo(inkPoints.f);

      float xStart = inkPoints.x[alreadyDrawnIdx] * mScaleX + xOff;
      float yStart = inkPoints.y[alreadyDrawnIdx] * mScaleY + yOff;
      // Without pressure data, 0.5 is used, which yields the midpoint opacity and scale whatever
      // the sensitivity.
      float pStart = computePressureOpacity(useOriginalOpacity ? DEFAULT_NORMAL_PRESSURE : inkPoints.f[alreadyDrawnIdx], brushData, style);
      float rawScaleStart = computePressureScale(useOriginalOpacity ? DEFAULT_NORMAL_PRESSURE : inkPoints.f[alreadyDrawnIdx], brushData, style);
      float tiltRatio = 1.0f;
      float sStart = fixedStampScale;
      float aStart = 0.0f;

      // Tilt and orientation use is decided by the first sample alone; later samples are read
      // without range checks.
      hasTiltData = style.tiltSensitivity > 0 && inkPoints.tilts.length > 0 && inkPoints.tilts[0] >= 0.0f && inkPoints.tilts[0] <= MATH_PI_2;
      if (hasTiltData)
      {
        final float normalizedTilt = inkPoints.tilts[alreadyDrawnIdx] / MATH_PI_2;
        pStart *= computeTiltOpacity(normalizedTilt, brushData, style);
        tiltRatio = computeTiltScale(normalizedTilt, brushData, style);
      }

      // The base stamp size is multiplied by pressure scale times tilt scale, but by no more than
      // 4.
      sStart *= Math.min(rawScaleStart * tiltRatio, STAMP_MAX_SCALE);

      final boolean hasOrientation = style.orientationEnabled && inkPoints.orientations.length > 0
        && inkPoints.orientations[0] >= -MATH_PI && inkPoints.orientations[0] <= MATH_PI;
      if (hasOrientation)
      {
        aStart = computeOffsettedOrientation(inkPoints.orientations[alreadyDrawnIdx], brushData.stampOrientation);
      }

      // A single batch stops at groupCount, which excludes temporary points; multiple batches are
      // drawn in full.
      final int batchLength = incremental ? groupCount : inkPoints.x.length;

      //region LOOP

      for (int i = iStart; i < batchLength; ++i)
      {
        final float xEnd = inkPoints.x[i] * mScaleX + xOff;
        final float yEnd = inkPoints.y[i] * mScaleY + yOff;

        // The first point of a stroke is always stamped, with no gap to fill.
        final double sq_distance = (i == 0) ? 0 : pointsSqDist(xEnd, yEnd, xStart, yStart);

        // Prevent overdrawing
        if ((sq_distance >= distMin2) || i == 0)
        {
          // Points closer than the minimum distance to the last stamp are skipped entirely, and
          // the segment start stays where it was. So spacing is measured from the last stamp, not
          // from the previous raw point.
          float pEnd = computePressureOpacity(useOriginalOpacity ? DEFAULT_NORMAL_PRESSURE : inkPoints.f[i], brushData, style);
          float rawScaleEnd = computePressureScale(useOriginalOpacity ? DEFAULT_NORMAL_PRESSURE : inkPoints.f[i], brushData, style);
          tiltRatio = 1.0f;
          float sEnd = fixedStampScale;
          float aEnd = 0.0f;
          if (hasTiltData)
          {
            final float normalizedTilt = inkPoints.tilts[i] / MATH_PI_2;
            pEnd *= computeTiltOpacity(normalizedTilt, brushData, style);
            tiltRatio = computeTiltScale(normalizedTilt, brushData, style);
          }
          sEnd *= Math.min(rawScaleEnd * tiltRatio, STAMP_MAX_SCALE);
          if (hasOrientation)
          {
            aEnd = computeOffsettedOrientation(inkPoints.orientations[i], brushData.stampOrientation);
          }

          // Check if the segment needs extra points to be smoothed (n points up to the end point).
          // A maximum distance of 0 adds none.
          if (!(sq_distance < distMax2) && i != 0 && drawStampMaxDistance > 0)
          {
            // When the gap is at least the maximum distance, n evenly spaced stamps are emitted,
            // the last one landing on the end point. Position, opacity, scale and angle are all
            // interpolated linearly. Example: a 1.3 px gap with a 0.5 px maximum gives n =
            // ceil(2.6) = 3, with stamps at 1/3, 2/3 and the end.
            final int n = (int) Math.ceil(Math.sqrt(sq_distance) / drawStampMaxDistance);

            final float xd = (xEnd - xStart) / n;
            final float yd = (yEnd - yStart) / n;
            final float pd = (pEnd - pStart) / n;
            final float sd = (sEnd - sStart) / n;
            final float ad = (aEnd - aStart) / n;
            float xi = xStart;
            float yi = yStart;
            float pi = pStart;
            float si = sStart;
            float ai = aStart;

            // Generate the new points.
            for (int j = 0; j < n; j++)
            {
              xi += xd;
              yi += yd;
              pi += pd;
              si += sd;
              ai += ad;

              // Every stamp opacity is scaled by the brush's background-forced-opacity.
              mInstanceData4.pushBack(xi, yi, si, pi * brushData.backgroundForcedOpacity);
              mInstanceData1.pushBack(ai);
            }
          }
          else    // simply push the end point
          {
            mInstanceData4.pushBack(xEnd, yEnd, sEnd, pEnd * brushData.backgroundForcedOpacity);
            mInstanceData1.pushBack(aEnd);
          }

          // The segment start moves only when a point was stamped.
          xStart = xEnd;
          yStart = yEnd;
          pStart = pEnd;
          sStart = sEnd;
          aStart = aEnd;

          // Update point index.
          if (incremental)
          {
            // Only points that emit stamps advance the index. A trailing point skipped for being
            // closer than the minimum distance is looked at again on the next call with more
            // points. The temporary pass also starts from this index.
            alreadyDrawnIdx = i;
          }
        }   // skip too close points
      }

      //endregion
    }   // next batch of ink points

    // Nothing is drawn when every point was skipped.
    if (mInstanceData4.length > 0)
    {
      mSquare.preDraw(xOff, yOff, zoomFactorX, zoomFactorY, brushData, paint);
      mSquare.draw(mVPMatrix, mInstanceData4, mInstanceData1);
      mSquare.postDraw();
    }

    return alreadyDrawnIdx;
  }

  private void end()
  {
    // Unbinds before destroying each pbuffer. The bitmaps handed out by saveStroke and
    // saveTemporary are recycled here, so callers must not use them afterwards.
    logFunctionDbg("end");
    // Release resources.
    if (mSurface != null)
    {
      EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
      EGL14.eglDestroySurface(mDisplay, mSurface);
      mSurface = null;
    }

    if (mTempSurface != null)
    {
      EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
      EGL14.eglDestroySurface(mDisplay, mTempSurface);
      mTempSurface = null;
    }

    // Reset index variable
    mPrevId = -2;
    // With -2 and zero sizes, the next draw starts from new surfaces.
    mSurfaceWidth = 0;
    mSurfaceHeight = 0;
    mTempSurfaceWidth = 0;
    mTempSurfaceHeight = 0;

    if (mBitmap != null)
    {
      mBitmap.recycle();
      mBitmap = null;
    }
    if (mTempBitmap != null)
    {
      mTempBitmap.recycle();
      mTempBitmap = null;
    }
  }

  //endregion
}
