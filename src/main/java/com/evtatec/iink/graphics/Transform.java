package com.evtatec.iink.graphics;

import com.evtatec.util.Numbers;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class used to transform objects by translating, scaling, and rotating coordinates and objects to match
 * context.
 * <p>
 * Transform is a matrix class that can combine several operations together such as translating with {@code v = u + T},
 * and scaling with {@code v = s * u}.
 */
public class Transform
{
  /*
     /-           -\
     | xx  yx  tx  |
     | xy  yy  ty  |
     | 0   0   1   |
     \-           -/
   */

  /**
   * Matrix value.
   *
   * @see Transform
   */
  public double xx, yx, tx, xy, yy, ty;

  /**
   * Create a new Transform object. Default is {@code (x, y) -> (x, y)} identity transform.
   */
  public Transform()
  {
    this(1.0, 0.0, 0.0,
      0.0, 1.0, 0.0);
  }

  /**
   * Create a new Transform for the affine matrix:
   * <pre>
   * |  xx  yx  tx |
   * |  xy  yy  ty |
   * </pre>
   */
  public Transform(double xx, double yx, double tx,
    double xy, double yy, double ty)
  {
    this.xx = xx;
    this.yx = yx;
    this.tx = tx;

    this.xy = xy;
    this.yy = yy;
    this.ty = ty;
  }

  /**
   * Create a new Transform object from an existing transform.
   *
   * @param other an existing transform
   */
  public Transform(@NotNull Transform other)
  {
    this(other.xx, other.yx, other.tx,
      other.xy, other.yy, other.ty);
  }

  /**
   * Whether transform is near.
   *
   * @param other
   *         the transform to compare to
   *
   * @return {@code true} if all transform components are respectively near those of {@code other}, according to
   * {@link Numbers#isNear}
   */
  public final boolean isNear(@NotNull Transform other)
  {
    return Numbers.isNear(xx, other.xx) && Numbers.isNear(yx, other.yx) && Numbers.isNear(tx, other.tx)
      && Numbers.isNear(xy, other.xy) && Numbers.isNear(yy, other.yy) && Numbers.isNear(ty, other.ty);
  }

  /**
   * Mutate transforms values with its inverse transform, such that {@code T.apply(x, y) == (u, v) <=> T.invert();
   * T.apply(u, v) == (x, y)}.
   * <p>
   * Only transforms whose determinant ({@code xx * yy - xy * yx}) is not near zero are invertible. All other
   * transforms will cause an {@link IllegalStateException}.
   */
  public final void invert()
  {
    double a = xx;
    double b = yx;
    double c = tx;
    double d = xy;
    double e = yy;
    double f = ty;
    double x = a * e - b * d;

    // The determinant must reach 1e-10 in absolute value. A uniform scale of 1e-6 gives 1e-12 and
    // throws.
    if (Math.abs(x) < 1e-10)
      throw new IllegalStateException("non invertible matrix");

    // This is the adjugate over the determinant, written only after all six terms were read into
    // locals. Scale 2 with offset (3, 4) has determinant 4 and inverts to xx = yy = 0.5, tx =
    // -1.5, ty = -2, sending (5, 6) back to (1, 1).
    xx = e / x;
    yx = -b / x;
    tx = (b * f - c * e) / x;
    xy = -d / x;
    yy = a / x;
    ty = -(a * f - c * d) / x;
  }

  /**
   * Apply affine transform to this one.
   *
   * @param other an affine transform, such that the result maps {@code P} to {@code this(other(P))}.
   */
  public final void multiply(@NotNull Transform other)
  {
    multiply(other.xx, other.yx, other.tx,
      other.xy, other.yy, other.ty);
  }

  public final void multiply(double xx, double yx, double tx,
    double xy, double yy, double ty)
  {
    // The result is this × other, so other acts on a point first and this second. Every product
    // goes into a local first, because writing xx early would feed the new value into the later
    // terms.
    double xx_ = this.xx * xx + this.yx * xy;
    double yx_ = this.xx * yx + this.yx * yy;
    double tx_ = this.xx * tx + this.yx * ty + this.tx;
    double xy_ = this.xy * xx + this.yy * xy;
    double yy_ = this.xy * yx + this.yy * yy;
    double ty_ = this.xy * tx + this.yy * ty + this.ty;

    this.xx = xx_;
    this.yx = yx_;
    this.tx = tx_;
    this.xy = xy_;
    this.yy = yy_;
    this.ty = ty_;
  }

