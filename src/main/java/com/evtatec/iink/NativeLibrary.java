/*
 * Loads the native libraries once, when the class is initialized, and converts between Java enum
 * sets and int bit masks. In those masks each flag sits at the bit numbered by its enum constant's
 * ordinal, so reordering the enum constants changes the masks.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.IPath;

import java.util.EnumSet;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NativeLibrary {
  static {
    // Loading is skipped only when the property equals exactly "true", and an unset property or
    // any other value still loads.
    if (!"true".equals(System.getProperty("IINK_PREVENT_NATIVE_LIBS_LOADING"))) {
      loadLibraries();
    }
  }

  private NativeLibrary () {}

  private static void loadLibraries() {
    String vm = System.getProperty("java.vm.name", "").toLowerCase(Locale.US);
    // On Dalvik the shared C++ runtime is loaded first, so it is already present when the engine
    // and iink libraries load.
    if (vm.equals("dalvik")) {
      System.loadLibrary("c++_shared");
    }

    System.loadLibrary("MyScriptEngine");
    System.loadLibrary("iink");
  }

  public static void init() {
    // Nothing, used to make sure the static block have been executed
  }

  static int getPathUnsupportedOperations(@NotNull IPath path) {
    EnumSet<IPath.OperationType> set = path.unsupportedOperations();
    int r = 0;
    if (set.contains(IPath.OperationType.CURVE_OPS)) {
      // For example, if CURVE_OPS has ordinal 0 and ARC_OPS ordinal 2, a set with both gives 1 | 4
      // = 5. Flags other than these three are ignored, and an empty set gives 0.
      r |= (1 << IPath.OperationType.CURVE_OPS.ordinal());
    }
    if (set.contains(IPath.OperationType.QUAD_OPS)) {
      r |= (1 << IPath.OperationType.QUAD_OPS.ordinal());
    }
    if (set.contains(IPath.OperationType.ARC_OPS)) {
      r |= (1 << IPath.OperationType.ARC_OPS.ordinal());
    }
    return r;
  }

  @NotNull
  static EnumSet<IRenderTarget.LayerType> getLayerSet(int layer) {
    EnumSet<IRenderTarget.LayerType> set = EnumSet.noneOf(IRenderTarget.LayerType.class);
    if ((layer & (1 << IRenderTarget.LayerType.MODEL.ordinal())) != 0)
      set.add(IRenderTarget.LayerType.MODEL);
    if ((layer & (1 << IRenderTarget.LayerType.CAPTURE.ordinal())) != 0)
      set.add(IRenderTarget.LayerType.CAPTURE);
    return set;
  }

  @Nullable
  static IRenderTarget.LayerType getLayer(int layer) {
    // Matches exactly one bit, so 0 or a mask with both bits set returns null, where getLayerSet
    // would return an empty or two-element set.
    if (layer == (1 << IRenderTarget.LayerType.MODEL.ordinal())) {
      return IRenderTarget.LayerType.MODEL;
    }
    if (layer == (1 << IRenderTarget.LayerType.CAPTURE.ordinal())) {
      return IRenderTarget.LayerType.CAPTURE;
    }
    return null;
  }
}
