package com.evtatec.iink.graphics;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class defining drawing styles such as line colors. Styles are used when drawing on a canvas.
 * <p>
 * When putting a style on a canvas, only the properties that are flagged as having changed are updated on the canvas. See
 * {@link #applyTo(ICanvas)} for more informations.
 */
public class Style
{
  private Color strokeColor;
  private float strokeWidth;
  private LineCap strokeLineCap;
  private LineJoin strokeLineJoin;
  private float strokeMiterLimit;
  private float[] strokeDashArray;
  private float strokeDashOffset;
  private Color fillColor;
  private FillRule fillRule;
  private String fontFamily;
  private float fontLineHeight;
  private float fontSize;
  private String fontStyle;
  private String fontVariant;
  private int fontWeight;
  private float dropShadowXOffset;
  private float dropShadowYOffset;
  private float dropShadowRadius;
  private Color dropShadowColor;
  private EnumSet<StyleFlag> changeFlags;

  /**
   * Create a new Style object, with default values: "sans-serif" fontFamily, 10pt fontSize,
   * 4 miterLimit, black fillColor, butt lineCap, miter lineJoin, 400 fontWeight, normal
   * fontStyle, normal fontVariant, 1pt width, none dropShadowColor, 0,5pt xOffset and
   * yOffset, 4pt dropShadowRadius, none strokeColor, 0pt dash offset, no dash
   * array and nonzero fillRule.
   */
  public Style()
  {
    // clear() also creates the empty flag set. A new Style therefore reports no changes, and
    // applyTo on it calls nothing on the canvas until a setter changes a value.
    clear();
  }

  /**
   * A copy constructor. The dash array is shared with {@code other}.
   *
   * @param other the Style to copy values from
   */
  public Style(@NotNull Style other)
  {
    this.strokeColor = other.strokeColor;
    this.strokeWidth = other.strokeWidth;
    this.strokeLineCap = other.strokeLineCap;
    this.strokeLineJoin = other.strokeLineJoin;
    this.strokeMiterLimit = other.strokeMiterLimit;
    // The array is not copied. Editing it in place changes both styles, and a later
    // setStrokeDashArray with that same array compares it to itself and sets no flag.
    this.strokeDashArray = other.strokeDashArray;
    this.strokeDashOffset = other.strokeDashOffset;
    this.fillColor = other.fillColor;
    this.fillRule = other.fillRule;
    this.fontFamily = other.fontFamily;
    this.fontLineHeight = other.fontLineHeight;
    this.fontSize = other.fontSize;
    this.fontStyle = other.fontStyle;
    this.fontVariant = other.fontVariant;
    this.fontWeight = other.fontWeight;
    this.dropShadowXOffset = other.dropShadowXOffset;
    this.dropShadowYOffset = other.dropShadowYOffset;
    this.dropShadowRadius = other.dropShadowRadius;
    this.dropShadowColor = other.dropShadowColor;
    // The flags are copied, so adding or clearing flags on one style never affects the other.
    // EnumSet.copyOf of an EnumSet also accepts an empty set.
    this.changeFlags = EnumSet.copyOf(other.changeFlags);
  }

  /**
   * Clear the Style object, and reset all of its attributes to default values: "sans-serif" fontFamily, 10pt
   * fontSize, 4 miterLimit, black fillColor, butt lineCap, miter lineJoin, 400 fontWeight, normal
   * fontStyle, normal fontVariant, 1pt width, none dropShadowColor, 0,5pt xOffset and
   * yOffset, 4pt dropShadowRadius, none strokeColor, 0pt dash offset, no dash array
   * and nonzero fillRule.
   */
  public void clear()
  {
    strokeColor = Color.NONE;
    strokeWidth = 1f;
    strokeLineCap = LineCap.BUTT;
    strokeLineJoin = LineJoin.MITER;
    strokeMiterLimit = 4f;
    strokeDashArray = null;
    strokeDashOffset = 0f;
    fillColor = Color.BLACK;
    fillRule = FillRule.NONZERO;
    fontFamily = "sans-serif";
    fontLineHeight = 1.2f;
    fontSize = 10f;
    fontStyle = "normal";
    fontVariant = "normal";
    fontWeight = 400;
    dropShadowXOffset = 0.5f;
    dropShadowYOffset = 0.5f;
    dropShadowRadius = 4f;
    dropShadowColor = Color.NONE;
    // A new Style starts with no flags. Clearing a used style flags every property, so applyTo
    // brings a canvas back to the defaults just restored.
    changeFlags = (changeFlags == null) ? EnumSet.noneOf(StyleFlag.class) : EnumSet.allOf(StyleFlag.class);
  }

  /**
   * Set color used to draw lines, points and curves.
   */
  public void setStrokeColor(@NotNull Color strokeColor)
  {
    // A flag is added only when the value differs, so setting the current value again does
    // nothing. Setting a property back to its earlier value after a change leaves the flag set
    // until clearChangeFlags.
    if (!this.strokeColor.equals(strokeColor))
    {
      this.strokeColor = strokeColor;
      changeFlags.add(StyleFlag.STROKE_COLOR);
    }
  }

  /**
   * Get color used to draw lines, points and curves.
   */
  @NotNull
  public Color getStrokeColor()
  {
    return strokeColor;
  }

  /**
   * Set stroke width of drawn lines, curves and points.
   */
  public void setStrokeWidth(float strokeWidth)
  {
    // Floats compare with !=, so 0f and -0f count as equal and set no flag. NaN differs from
    // everything, itself included, so it always sets the flag.
    if (this.strokeWidth != strokeWidth)
    {
      this.strokeWidth = strokeWidth;
      changeFlags.add(StyleFlag.STROKE_WIDTH);
    }
  }

  /**
   * Get stroke width of drawn lines, curves and points.
   */
  public float getStrokeWidth()
  {
    return strokeWidth;
  }

  /**
   * Set type of line cap to be placed at the ends of lines and the extremities of curve dashes. See LineCap class
   * enumerations for available values.
   */
  public void setStrokeLineCap(@NotNull LineCap strokeLineCap)
  {
    if (this.strokeLineCap != strokeLineCap)
    {
      this.strokeLineCap = strokeLineCap;
      changeFlags.add(StyleFlag.STROKE_LINE_CAP);
    }
  }

  /**
   * Get type of line cap to be placed at the ends of lines and the extremities of curve dashes.
   */
  @NotNull
  public LineCap getStrokeLineCap()
  {
    return strokeLineCap;
  }

  /**
   * Set type of line join to use when joining lines and curves together, and regulating the appearance of sharp bends.
   * See LineJoin class enumerations for available values.
   */
  public void setStrokeLineJoin(@NotNull LineJoin strokeLineJoin)
  {
    if (this.strokeLineJoin != strokeLineJoin)
    {
      this.strokeLineJoin = strokeLineJoin;
      changeFlags.add(StyleFlag.STROKE_LINE_JOIN);
    }
  }

  /**
   * Get type of line join to use when joining lines and curves together, and regulating the appearance of sharp bends.
   */
  @NotNull
  public LineJoin getStrokeLineJoin()
  {
    return strokeLineJoin;
  }

  /**
   * Set the size of miters when joining lines and curves with a sharp angle.
   */
  public void setStrokeMiterLimit(float strokeMiterLimit)
  {
    if (this.strokeMiterLimit != strokeMiterLimit)
    {
      this.strokeMiterLimit = strokeMiterLimit;
      changeFlags.add(StyleFlag.STROKE_MITER_LIMIT);
    }
  }

  /**
   * Get the size of miters when joining lines and curves with a sharp angle.
   */
  public float getStrokeMiterLimit()
  {
    return strokeMiterLimit;
  }

  /**
   * Set strokeDashArray, the list of distances in user space units. Elements alternate 'on' and 'off' segments starting
   * with 'on'.
   */
  public void setStrokeDashArray(@Nullable float[] strokeDashArray)
  {
    // Null to array and array to null both set the flag. Two nulls set none, and neither do two
    // arrays with the same length and elements.
    if (((this.strokeDashArray == null) && (strokeDashArray != null))
      || ((this.strokeDashArray != null) && (strokeDashArray == null))
      || (((this.strokeDashArray != null) && (strokeDashArray != null)) && (!Arrays.equals(this.strokeDashArray, strokeDashArray))))
    {
      this.strokeDashArray = strokeDashArray;
      changeFlags.add(StyleFlag.STROKE_DASH_ARRAY);
    }
  }

  /**
   * Get strokeDashArray, the list of distances in user space units. Elements alternate 'on' and 'off' segments starting
   * with 'on'.
   */
  @Nullable
  public float[] getStrokeDashArray()
  {
    return strokeDashArray;
  }

  /**
   * Set distance into strokeDashArray where dashing begins. See {@link #setStrokeDashArray(float[])}.
   */
  public void setStrokeDashOffset(float strokeDashOffset)
  {
    if (this.strokeDashOffset != strokeDashOffset)
    {
      this.strokeDashOffset = strokeDashOffset;
      changeFlags.add(StyleFlag.STROKE_DASH_OFFSET);
    }
  }

  /**
   * Get distance into strokeDashArray where dashing begins. See {@link #setStrokeDashArray(float[])}.
   */
  public float getStrokeDashOffset()
  {
    return strokeDashOffset;
  }

  /**
   * Set color used to fill in opaque areas within closed paths.
   */
  public void setFillColor(@NotNull Color fillColor)
  {
    if (!this.fillColor.equals(fillColor))
    {
      this.fillColor = fillColor;
      changeFlags.add(StyleFlag.FILL_COLOR);
    }
  }

  /**
   * Get color used to fill in opaque areas within closed paths.
   */
  @NotNull
  public Color getFillColor()
  {
    return fillColor;
  }

  /**
   * Set fill rule to determine the interior of complex paths formed by shapes that self-intersect or intersect with
   * other shapes. See FillRule enumerations for available values.
   */
  public void setFillRule(@NotNull FillRule fillRule)
  {
    if (this.fillRule != fillRule)
    {
      this.fillRule = fillRule;
      changeFlags.add(StyleFlag.FILL_RULE);
    }
  }

  /**
   * Get fill rule to determine the interior of complex paths formed by shapes that self-intersect or intersect with
   * other shapes.
   */
  @NotNull
  public FillRule getFillRule()
  {
    return fillRule;
  }

  public void setFontFamily(@NotNull String fontFamily)
  {
    // Strings compare by content, so an equal but distinct string sets no flag and is not stored.
    if (!this.fontFamily.equals(fontFamily))
    {
      this.fontFamily = fontFamily;
      changeFlags.add(StyleFlag.FONT_FAMILY);
    }
  }

  @NotNull
  public String getFontFamily()
  {
    return fontFamily;
  }

  public void setFontLineHeight(float fontLineHeight)
  {
    if (this.fontLineHeight != fontLineHeight)
    {
      this.fontLineHeight = fontLineHeight;
      changeFlags.add(StyleFlag.FONT_LINE_HEIGHT);
    }
  }

  public float getFontLineHeight()
  {
    return fontLineHeight;
  }

  public void setFontSize(float fontSize)
  {
    if (this.fontSize != fontSize)
    {
      this.fontSize = fontSize;
      changeFlags.add(StyleFlag.FONT_SIZE);
    }
  }

  public float getFontSize()
  {
    return fontSize;
  }

  public void setFontStyle(@NotNull String fontStyle)
  {
    if (!this.fontStyle.equals(fontStyle))
    {
      this.fontStyle = fontStyle;
      changeFlags.add(StyleFlag.FONT_STYLE);
    }
  }

  @NotNull
  public String getFontStyle()
  {
    return fontStyle;
  }

  public void setFontVariant(@NotNull String fontVariant)
  {
    if (!this.fontVariant.equals(fontVariant))
    {
      this.fontVariant = fontVariant;
      changeFlags.add(StyleFlag.FONT_VARIANT);
    }
  }

  @NotNull
  public String getFontVariant()
  {
    return fontVariant;
  }

  public void setFontWeight(int fontWeight)
  {
    if (this.fontWeight != fontWeight)
    {
      this.fontWeight = fontWeight;
      changeFlags.add(StyleFlag.FONT_WEIGHT);
    }
  }

  public int getFontWeight()
  {
    return fontWeight;
  }

  public void setDropShadowXOffset(float dropShadowXOffset)
  {
    if (this.dropShadowXOffset != dropShadowXOffset)
    {
      this.dropShadowXOffset = dropShadowXOffset;
      changeFlags.add(StyleFlag.DROPSHADOW_XOFFSET);
    }
  }

  public float getDropShadowXOffset()
  {
    return dropShadowXOffset;
  }

  public void setDropShadowYOffset(float dropShadowYOffset)
  {
    if (this.dropShadowYOffset != dropShadowYOffset)
    {
      this.dropShadowYOffset = dropShadowYOffset;
      changeFlags.add(StyleFlag.DROPSHADOW_YOFFSET);
    }
  }

  public float getDropShadowYOffset()
  {
    return dropShadowYOffset;
  }

  public void setDropShadowRadius(float dropShadowRadius)
  {
    if (this.dropShadowRadius != dropShadowRadius)
    {
      this.dropShadowRadius = dropShadowRadius;
      changeFlags.add(StyleFlag.DROPSHADOW_RADIUS);
    }
  }

  public float getDropShadowRadius()
  {
    return dropShadowRadius;
  }

  public void setDropShadowColor(@NotNull Color dropShadowColor)
  {
    if (!this.dropShadowColor.equals(dropShadowColor))
    {
      this.dropShadowColor = dropShadowColor;
      changeFlags.add(StyleFlag.DROPSHADOW_COLOR);
    }
  }

  @NotNull
  public Color getDropShadowColor()
  {
    return dropShadowColor;
  }

  /**
   * Get flags indicating which properties of the style have been modified.
   */
  @NotNull
  public EnumSet<StyleFlag> getChangeFlags()
  {
    // A copy is returned, so callers cannot add or remove flags through it; clearChangeFlags is
    // the way to reset them.
    return EnumSet.copyOf(changeFlags);
  }

  /**
   * Clear flags indicating which properties of the style have been modified.
   */
  public void clearChangeFlags()
  {
    changeFlags.clear();
  }

  /**
   * Update the canvas properties according to the modified style properties on the style object. See
   * {@link #getChangeFlags()}, {@link #clearChangeFlags()}
   */
  public void applyTo(@NotNull ICanvas canvas)
  {
    // applyTo reads the flags but never clears them. Unless the caller calls clearChangeFlags
    // afterwards, the next applyTo sends the same properties again.
    if (changeFlags.isEmpty())
      return;

    if (changeFlags.contains(StyleFlag.STROKE_COLOR))
      canvas.setStrokeColor(strokeColor);

    if (changeFlags.contains(StyleFlag.STROKE_WIDTH))
      canvas.setStrokeWidth(strokeWidth);

    if (changeFlags.contains(StyleFlag.STROKE_LINE_CAP))
      canvas.setStrokeLineCap(strokeLineCap);

    if (changeFlags.contains(StyleFlag.STROKE_LINE_JOIN))
      canvas.setStrokeLineJoin(strokeLineJoin);

    if (changeFlags.contains(StyleFlag.STROKE_MITER_LIMIT))
      canvas.setStrokeMiterLimit(strokeMiterLimit);

    if (changeFlags.contains(StyleFlag.STROKE_DASH_ARRAY))
      canvas.setStrokeDashArray(strokeDashArray);

    if (changeFlags.contains(StyleFlag.STROKE_DASH_OFFSET))
      canvas.setStrokeDashOffset(strokeDashOffset);

    if (changeFlags.contains(StyleFlag.FILL_COLOR))
      canvas.setFillColor(fillColor);

    if (changeFlags.contains(StyleFlag.FILL_RULE))
      canvas.setFillRule(fillRule);

    // The canvas takes all six font properties in one call. A change to any one of them resends
    // all six with their current values.
    if (changeFlags.contains(StyleFlag.FONT_FAMILY) || //
      changeFlags.contains(StyleFlag.FONT_LINE_HEIGHT) || //
      changeFlags.contains(StyleFlag.FONT_SIZE) || //
      changeFlags.contains(StyleFlag.FONT_STYLE) || //
      changeFlags.contains(StyleFlag.FONT_VARIANT) || //
      changeFlags.contains(StyleFlag.FONT_WEIGHT)) //
    {
      canvas.setFontProperties(fontFamily, fontLineHeight, fontSize, fontStyle, fontVariant, fontWeight);
    }

    // Likewise, the four drop shadow values go out together when any one of them has changed.
    if (changeFlags.contains(StyleFlag.DROPSHADOW_XOFFSET) || //
      changeFlags.contains(StyleFlag.DROPSHADOW_YOFFSET) || //
      changeFlags.contains(StyleFlag.DROPSHADOW_RADIUS) || //
      changeFlags.contains(StyleFlag.DROPSHADOW_COLOR)) //
    {
      canvas.setDropShadow(dropShadowXOffset, dropShadowYOffset, dropShadowRadius, dropShadowColor);
    }
  }

  @Override
  public boolean equals(@Nullable Object obj)
  {
    if (obj == this)
      return true;

    if (!(obj instanceof Style))
      return false;

    Style other = (Style)obj;

    // Change flags take no part in equality, so two styles with the same values are equal whatever
    // was set since the last clear. Dash arrays compare by content, and two nulls are equal.
    return (strokeWidth == other.strokeWidth) && //
      (strokeLineCap == other.strokeLineCap) && //
      (strokeLineJoin == other.strokeLineJoin) && //
      (strokeMiterLimit == other.strokeMiterLimit) && //
      Arrays.equals(strokeDashArray, other.strokeDashArray) && //
      (strokeDashOffset == other.strokeDashOffset) && //
      strokeColor.equals(other.strokeColor) && //
      (fillRule == other.fillRule) && //
      fillColor.equals(other.fillColor) && //
      (fontLineHeight == other.fontLineHeight) && //
      (fontWeight == other.fontWeight) && //
      (fontSize == other.fontSize) && //
      (fontFamily.equals(other.fontFamily)) && //
      (fontStyle.equals(other.fontStyle)) && //
      (fontVariant.equals(other.fontVariant)) && //
      (dropShadowXOffset == other.dropShadowXOffset) && //
      (dropShadowYOffset == other.dropShadowYOffset) && //
      (dropShadowRadius == other.dropShadowRadius) && //
      dropShadowColor.equals(other.dropShadowColor);
  }

  @Override
  public int hashCode()
  {
    // Arrays.hashCode hashes the dash array by content, matching Arrays.equals in equals. A null
    // array hashes to 0. Adding 0 turns -0 into 0, as equals treats them alike.
    return Objects.hash( //
      strokeColor, //
      strokeWidth + 0f, //
      strokeLineCap, //
      strokeLineJoin, //
      strokeMiterLimit + 0f, //
      Arrays.hashCode(strokeDashArray), //
      strokeDashOffset + 0f, //
      fillColor, //
      fillRule, //
      fontFamily, //
      fontLineHeight + 0f, //
      fontSize + 0f, //
      fontStyle, //
      fontVariant, //
      fontWeight, //
      dropShadowXOffset + 0f, //
      dropShadowYOffset + 0f, //
      dropShadowRadius + 0f, //
      dropShadowColor);
  }

  @Override
  @NotNull
  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    sb.append(getClass().getSimpleName()); //
    sb.append("( ");
    sb.append("strokeColor=").append(strokeColor);
    sb.append(", strokeWidth=").append(strokeWidth);
    sb.append(", strokeLineCap=").append(strokeLineCap);
    sb.append(", strokeLineJoin=").append(strokeLineJoin);
    sb.append(", strokeMiterLimit=").append(strokeMiterLimit);
    sb.append(", strokeDashArray=").append(Arrays.toString(strokeDashArray));
    sb.append(", strokeDashOffset=").append(strokeDashOffset);
    sb.append(", fillColor=").append(fillColor);
    sb.append(", fillRule=").append(fillRule);
    sb.append(", fontFamily=").append(fontFamily);
    sb.append(", fontLineHeight=").append(fontLineHeight);
    sb.append(", fontSize=").append(fontSize);
    sb.append(", fontStyle=").append(fontStyle);
    sb.append(", fontVariant=").append(fontVariant);
    sb.append(", fontWeight=").append(fontWeight);
    sb.append(", dropShadowXOffset=").append(dropShadowXOffset);
    sb.append(", dropShadowYOffset=").append(dropShadowYOffset);
    sb.append(", dropShadowRadius=").append(dropShadowRadius);
    sb.append(", dropShadowColor=").append(dropShadowColor);
    sb.append(")");

    return sb.toString();
  }
}
