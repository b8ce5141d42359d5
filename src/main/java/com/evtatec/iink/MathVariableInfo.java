/*
 * Describes one math variable by its name, the kind and block id of its source, and how many times
 * it occurs. Both constructors assign all four fields as given. equals and hashCode cover the same
 * four fields, so two descriptions that differ only in count are distinct.
 */
package com.evtatec.iink;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MathVariableInfo
{
  /**
   * Variable name
   */
  @NotNull
  public String name;

  /**
   * Variable source type
   */
  public MathVariableSourceType sourceType;

  /**
   * Block id of the variable
   */
  public String sourceId;

  /**
   * Variable occurrence count
   */
  public int occurrenceCount;

  /**
   * Copies all four fields and shares the strings and the enum constant rather than duplicating
   * them.
   */
  public MathVariableInfo(@NotNull MathVariableInfo other)
  {
    this.name = other.name;
    this.sourceType = other.sourceType;
    this.sourceId = other.sourceId;
    this.occurrenceCount = other.occurrenceCount;
  }

  public MathVariableInfo(@NotNull String name, MathVariableSourceType sourceType, @NotNull String sourceId, int occurrenceCount)
  {
    this.name = name;
    this.sourceType = sourceType;
    this.sourceId = sourceId;
    this.occurrenceCount = occurrenceCount;
  }

  @Override
  public boolean equals(@Nullable Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof MathVariableInfo)) return false;
    MathVariableInfo other = (MathVariableInfo)obj;
    // name and sourceId are dereferenced here, so both must be non-null on this object. sourceType
    // is compared by identity and may be null on both sides.
    return this.name.equals(other.name) &&
           this.sourceType == other.sourceType &&
           this.sourceId.equals(other.sourceId) &&
           this.occurrenceCount == other.occurrenceCount;
  }

  @Override
  public final int hashCode()
  {
    return Objects.hash(
      this.name,
      this.sourceType,
      this.sourceId,
      this.occurrenceCount
    );
  }

  @NotNull
  @Override
  public final String toString()
  {
    return getClass().getSimpleName() + "(name=" + this.name +
      ", sourceType=" + this.sourceType + ", sourceId=" + this.sourceId +
      ", occurrenceCount=" + this.occurrenceCount + ")";
  }
}
