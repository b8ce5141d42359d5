/*
 * Receives path-building steps one call at a time. unsupportedOperations lets a caller see which
 * of the curve, quad and arc operations this path cannot take.
 */
package com.evtatec.iink.graphics;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public interface IPath {

  enum OperationType {
    CURVE_OPS, QUAD_OPS, ARC_OPS
  }

  @NotNull
  EnumSet<OperationType> unsupportedOperations();

  void moveTo(float x, float y);

  void lineTo(float x, float y);

  void curveTo(float cp1x, float cp1y, float cp2x, float cp2y, float x, float y);

  void quadTo(float cpx, float cpy, float x, float y);

  void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y);

  void closePath();
}