  private void multiply_XY(double xx, double yx,
    double xy, double yy)
  {
    // Compute into local variables before writing back
    double xx_ = this.xx * xx + this.yx * xy;
    double yx_ = this.xx * yx + this.yx * yy;
    double xy_ = this.xy * xx + this.yy * xy;
    double yy_ = this.xy * yx + this.yy * yy;

    this.xx = xx_;
    this.yx = yx_;
    this.xy = xy_;
    this.yy = yy_;
  }

  private void multiply_T(double tx, double ty)
  {
    // Because the translation is post-multiplied, its offset is in the space before the existing
    // transform. After scale(2), translate(1, 0) moves output points by 2 in x.
    double tx_ = xx * tx + yx * ty + this.tx;
    double ty_ = xy * tx + yy * ty + this.ty;

    this.tx = tx_;
    this.ty = ty_;
  }

  /**
   * Mutate the transform to translation by {@code T = (tx, ty)} (i.e. {@code v = u+T}).
   */
  public final void translate(double tx, double ty)
  {
    multiply_T(tx, ty);
  }

  /**
   * Mutate the transform to a scaling by {@code S = (s, s)} (i.e. {@code v = s * u}).
   */
  public final void scale(double s)
  {
    multiply_XY(s, 0.0,
      0.0, s);
  }

  /**
   * Mutate the transform to a scaling by {@code S = (sx, sy)} (i.e. {@code v[0] = Sx * u[0], v[1] = Sy * u[1]}).
   */
  public final void scale(double sx, double sy)
  {
    multiply_XY(sx, 0.0,
      0.0, sy);
  }

  /**
   * Mutate the transform to a rotation of {@code a} radians around origin, in a direct (trigonometric) sense at first
   * quadrant (i.e. {@code <x, y> = <cos(a), sin(a)>})
   */
  public final void rotate(double a)
  {
    rotate(Math.cos(a), Math.sin(a));
  }

  /**
   * Mutate the transform to a rotation of {@code a} radians, around center ({@code x0,y0}), in a direct
   * (trigonometric) sense at first quadrant.
   */
  public final void rotate(double a, double x0, double y0)
  {
    rotate(Math.cos(a), Math.sin(a), x0, y0);
  }

  /**
   * Mutate the transform to a rotation of cosinus=u and sinus=v around origin, like this:
   * <pre>
   * |  u  -v  0 |
   * |  v   u  0 |
   * |  0   0  1 |
   * </pre>
   *
   * @param cosA cosinus A
   * @param sinA sinus A
   */
  public final void rotate(double cosA, double sinA)
  {
    multiply_XY(cosA, -sinA, sinA, cosA);
  }

  /**
   * Mutate transform to a rotation transform of cosinus=cosA and sinus=sinA around center ({@code x0,y0}).
   *
   * @param cosA cosinus A
   * @param sinA sinus A
   * @param x0 the X coordinate of rotation center
   * @param y0 the Y coordinate of rotation center
   */
  public final void rotate(double cosA, double sinA,
    double x0, double y0)
  {
    // This equals translating by (x0, y0), rotating, then translating by (-x0, -y0), giving tx =
    // x0 - cosA*x0 + sinA*y0. The center maps onto itself.
    multiply(cosA, -sinA,
      -cosA * x0 + sinA * y0 + x0,
      sinA, cosA, -sinA * x0 - cosA * y0 + y0);
  }

  /**
   * Apply this's transform to point {@code (x, y)} and return the result as a new Point.
   *
   * @return transformed point as a new point
   */
  @NotNull
  public final Point apply(float x, float y)
  {
    return new Point((float)(x * xx + y * yx + tx), //
      (float)(x * xy + y * yy + ty));
  }

  /**
   * Apply transform to input point, and write point in place. This doesn't instantiate a new Point.
   *
   * @param p input point and receives result.
   */
  public final void apply(@NotNull Point p)
  {
    // Both results are taken before p is written, so the new x does not feed into y.
    float x = (float)(p.x * xx + p.y * yx + tx);
    float y = (float)(p.x * xy + p.y * yy + ty);

    p.x = x;
    p.y = y;
  }

  /**
   * Apply this's transform to all elements of array of points such as {@code transform.apply(p[0]),
   * transform.apply(p[1]), ...
   * transform.apply(p[p.length-1])}.
   *
   * @param points
   *         points to transform
   */
  public final void apply(@NotNull Point[] points)
  {
    apply(points, 0, points.length);
  }

