package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class for manipulating the general functions of math solver controller object.
 */
public class MathSolverController implements AutoCloseable {

    /**
     * @exclude
     */
    long nativeRef;

    /**
     * @exclude
     */
    MathSolverController(long nativeRef) {
        // This controller owns the native object from here on: close() or the finalizer destroys
        // it, so the same reference must not be wrapped twice.
        this.nativeRef = nativeRef;
    }

    /**
     * @exclude
     */
    @Override
    protected void finalize() throws Throwable {
        // This empty block takes the monitor shared with keepAlive() and close(), making a zero
        // written on another thread visible so the native object is not destroyed twice.
        synchronized (this) {}
        if (nativeRef != 0L) {
            NativeFunctions.destroyMathSolverController(nativeRef);
            nativeRef = 0L;
        }
    }

    /**
     * @exclude
     */
    synchronized void keepAlive() {}

    /**
     * Closes this {@code MathSolverController} instance
     * @see #isClosed()
     */
    @Override
    public final void close() {
        // The field is zeroed before the native destroy, so a repeated close() or the finalizer
        // becomes a no-op.
        if (nativeRef != 0L) {
            final long previousNativeRef = nativeRef;
            nativeRef = 0L;
            NativeFunctions.destroyMathSolverController(previousNativeRef);
        }
        // Leaving the monitor publishes nativeRef = 0 to any later finalizer.
        keepAlive();
    }

    /**
     * Returns whether this {@code MathSolverController} instance has already been closed
     * @return {@code true} if the {@code MathSolverController} instance has been closed, {@code false} otherwise
     * @see #close()
     */
    public final boolean isClosed() {
        return nativeRef == 0L;
    }

    /**
     * Every public method calls this before checking arguments. A closed controller therefore
     * always reports IllegalStateException, e.g. "com.evtatec.iink.MathSolverController closed".
     */
    private void checkNotClosed() {
        if (nativeRef == 0L) {
            throw new IllegalStateException(getClass().getName() + " closed");
        }
    }

    /**
     * Retrieves the action labels that can be applied to a math block.
     * @param blockId               Id of the math block.
     * @param overrideConfiguration An overriding configuration (may be null)
     * @throws NullPointerException if `blockId` is null
     * @throws IllegalArgumentException if `overrideConfiguration` is invalid
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * - An array containing the labels of the actions.
     */
    public final @NotNull String[] getAvailableActions(@NotNull String blockId, @Nullable ParameterSet overrideConfiguration) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        if (blockId == null)
            throw new NullPointerException("Block id required");

