package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class for manipulating the external expression object in the solver.
 */
public class MathExternalExpression implements AutoCloseable {

    /**
     * @exclude
     */
    long nativeRef;

    /**
     * @exclude
     */
    MathExternalExpression(long nativeRef) {
        // This wrapper owns the native object: close() or the finalizer destroys it. Wrapping the
        // same reference twice would destroy it twice.
        this.nativeRef = nativeRef;
    }

    /**
     * @exclude
     */
    @Override
    protected void finalize() throws Throwable {
        // This empty block shares the monitor with keepAlive() and close(), so a close() made on
        // another thread is seen here and the object is not destroyed again.
        synchronized (this) {}
        if (nativeRef != 0L) {
            NativeFunctions.destroyMathExternalExpression(nativeRef);
            nativeRef = 0L;
        }
    }

    /**
     * @exclude
     */
    synchronized void keepAlive() {}

    /**
     * Closes this {@code MathExternalExpression} instance
     * @see #isClosed()
     */
    @Override
    public final void close() {
        // nativeRef is cleared before destroying, so a later close() or finalize() finds 0 and
        // does nothing.
        if (nativeRef != 0L) {
            final long previousNativeRef = nativeRef;
            nativeRef = 0L;
            NativeFunctions.destroyMathExternalExpression(previousNativeRef);
        }
        // Releasing the monitor publishes the cleared reference to the finalizer.
        keepAlive();
    }

    /**
     * Returns whether this {@code MathExternalExpression} instance has already been closed
     * @return {@code true} if the {@code MathExternalExpression} instance has been closed, {@code false} otherwise
     * @see #close()
     */
    public final boolean isClosed() {
        return nativeRef == 0L;
    }

    /**
     * Throws IllegalStateException naming the runtime class, e.g.
     * "com.evtatec.iink.MathExternalExpression closed".
     */
    private void checkNotClosed() {
        if (nativeRef == 0L) {
            throw new IllegalStateException(getClass().getName() + " closed");
        }
    }

    /**
     * Returns the textual representation of the expression.
     * @throws IllegalStateException if the {@code MathExternalExpression} instance has been closed
     * @return The textual representation of the expression.
     */
    public final @NotNull String getString() throws IllegalStateException {
        checkNotClosed();
        String res = NativeFunctions.mathExternalExpressionGetString(nativeRef);
        // This keeps the object reachable until the native call returns, so the finalizer cannot
        // free nativeRef mid-call.
        keepAlive();
        return res;
    }

    /**
     * Retrieves the diagnostic of an evaluation or a computation task.
     * @param task                  Define the task
     * @param overrideConfiguration An overriding configuration (maybe null)
     * @throws NullPointerException if `task` is null
     * @throws IllegalArgumentException if `overrideConfiguration` is invalid
     * @throws IllegalStateException if the {@code MathExternalExpression} instance has been closed
     * @return The Diagnostic.
     */
    public final @NotNull MathDiagnostic getDiagnostic(@NotNull String task, @Nullable ParameterSet overrideConfiguration) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        // The null check comes after checkNotClosed(), so a closed instance reports
        // IllegalStateException even for a null task.
        if (task == null)
            throw new NullPointerException("task required");

