package com.evtatec.iink;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Structure defining an evaluable math expression.
 * This structure is used as an argument by the Math solver to evaluate a mathematical expression.
 * @see MathSolverController#getEvaluables(String)
 * @see MathSolverController#evaluate(String, MathEvaluationVariables, double, double, int, ParameterSet)
 */
public class MathEvaluationVariables {

    /**
     * Name of the input variable used to evaluate the expression.
     * It can be empty if the math expression does not depend on any particular variable.
     */
    public @NotNull String inputName;
    /**
     * Name of the output variable associated with the expression.
     * It is used to get the result of the evaluation.
     */
    public @NotNull String outputName;

    /**
     * Constructor.
     * @param inputName            The name of the input parameter
     * @param outputName           The name of the output parameter
     */
    public MathEvaluationVariables(@NotNull String inputName, @NotNull String outputName) {
        super();
        this.inputName = inputName;
        this.outputName = outputName;
    }

    /**
     * Copy constructor.
     * @param o
     */
    public MathEvaluationVariables(@NotNull MathEvaluationVariables o) {
        super();
        // Strings are immutable, so sharing them keeps the copy independent of the source.
        this.inputName = o.inputName;
        this.outputName = o.outputName;
    }

    /**
     * Overridden method.
     * @param obj
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this)
            return true;
        // instanceof also rejects null and accepts subclasses.
        if (!(obj instanceof MathEvaluationVariables))
            return false;
        // The constructors do not check for null, so a null field in this instance throws
        // NullPointerException here.
        return this.inputName.equals(((MathEvaluationVariables)obj).inputName) && this.outputName.equals(((MathEvaluationVariables)obj).outputName);
    }

    /**
     * Overridden method.
     */
    @Override
    public final int hashCode() {
        // This uses the same two fields as equals(). The fields are public and mutable, so
        // changing them after insertion into a hash-based collection makes the entry unreachable.
        return Objects.hash(inputName, outputName);
    }

    /**
     * Overridden method.
     */
    @Override
    public final @NotNull String toString() {
        // Example output: MathEvaluationVariables(inputName=x, outputName=y). The name shown is
        // the runtime class's simple name.
        return getClass().getSimpleName() + "(inputName=" + this.inputName + ", outputName=" + this.outputName + ")";
    }
}
