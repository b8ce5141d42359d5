package com.evtatec.iink;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Structure defining a variable and its associated value
 * This structure is used by the app to set variable value.
 */
public class MathVariableDefinition {

    /** Name of the variable */
    public @NotNull String name;
    /**
     * Value of the variable.
     * If the variable is not present in the user list of definition and in the listpropagated by the result block
     * this field will be filled `NaN`.
     */
    public double value;

    /**
     * Constructor.
     * @param name                 The name of the variable
     * @param value                The value of the variable
     */
    public MathVariableDefinition(@NotNull String name, double value) {
        super();
        this.name = name;
        this.value = value;
    }

    /**
     * Copy constructor.
     * @param o
     */
    public MathVariableDefinition(@NotNull MathVariableDefinition o) {
        super();
        // The name is shared and the double is copied, so the copy stays independent of the
        // source.
        this.name = o.name;
        this.value = o.value;
    }

    /**
     * Specifies if a variable definition is valid or not.
     */
    public boolean valid() {
        // Only the name decides validity; the value is ignored. Example: ("x", NaN) is valid,
        // while ("", 2.0) is not.
        return !name.isEmpty();
    }

    /**
     * Overridden method.
     * @param obj
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof MathVariableDefinition))
            return false;
        // The value is compared with ==, so two separate definitions holding NaN are never equal.
        return this.name.equals(((MathVariableDefinition)obj).name) && this.value == ((MathVariableDefinition)obj).value;
    }

    /**
     * Overridden method.
     */
    @Override
    public final int hashCode() {
        // The fields are public and mutable, so changing them after insertion into a hash-based
        // collection makes the entry unreachable. Adding 0 turns -0 into 0, as equals treats them
        // alike.
        return Objects.hash(name, value + 0.);
    }

    /**
     * Overridden method.
     */
    @Override
    public final @NotNull String toString() {
        // Example output: MathVariableDefinition(name=x, value=NaN). The name shown is the runtime
        // class's simple name.
        return getClass().getSimpleName() + "(name=" + this.name + ", value=" + this.value + ")";
    }
}
