/*
 * Holds one definition of a math variable in public mutable fields: a double value, the kind of
 * source it came from, and the id of its block. Both constructors only assign fields. equals and
 * hashCode agree on all three fields, so instances can be compared inside arrays or used as keys.
 */
package com.evtatec.iink;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MathVariableDefinitionInfo
{
  /**
   * Variable value
   */
  public double value;

  /**
   * Variable source type
   */
  @NotNull
  public MathVariableSourceType sourceType;

  /**
   * Associated block ID
   */
  @NotNull
  public String blockId;

  /**
   * Field-by-field copy that shares the enum constant and the immutable string with the source.
   */
  public MathVariableDefinitionInfo(@NotNull MathVariableDefinitionInfo other)
  {
    this.value = other.value;
    this.sourceType = other.sourceType;
    this.blockId = other.blockId;
  }

  public MathVariableDefinitionInfo(double value, @NotNull MathVariableSourceType sourceType, @NotNull String blockId)
  {
    this.value = value;
    this.sourceType = sourceType;
    this.blockId = blockId;
  }

  @Override
  public boolean equals(@Nullable Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof MathVariableDefinitionInfo)) return false;
    MathVariableDefinitionInfo other = (MathVariableDefinitionInfo)obj;
    // Comparing doubles with == makes 0.0 equal -0.0, while a NaN value matches only the same
    // instance through the identity check above.
    return this.value == other.value &&
           this.sourceType == other.sourceType &&
           Objects.equals(this.blockId, other.blockId);
  }

  @Override
  public final int hashCode()
  {
    // Adding 0 turns -0 into 0, as equals treats them alike.
    return Objects.hash(
      this.value + 0.,
      this.sourceType,
      this.blockId
    );
  }

  @NotNull
  @Override
  public final String toString()
  {
    return getClass().getSimpleName() + "(value=" + this.value +
      ", sourceType=" + this.sourceType + ", blockId=" + this.blockId + ")";
  }
}
