package com.evtatec.iink;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutable pointer sample. The chainable setters modify and return the same instance, so reuse one
 * only where no other holder still needs its old values.
 */
public class PointerEvent
{
  /** Event type */
  @NotNull
  public PointerEventType eventType = PointerEventType.CANCEL;

  /** Pointer position X */
  public float x = 0.f;

  /** Pointer position Y */
  public float y = 0.f;

  /** Event timestamp */
  public long t = -1;

  /** Pressure */
  public float f = 1.0f;

  /**
   * Pen tilt in radians
   * value < 0 in case of no tilt info
   */
  public float tilt = -1.f;

  /** Pen orientation in radians */
  public float orientation = -10.f;

  /** Pointer type */
  @NotNull
  public PointerType pointerType = PointerType.PEN;

  /** Pointer identification number */
  public int pointerId = -1;

  /**
   * Defaults are a CANCEL event, timestamp -1, pressure 1, PEN pointer and id -1. Tilt -1 and
   * orientation -10 lie outside the ranges hasTiltInfo() accepts, so a default event reports no
   * tilt.
   */
  public PointerEvent()
  {
  }

  public PointerEvent(@NotNull PointerEvent other)
  {
    this.eventType = other.eventType;
    this.x = other.x;
    this.y = other.y;
    this.t = other.t;
    this.f = other.f;
    this.tilt = other.tilt;
    this.orientation = other.orientation;
    this.pointerType = other.pointerType;
    this.pointerId = other.pointerId;
  }

  public PointerEvent(@NotNull PointerEventType eventType, float x, float y, long t, float f, @NotNull PointerType pointerType, int pointerId)
  {
    this.eventType = eventType;
    this.x = x;
    this.y = y;
    this.t = t;
    this.f = f;
    // This overload takes no tilt parameters, so it sets the same no-tilt values as the field
    // defaults.
    this.tilt = -1.f;
    this.orientation = -10.f;
    this.pointerType = pointerType;
    this.pointerId = pointerId;
  }

  public PointerEvent(@NotNull PointerEventType eventType, float x, float y, long t, float f, float tilt, float orientation, @NotNull PointerType pointerType, int pointerId)
  {
    this.eventType = eventType;
    this.x = x;
    this.y = y;
    this.t = t;
    this.f = f;
    this.tilt = tilt;
    this.orientation = orientation;
    this.pointerType = pointerType;
    this.pointerId = pointerId;
  }

  /** Chainable {@code DOWN} {@link #eventType} and position list initialisation with {@code x} and {@code y} */
  @NotNull
  public PointerEvent down(float x, float y)
  {
    // Only position and event type change. Timestamp, pressure, tilt, orientation, pointer type
    // and id keep their previous values.
    this.x = x;
    this.y = y;
    eventType = PointerEventType.DOWN;
    return this;
  }

  /** Chainable {@code MOVE} {@link #eventType} and position list initialisation with {@code x} and {@code y} */
  @NotNull
  public PointerEvent move(float x, float y)
  {
    this.x = x;
    this.y = y;
    eventType = PointerEventType.MOVE;
    return this;
  }

  /** Chainable {@code UP} {@link #eventType} and position list initialisation with {@code x} and {@code y} */
  @NotNull
  public PointerEvent up(float x, float y)
  {
    this.x = x;
    this.y = y;
    eventType = PointerEventType.UP;
    return this;
  }

  /** Chainable {@code t} field setting with {@code t} */
  @NotNull
  public PointerEvent timestamp(long t)
  {
    this.t = t;
    return this;
  }

  /** Chainable {@code f} field setting with {@code f} */
  @NotNull
  public PointerEvent force(float f)
  {
    this.f = f;
    return this;
  }

  /** Chainable {@code tilt} field setting with {@code tilt} */
  @NotNull
  public PointerEvent tiltAngle(float tilt)
  {
    this.tilt = tilt;
    return this;
  }

  /** Chainable {@code orientation} field setting with {@code orientation} */
  @NotNull
  public PointerEvent orientationAngle(float orientation)
  {
    this.orientation = orientation;
    return this;
  }

  /** Chainable {@code pointerType} field setting with {@code pointerType} */
  @NotNull
  public PointerEvent type(@NotNull PointerType pointerType)
  {
    this.pointerType = pointerType;
    return this;
  }

  /** Chainable {@code pointerId} field setting with {@code id} */
  @NotNull
  public PointerEvent id(int pointerId)
  {
    this.pointerId = pointerId;
    return this;
  }

  /** Tilt and Orientation validity : tilt value within [0,pi/2+epsilon] and orientation value within [-pi-epsilon,pi+epsilon] */
  public boolean hasTiltInfo()
  {
    // The tolerance lets values rounded at the bounds pass. For example, tilt 1.5708 exceeds pi/2
    // (about 1.5707963) but stays below pi/2 + 1e-5 (about 1.5708063).
    final float Epsilon = 1.0e-5f;
    return tilt >= 0. && tilt <= (float) (Math.PI / 2 + Epsilon)
      && orientation >= (float) (-Math.PI - Epsilon) && orientation <= (float) (Math.PI + Epsilon);
  }

  @Override
  public boolean equals(@Nullable Object obj)
  {
    if (obj == this)
      return true;
    if (!(obj instanceof PointerEvent))
      return false;
    // Floats are compared with ==, so an event holding NaN in any float field never equals another
    // event, not even its own copy.
    return eventType == ((PointerEvent)obj).eventType
      && x == ((PointerEvent)obj).x
      && y == ((PointerEvent)obj).y
      && t == ((PointerEvent)obj).t
      && f == ((PointerEvent)obj).f
      && tilt == ((PointerEvent)obj).tilt
      && orientation == ((PointerEvent)obj).orientation
      && pointerType == ((PointerEvent)obj).pointerType
      && pointerId == ((PointerEvent)obj).pointerId;
  }

  @Override
  public final int hashCode()
  {
    // pointerId is left out of the hash, so events that differ only by id share a hash code. Adding
    // 0 turns -0 into 0, as equals treats them alike.
    return Objects.hash(eventType, x + 0f, y + 0f, t, f + 0f, tilt + 0f, orientation + 0f, pointerType);
  }

  @NotNull
  @Override
  public final String toString()
  {
    return getClass().getSimpleName() + "(" + 
    eventType.toString() + ", x=" + x + " y=" + y + " t=" + t + " f=" + f + " tilt=" + tilt + " orientation=" + orientation + " pointerType=" + pointerType.toString() + " id=" + pointerId + ")";
  }
}