        // 0L stands for no override configuration.
        String[] res = NativeFunctions.mathSolverControllerGetAvailableActions(nativeRef, blockId, (overrideConfiguration == null) ? 0L : overrideConfiguration.nativeRef);
        // The override set is kept reachable until the native call that read its nativeRef has
        // returned.
        if (overrideConfiguration != null)
            overrideConfiguration.keepAlive();
        // This runs after the native call, so the controller cannot be finalized while the call is
        // running.
        keepAlive();
        return res;
    }

    /**
     * Retrieves the action labels that can be applied to a math block.
     * @param blockId               Id of the math block.
     * @throws NullPointerException if `blockId` is null
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * - An array containing the labels of the actions.
     */
    public final @NotNull String[] getAvailableActions(@NotNull String blockId) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        // Delegates with no override configuration.
        return getAvailableActions(blockId, null);
    }

    /**
     * Retrieves the output of an action in the specified mime type.
     * @param blockId               Id of the math block.
     * @param action                Name of the action.
     * @param mimeType              The mime type of the desired output.
     * @param overrideConfiguration An overriding configuration (may be null)
     * @throws NullPointerException if `blockId` or `action` or `mime` is null
     * @throws IllegalArgumentException if `overrideConfiguration` is invalid
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * - A string containing the serialized data.
     */
    public final @NotNull String getActionOutput(@NotNull String blockId, @NotNull String action, @NotNull MimeType mimeType, @Nullable ParameterSet overrideConfiguration) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        // Nulls are reported in argument order: blockId, then action, then mimeType.
        if (blockId == null)
            throw new NullPointerException("Block id required");

        if (action == null)
            throw new NullPointerException("Action required");

        if (mimeType == null)
            throw new NullPointerException("Mime type required");

        // The mime type is passed as its value() form rather than the enum itself.
        String res = NativeFunctions.mathSolverControllerGetActionOutput(nativeRef, blockId, action, mimeType.value(), (overrideConfiguration == null) ? 0L : overrideConfiguration.nativeRef);
        if (overrideConfiguration != null)
            overrideConfiguration.keepAlive();
        keepAlive();
        return res;
    }

    /**
     * Retrieves the output of an action in the specified mime type.
     * @param blockId     Id of the math block.
     * @param action      Name of the action.
     * @param mimeType    The mime type of the desired output.
     * @throws NullPointerException if `blockId` or `action` or `mime` is null
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * - A string containing the serialized data.
     */
    public final @NotNull String getActionOutput(@NotNull String blockId, @NotNull String action, @NotNull MimeType mimeType) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        // Delegates with no override configuration.
        return getActionOutput(blockId, action, mimeType, null);
    }

    /**
     * Applies an action to a math block if it is possible.
     * @param blockId               Id of the math block.
     * @param action                Name of the action.
     * @param overrideConfiguration An overriding configuration (may be null)
     * @throws NullPointerException if `blockId` or `action` is null
     * @throws IllegalArgumentException if `overrideConfiguration` is invalid
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     */
    public final void applyAction(@NotNull String blockId, @NotNull String action, @Nullable ParameterSet overrideConfiguration) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        // blockId is checked before action, so a null blockId is reported even when action is also
        // null.
        if (blockId == null)
            throw new NullPointerException("Block id required");

        if (action == null)
            throw new NullPointerException("Action required");

        // No result is returned, so the caller gets no signal from here on whether the action
        // applied.
        NativeFunctions.mathSolverControllerApplyAction(nativeRef, blockId, action, (overrideConfiguration == null) ? 0L : overrideConfiguration.nativeRef);
        if (overrideConfiguration != null)
            overrideConfiguration.keepAlive();
        keepAlive();
    }

    /**
     * Applies an action to a math block if it is possible.
     * @param blockId     Id of the math block.
     * @param action      Name of the action.
     * @throws NullPointerException if `blockId` or `action` is null
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     */
    public final void applyAction(@NotNull String blockId, @NotNull String action) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        // Delegates with a null configuration, which becomes 0L for the native call.
        applyAction(blockId, action, null);
    }

    /**
     * Retrieves the diagnostic of an evaluation or a computation task.
     * @param blockId               Id of the math block.
     * @param task                  Define the task
     * @param overrideConfiguration An overriding configuration (may be null)
     * @throws NullPointerException if `blockId` or `task` is null
     * @throws IllegalArgumentException if `overrideConfiguration` is invalid
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * - The Diagnostic.
     */
    public final @NotNull MathDiagnostic getDiagnostic(@NotNull String blockId, @NotNull String task, @Nullable ParameterSet overrideConfiguration) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        if (blockId == null)
            throw new NullPointerException("Block id required");

        if (task == null)
            throw new NullPointerException("task required");

        // 0L means no override; a non-null set is kept alive just after this call.
        int error = NativeFunctions.mathSolverControllerGetDiagnostic(nativeRef, blockId, task, (overrideConfiguration == null) ? 0L : overrideConfiguration.nativeRef);
        if (overrideConfiguration != null)
            overrideConfiguration.keepAlive();
        keepAlive();
        // The native code is matched against ordinals: code 0 is the first constant. An unknown
        // code, e.g. -1 or one past the last constant, falls back to UNSUPPORTED, and reordering
        // the enum changes the mapping.
        for (MathDiagnostic enumValue : MathDiagnostic.values()) {
            if (error == enumValue.ordinal())
                return enumValue;
        }
        return MathDiagnostic.UNSUPPORTED;
    }

    /**
     * Retrieves the diagnostic of an evaluation or a computation task.
     * @param blockId  Id of the math block.
     * @param task     Define the task
     * @throws NullPointerException if `blockId` or `task` is null
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * - The Diagnostic.
     */
    public final @NotNull MathDiagnostic getDiagnostic(@NotNull String blockId, @NotNull String task) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        // Delegates with no override configuration.
        return getDiagnostic(blockId, task, null);
    }

    /**
     * Returns the list of evaluables associated with the math block. This API returns only
     * a list of getEvaluables variable for the symbolicExpression. The system allocates
     * the structure to contain the result.
     * @param blockId               Id of the math block.
     * @throws NullPointerException if `blockId` is null
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * - The list of Evaluables. If the block is not evaluable an empty array is returned.
     */
    public final @NotNull MathEvaluationVariables[] getEvaluables(@NotNull String blockId) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        if (blockId == null)
            throw new NullPointerException("Block id required");

        // An empty array, not null, means the block is not evaluable.
        MathEvaluationVariables[] res = NativeFunctions.mathSolverControllerGetEvaluables(nativeRef, blockId);
        keepAlive();
        return res;
    }

    /**
     * Evaluates the expression with the input variable defined by the fields of {@code variables}
     * varying continuously in pace, from {@code start} to {@code end} included.
     * @param blockId               Id of the math block.
     * @param variables             The set of variables (must be a value retrieved from `getEvaluables(String)`)
     * @param start                 The starting value of the sampler
     * @param end                   The ending value of the sampler
     * @param count                 The step count of the sampler
     * @param overrideConfiguration An overriding configuration (may be null)
     * @throws NullPointerException if `blockId` or `variables` is null
     * @throws IllegalArgumentException if `overrideConfiguration` is invalid
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * - The List of double arrays containing the sampling points with the following format: `[ [x0, y0, x1, y1, x2, y2, ...], [...], ...`].
     */
    public final @NotNull double[][] evaluate(@NotNull String blockId, @NotNull MathEvaluationVariables variables, double start, double end, int count, @Nullable ParameterSet overrideConfiguration) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        if (blockId == null)
            throw new NullPointerException("Block id required");

        if (variables == null)
            throw new NullPointerException("Variables required");

        // start, end and count are forwarded unchecked; no ordering of start and end and no lower
        // bound on count is enforced here.
        double[][] res = NativeFunctions.mathSolverControllerEvaluate(nativeRef, blockId, variables, start, end, count, (overrideConfiguration == null) ? 0L : overrideConfiguration.nativeRef);
        if (overrideConfiguration != null)
            overrideConfiguration.keepAlive();
        keepAlive();
        return res;
    }

    /**
     * Evaluates the expression with the input variable defined by the fields of {@code variables}
     * varying continuously in pace, from {@code start} to {@code end} included.
     * @param blockId               Id of the math block.
     * @param variables             The set of variables (must be a value retrieved from `getEvaluables(String)`)
     * @param start                 The starting value of the sampler
     * @param end                   The ending value of the sampler
     * @param count                 The step count of the sampler
     * @throws NullPointerException if `blockId` or `variables` is null
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * - The List of double arrays containing the sampling points with the following format: `[ [x0, y0, x1, y1, x2, y2, ...], [...], ...`].
     */
    public final @NotNull double[][] evaluate(@NotNull String blockId, @NotNull MathEvaluationVariables variables, double start, double end, int count) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        // Delegates with no override configuration.
        return evaluate(blockId, variables, start, end, count, null);
    }

    /**
     * Return a MathVariableDefinition from a Free Variable Expression.
     * If the evaluable is not a Free Variable Expression an empty MathVariableDefinition is returned.
     * @param blockId               Id of the math block.
     * @throws NullPointerException if `blockId` is null
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * - The MathVariableDefinition associated with the expression. If the evaluable is not
     * a Free Variable Expression or if it has not been solved yet an empty {@link MathVariableDefinition} instance is returned.
     */
    public final @NotNull MathVariableDefinition asVariableDefinition(@NotNull String blockId) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        if (blockId == null)
            throw new NullPointerException("Block id required");

        // An empty MathVariableDefinition, whose valid() is false, means the block is not a free
        // variable expression or is not solved yet.
        MathVariableDefinition res = NativeFunctions.mathSolverControllerAsVariableDefinition(nativeRef, blockId);
        keepAlive();
        return res;
    }

    /**
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * @return Retrieve all expressions defined as a 'free variable'.
     */
    public final @NotNull MathVariableDefinitions[] getVariableDefinitions() throws IllegalStateException {
        checkNotClosed();
        // This takes no block id, so only the closed check runs before the native call.
        MathVariableDefinitions[] res = NativeFunctions.mathSolverControllerGetVariableDefinitions(nativeRef);
        keepAlive();
        return res;
    }

    /**
     * Retrieve the list of variable used by the math block.
     * If a variable is defined in the current context its value will also be filled in the structure.The system allocates
     * the structure to contain the result.
     * @param blockId               Id of the math block.
     * @throws NullPointerException if `blockId` is null
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * - The List of MathVariableInfo instances.
     */
    public final @NotNull MathVariableInfo[] getVariables(@NotNull String blockId) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        if (blockId == null)
            throw new NullPointerException("Block id required");

        // Values of variables defined in the current context are filled into the returned entries.
        MathVariableInfo[] res = NativeFunctions.mathSolverControllerGetVariables(nativeRef, blockId);
        keepAlive();
        return res;
    }

    /**
     * Gets the value of a variable in the scope of the math block.
     * @param blockId                   Id of the math block.
     * @param name                      Name of the variable
     * @throws NullPointerException if `blockId` or `name` is null
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * - The value if variable exist, `NaN` otherwise.
     */
    public final double getVariableValue(@NotNull String blockId, @NotNull String name) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        if (blockId == null)
            throw new NullPointerException("Block id required");

        if (name == null)
            throw new NullPointerException("Variable name required");

        // NaN means the variable does not exist, so test the result with Double.isNaN, never with
        // ==.
        double res = NativeFunctions.mathSolverControllerGetVariableValue(nativeRef, blockId, name);
        keepAlive();
        return res;
    }

    /**
     * Sets the value of a variable in the scope of the math block.
     * @param blockId                   Id of the math block.
     * @param name                      Name of the variable to set
     * @param value                     Value of the variable to set
     * @throws NullPointerException if `blockId` or `name` is null
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     */
    public final void setVariableValue(@NotNull String blockId, @NotNull String name, double value) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        if (blockId == null)
            throw new NullPointerException("Block id required");

        if (name == null)
            throw new NullPointerException("Variable name required");

        // The value is forwarded as is, so NaN or infinities are not rejected here.
        NativeFunctions.mathSolverControllerSetVariableValue(nativeRef, blockId, name, value);
        keepAlive();
    }

    /**
     * Removes a variable value in the scope of the math block.
     * @param  blockId                  Id of the math block.
     * @param  name                     Name of the variable to remove.
     * @throws NullPointerException if `blockId` or `name` is null
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * - True if the variable value was previously defined. False otherwise.
     */
    public final boolean removeVariableValue(@NotNull String blockId, @NotNull String name) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        checkNotClosed();
        if (blockId == null)
            throw new NullPointerException("Block id required");

        if (name == null)
            throw new NullPointerException("Variable name required");

        // true only if a value was defined before this call.
        boolean res = NativeFunctions.mathSolverControllerRemoveVariableValue(nativeRef, blockId, name);
        keepAlive();
        return res;
    }

    /**
     * Parse an expression
     * @param expression            The expression to parse.
     * @param mimeType              The mime type of the expression.
     * @throws NullPointerException if `expression` or `mimeType` is null
     * @throws IllegalStateException if the {@code MathSolverController} instance has been closed
     * - The MathExternalExpression. If the expression is invalid return a null object.
     */
    public final @NotNull MathExternalExpression parseExternalExpression(@NotNull String expression, @NotNull MimeType mimeType) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        // expression is checked before mimeType, so a null expression is reported first.
        checkNotClosed();
        if (expression == null)
            throw new NullPointerException("Expression id required");

        if (mimeType == null)
            throw new NullPointerException("MimeType is required");

        // The mime type is sent as its value() form.
        MathExternalExpression res = NativeFunctions.mathSolverControllerParseExternalExpression(nativeRef, expression, mimeType.value());
        keepAlive();
        return res;
    }
}
