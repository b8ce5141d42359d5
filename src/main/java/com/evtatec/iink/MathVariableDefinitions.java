/*
 * Groups every recorded definition of one named math variable in an array. Equality and hashing
 * use the name plus the array's contents compared element by element. They rely on each
 * definition's own equals and hashCode, so element order matters.
 */
package com.evtatec.iink;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MathVariableDefinitions
{
  /**
   * Variable name
   */
  @NotNull
  public String name;

  /**
   * Array of variable definitions
   */
  @NotNull
  public MathVariableDefinitionInfo[] definitions;

  public MathVariableDefinitions(@NotNull MathVariableDefinitions other)
  {
    this.name = other.name;
    // The copy shares the same array, so replacing an element through either object is seen by
    // both.
    this.definitions = other.definitions;
  }

  public MathVariableDefinitions(@NotNull String name, @NotNull MathVariableDefinitionInfo[] definitions)
  {
    this.name = name;
    this.definitions = definitions;
  }

  @Override
  public boolean equals(@Nullable Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof MathVariableDefinitions)) return false;
    MathVariableDefinitions other = (MathVariableDefinitions)obj;
    return this.name.equals(other.name) &&
           Arrays.equals(this.definitions, other.definitions);
  }

  @Override
  public final int hashCode()
  {
    return Objects.hash(
      this.name,
      Arrays.hashCode(this.definitions)
    );
  }

  @NotNull
  @Override
  public final String toString()
  {
    String res = getClass().getSimpleName() + "(name=" + this.name + " [";
    int size = this.definitions.length;
    if (size > 0)
    {
      for (int i = 0; i < size; i++)
      {
        res += String.valueOf(this.definitions[i]) + "; ";
      }
      // drop the trailing separator
      res = res.substring(0, res.length()-2);
    }
    res += "])";
    return res;
  }
}