        // 0L stands for no override configuration.
        int error = NativeFunctions.mathExternalExpressionGetDiagnostic(nativeRef, task, (overrideConfiguration == null)? 0L : overrideConfiguration.nativeRef);
        // This keeps the override set reachable until the native call that used its nativeRef has
        // returned.
        if (overrideConfiguration != null)
            overrideConfiguration.keepAlive();
        keepAlive();
        // The native code is mapped by ordinal: code 0 is the first MathDiagnostic constant. Any
        // code outside the range, e.g. -1, becomes UNSUPPORTED, and reordering the constants
        // changes the mapping.
        for (MathDiagnostic enumValue : MathDiagnostic.values()) {
            if (error == enumValue.ordinal())
                return enumValue;
        }
        return MathDiagnostic.UNSUPPORTED;
    }

    /**
     * Retrieves the diagnostic of an evaluation or a computation task.
     * @param task Define the task
     * @throws NullPointerException if `task` is null
     * @throws IllegalStateException if the {@code MathExternalExpression} instance has been closed
     * @return The Diagnostic.
     */
    public final @NotNull MathDiagnostic getDiagnostic(@NotNull String task) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        // This is the same as passing null, which sends 0L as the configuration.
        return getDiagnostic(task, null);
    }

    /**
     * Returns the list of evaluables associated with this expression.
     * @throws IllegalStateException if the {@code MathExternalExpression} instance has been closed
     * - The An array of {@link MathEvaluationVariables} instances. If the expression is not evaluable an empty array is returned.
     */
    public final @NotNull MathEvaluationVariables[] getEvaluables() throws IllegalStateException {
        checkNotClosed();
        MathEvaluationVariables[] res = NativeFunctions.mathExternalExpressionGetEvaluables(nativeRef);
        keepAlive();
        return res;
    }

    /**
     * Evaluates the expression with the input variable defined by the fields of {@code variables}
     * varying continuously in pace, from {@code start} to {@code end} included.
     * @param variables             The The set of variables (must be a value retrieved from `getEvaluables()`)
     * @param start                 The starting value of the sampler
     * @param end                   The ending value of the sampler
     * @param count                 The step count of the sampler
     * @param overrideConfiguration An overriding configuration (may be null)
     * @throws NullPointerException if `variables` is null
     * @throws IllegalArgumentException if `overrideConfiguration` is invalid
     * @throws IllegalStateException if the {@code MathExternalExpression} instance has been closed
     * @return The List of double arrays containing the sampling points with the following format: `[ [x0, y0, x1, y1, x2, y2, ...], [...], ...].
     */
    public final @NotNull double[][] evaluate(@NotNull MathEvaluationVariables variables, double start, double end, int count, @Nullable ParameterSet overrideConfiguration) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        if (variables == null)
            throw new NullPointerException("Variables required");

        // start, end and count go to the native side as given; no range or ordering is enforced
        // here.
        double[][] res = NativeFunctions.mathExternalExpressionEvaluate(nativeRef, variables, start, end, count, (overrideConfiguration == null) ? 0L : overrideConfiguration.nativeRef);
        if (overrideConfiguration != null)
            overrideConfiguration.keepAlive();
        keepAlive();
        return res;
    }

    /**
     * Evaluates the expression with the input variable defined by the fields of {@code variables}
     * varying continuously in pace, from {@code start} to {@code end} included.
     * @param variables             The The set of variables (must be a value retrieved from `getEvaluables()`)
     * @param start                 The starting value of the sampler
     * @param end                   The ending value of the sampler
     * @param count                 The step count of the sampler
     * @throws NullPointerException if `variables` is null
     * @throws IllegalStateException if the {@code MathExternalExpression} instance has been closed
     * @return The List of double arrays containing the sampling points with the following format: `[ [x0, y0, x1, y1, x2, y2, ...], [...], ...].
     */
    public final @NotNull double[][] evaluate(@NotNull MathEvaluationVariables variables, double start, double end, int count) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        // Delegates with no override configuration.
        return evaluate(variables, start, end, count, null);
    }

    /**
     * Return a MathVariableDefinition from a Free Variable Expression.
     * If the evaluable is not a Free Variable Expression an empty MathVariableDefinition is returned.
     * @throws IllegalStateException if the {@code MathExternalExpression} instance has been closed
     * - The MathVariableDefinition associated with the expression. If the evaluable is not
     * a Free Variable Expression or if it has not been solved yet an empty {@link MathVariableDefinition} instance is returned.
     */
    public final @NotNull MathVariableDefinition asVariableDefinition() throws IllegalStateException {
        checkNotClosed();
        MathVariableDefinition res = NativeFunctions.mathExternalExpressionAsVariableDefinition(nativeRef);
        keepAlive();
        return res;
    }

    /**
     * @throws IllegalStateException if the {@code MathExternalExpression} instance has been closed
     * @return Retrieve the list of variable used by the expression.
     * If a variable is defined in the current context its value will also be filled in the structure.
     */
    public final @NotNull MathVariableInfo[] getVariables() throws IllegalStateException {
        checkNotClosed();
        MathVariableInfo[] res = NativeFunctions.mathExternalExpressionGetVariables(nativeRef);
        keepAlive();
        return res;
    }

    /**
     * Gets the value of a variable in the scope of the expression.
     * @param name                  Name of the variable
     * @throws NullPointerException if `name` is null
     * @throws IllegalStateException if the {@code MathExternalExpression} instance has been closed
     * @return The value if variable exist, `NaN` otherwise.
     */
    public final double getVariableValue(@NotNull String name) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        if (name == null)
            throw new NullPointerException("Variable name required");

        // A missing variable yields NaN, and NaN never equals itself, so callers must test with
        // Double.isNaN.
        double res = NativeFunctions.mathExternalExpressionGetVariableValue(nativeRef, name);
        keepAlive();
        return res;
    }

    /**
     * Sets the value of a variable in the scope of the expression.
     * @param name                  Name of the variable to set
     * @param value                 Value of the variable to set
     * @throws NullPointerException if `name` is null
     * @throws IllegalStateException if the {@code MathExternalExpression} instance has been closed
     */
    public final void setVariableValue(@NotNull String name, double value) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        if (name == null)
            throw new NullPointerException("Variable name required");

        // Only the name is checked; any double, including NaN, is passed through.
        NativeFunctions.mathExternalExpressionSetVariableValue(nativeRef, name, value);
        keepAlive();
    }

    /**
     * Removes a variable value in the scope of the expression.
     * @param name                  Name of the variable to set
     * @throws NullPointerException if `name` is null
     * @throws IllegalStateException if the {@code MathExternalExpression} instance has been closed
     * @return True if the variable value was previously defined. False otherwise.
     */
    public final boolean removeVariableValue(@NotNull String name) throws NullPointerException, IllegalStateException {
        checkNotClosed();
        if (name == null)
            throw new NullPointerException("Variable name required");

        // The result tells whether a value was defined before this call.
        boolean res = NativeFunctions.mathExternalExpressionRemoveVariableValue(nativeRef, name);
        keepAlive();
        return res;
    }
}
