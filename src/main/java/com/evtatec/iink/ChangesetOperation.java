package com.evtatec.iink;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ChangesetOperation is an elementary operation of a {@link Changeset}. It is composed of a {@link ChangesetOperationType} and a list of strokes.
 */
public final class ChangesetOperation {

  @NotNull
  public final ChangesetOperationType type;

  @NotNull
  public final String[] strokeIds;

  /**
   * Construct a changeset operation.
   *
   * @param type the type of the changeset operation.
   * @param strokeIds the strokeIds concerned with the operation.
   */
  public ChangesetOperation(@NotNull ChangesetOperationType type, @NotNull String[] strokeIds) {
    this.type = type;
    // The array is kept as given, not copied, so later changes by the caller show through here and
    // in equals.
    this.strokeIds = strokeIds;
  }

  /**
   * Check whether two changeset operations are equal. Two changeset
   * operations are equal if their types are equal and strokeIds are equal.
   *
   * @param obj the changeset operation to compare with
   * @return true if they are the same, false otherwise.
   */
  @Override
  public boolean equals(@Nullable Object obj) {
    if (obj == this) {
      return true;
    }
    else if (!(obj instanceof ChangesetOperation)) {
      return false;
    }
    final ChangesetOperation other = (ChangesetOperation)obj;
    // Enum types compare by identity; stroke ids must match in the same order.
    return (type == other.type && Arrays.equals(strokeIds, other.strokeIds));
  }

  @Override
  public int hashCode() {
    // Built from the same fields as equals, so equal operations hash alike.
    return 31 * type.hashCode() + Arrays.hashCode(strokeIds);
  }

  @Override
  @NotNull
  public String toString() {
    // The type prints as its ordinal, so ids {"a","b"} give "ChangesetOperation[n](a; b)".
    String res = getClass().getSimpleName() + "[" + type.ordinal() + "](";
    if (strokeIds.length > 0) {
      for (String id : strokeIds) {
        res += id + "; ";
      }
      // Drops the trailing "; " the loop leaves, so "a; b; " becomes "a; b". With no ids this is
      // skipped and the result ends in "()".
      res = res.substring(0, res.length() - 2);
    }
    res += ")";
    return res;
  }
}