  /**
   * Apply this's transform to {@code count} elements starting from a given offset of array of points such as
   * {@code transform.apply(p[offset+0]), transform.apply(p[offset+1]), ...
   * transform.apply(p[offset+count-1])}.
   *
   * @param points
   *         the points to transform
   * @param offset
   *         the index from where to start transforming points
   * @param count
   *         the number of points to transform
   */
  public final void apply(@NotNull Point[] points, int offset, int count)
  {
    // offset + count must not exceed points.length, and each element must be non-null; otherwise
    // the array access or apply(Point) throws.
    for (int i = 0; i < count; ++i)
      apply(points[offset + i]);
  }

  /**
   * Apply this transform to a {@code rect} as input and receives result by mutating it.
   * <p>
   * Note: As a Rectangle can only represent axis-aligned rectangle, the two following transforms are only considered:
   * <ul>
   * <li>Translating coordinates
   * <li>Scaling
   * </ul>
   * <p>
   * Rotation is forbidden.
   * <p>
   * Obtain a rotated rectangle by mapping through this transform points (x, y), (x+w, y) (x, y+h) and (x+w, y+h).
   *
   * @param rect
   *         the rectangle to transform & receive result
   *
   * @throws IllegalStateException
   *         if this has rotation components
   */
  public final void apply(@NotNull Rectangle rect)
  {
    // Only exactly zero cross terms pass. A negative scale also passes and yields a negative width
    // or height, since the mapped corners swap sides.
    if (yx != 0.0 || xy != 0.0)
      throw new IllegalStateException("only scales and translations are allowed on rectangles");

    Point bottomRight = new Point(rect.x + rect.width, rect.y + rect.height);

    apply(bottomRight);

    Point topLeft = apply(rect.x, rect.y);

    rect.x = topLeft.x;
    rect.y = topLeft.y;
    rect.width = bottomRight.x - topLeft.x;
    rect.height = bottomRight.y - topLeft.y;
  }

  /**
   * Compute the transform that maps {@code fromRect} onto {@code toRect}.
   *
   * @param fromRect
   *         source rectangle
   * @param toRect
   *         destination rectangle
   *
   * @return transform mapping {@code fromRect} onto {@code toRect}
   *
   * @throws IllegalArgumentException
   *         if {@code fromRect} or {@code toRect} have a zero or negative width or height.
   */
  @NotNull
  public static Transform getTransform(@NotNull Rectangle fromRect, @NotNull Rectangle toRect)
  {
    if (fromRect.width <= 0 || fromRect.height <= 0 || //
      toRect.width <= 0 || toRect.height <= 0) {
      throw new IllegalArgumentException("invalid rectangle dimension");
    }

    Transform t = new Transform();

    // Equal sizes, within Numbers.isNear, give a pure translation, so no scale close to 1 is
    // introduced.
    if (Numbers.isNear(fromRect.width, toRect.width) && Numbers.isNear(fromRect.height, toRect.height))
    {
      t.translate(toRect.x - fromRect.x, toRect.y - fromRect.y);
    }
    else
    {
      double scaleX = toRect.width / fromRect.width;
      double scaleY = toRect.height / fromRect.height;
      double translateX = toRect.x - fromRect.x * scaleX;
      double translateY = toRect.y - fromRect.y * scaleY;

      // Translating then scaling, both post-multiplied, scales a point first and then offsets it.
      // For example, x 10 width 20 onto x 0 width 40 gives scale 2 and offset 0 - 10*2 = -20, so x
      // 10 maps to 0 and x 30 maps to 40.
      t.translate(translateX, translateY);
      t.scale(scaleX, scaleY);
    }

    return t;
  }

  @Override
  public boolean equals(@Nullable Object obj)
  {
    if (obj == this)
      return true;

    if (!(obj instanceof Transform))
      return false;

    Transform other = (Transform)obj;

    // This comparison is exact; isNear gives the tolerant one.
    return (xx == other.xx) && (yx == other.yx) && (tx == other.tx) && //
      (xy == other.xy) && (yy == other.yy) && (ty == other.ty);
  }

  @Override
  public int hashCode()
  {
    // Adding 0 turns -0 into 0, as equals treats them alike.
    return Objects.hash(xx + 0., yx + 0., tx + 0., xy + 0., yy + 0., ty + 0.);
  }

  @Override
  @NotNull
  public final String toString()
  {
    // Values are printed column by column (xx, xy, yx, yy, tx, ty), not in field declaration
    // order.
    return String.format("Transform(%g, %g, %g, %g, %g, %g)", xx, xy, yx, yy, tx, ty);
  }
}
