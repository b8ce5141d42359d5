/*
 * Tests the math solver controller on Math blocks in a Raw Content part, and on expressions parsed
 * outside any block. Blocks are added from plain text through math, and the solver addresses them
 * by block id. Variables resolve from definition blocks in the same part or from values the user
 * sets; they stay unresolved when definitions form a cycle. Evaluation results are flat arrays of
 * input and output pairs. Misuse either throws or is reported as a MathDiagnostic.
 */
package com.evtatec.iink;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The math solver on blocks, and external expressions. */
@RunWith(RobolectricTestRunner.class)
public class MathTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Adds a Math block at x 0 and the given y, with its content given as plain text, and returns
   * the block's id; each test places its blocks at distinct y values.
   */
  private static String math(Ink ink, float y, String label)
  {
    return ink.editor.addBlock(0, y, "Math", MimeType.TEXT, label).getId();
  }

  @Test
  public void solverOnBlocks() throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), "Raw Content");
    MathSolverController solver = ink.editor.getMathSolverController();

    String line = math(ink, 0, "y = 2x + 1");
    MathEvaluationVariables[] evaluables = solver.getEvaluables(line);
    assertArrayEquals(new MathEvaluationVariables[] { new MathEvaluationVariables("x", "y") }, evaluables);
    // Sampling x from 0 to 2 at three points gives (0,1), (1,3) and (2,5): 2x + 1 at each x, laid
    // out as input followed by output.
    assertArrayEquals(new double[] { 0, 1, 1, 3, 2, 5 }, solver.evaluate(line, evaluables[0], 0, 2, 3)[0], 1e-9);
    assertEquals(MathDiagnostic.ALLOWED, solver.getDiagnostic(line, StandInMath.EVALUATION));

    String sum = math(ink, 100, "2 + 3 * 4 =");
    assertArrayEquals(new String[] { "numerical-computation" }, solver.getAvailableActions(sum));
    // The output follows operator precedence: 3 * 4 is taken first, then 2 + 12 gives 14.
    assertEquals("14", solver.getActionOutput(sum, "numerical-computation", MimeType.TEXT));
    // applyAction writes the result into the block, and undo restores the original text, so the
    // action goes through the editor's undo history.
    solver.applyAction(sum, "numerical-computation");
    assertEquals("2 + 3 * 4 = 14", ink.editor.export_(ink.editor.getBlockById(sum), MimeType.TEXT));
    ink.editor.undo();
    assertEquals("2 + 3 * 4 =", ink.editor.export_(ink.editor.getBlockById(sum), MimeType.TEXT));
    // The equation, which has a free variable, offers no actions.
    assertEquals(0, solver.getAvailableActions(line).length);
  }

  @Test
  public void variablesAndDefinitions() throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), "Raw Content");
    MathSolverController solver = ink.editor.getMathSolverController();
    String definition = math(ink, 0, "a = 3");
    String product = math(ink, 100, "a * x + x =");

    // A block of the form name = number reads as a definition. The product has no name on its
    // left, so its definition is not valid.
    assertEquals(new MathVariableDefinition("a", 3), solver.asVariableDefinition(definition));
    assertFalse(solver.asVariableDefinition(product).valid());
    MathVariableInfo[] variables = solver.getVariables(product);
    assertEquals("a", variables[0].name);
    // a resolves to the definition block by its id; x stays undefined and is counted at both of
    // its occurrences.
    assertEquals(MathVariableSourceType.BLOCK_DEFINITION, variables[0].sourceType);
    assertEquals(definition, variables[0].sourceId);
    assertEquals(MathVariableSourceType.UNDEFINED, variables[1].sourceType);
    assertEquals(2, variables[1].occurrenceCount);
    assertEquals(MathDiagnostic.UNKNOWN_VARIABLE, solver.getDiagnostic(product, StandInMath.COMPUTATION));

    // An undefined variable reads as NaN. Once x has a user value it becomes USER_VALUE, and the
    // product computes as 3 * 2 + 2 = 8.
    assertTrue(Double.isNaN(solver.getVariableValue(product, "x")));
    solver.setVariableValue(product, "x", 2);
    assertEquals(MathVariableSourceType.USER_VALUE, solver.getVariables(product)[1].sourceType);
    assertEquals("8", solver.getActionOutput(product, "numerical-computation", MimeType.TEXT));
    assertEquals(2, solver.getVariableDefinitions().length);
    // The first removal returns true and the second false, since nothing is left to remove; a,
    // which comes from its block, still reads 3.
    assertTrue(solver.removeVariableValue(product, "x"));
    assertFalse(solver.removeVariableValue(product, "x"));
    assertEquals(3.0, solver.getVariableValue(product, "a"), 0);

    // definitions that use definitions; a cycle stays undefined
    math(ink, 200, "k = 10");
    String m = math(ink, 300, "m = k / 4");
    String next = math(ink, 400, "m + 1 =");
    // Definitions chain: m = 10 / 4 = 2.5, and m + 1 gives 3.5.
    assertEquals(new MathVariableDefinition("m", 2.5), solver.asVariableDefinition(m));
    assertEquals("3.5", solver.getActionOutput(next, "numerical-computation", MimeType.TEXT));
    String p = math(ink, 500, "p = q + 1");
    math(ink, 600, "q = 2 * p");
    // p and q each depend on the other, so p yields no valid definition and q reads NaN.
    assertFalse(solver.asVariableDefinition(p).valid());
    assertTrue(Double.isNaN(solver.getVariableValue(product, "q")));
  }

  @Test
  public void externalExpressions() throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), "Raw Content");
    MathSolverController solver = ink.editor.getMathSolverController();
    math(ink, 0, "a = 3");

    // Parsed expressions sit outside the part, but they still see its definition blocks.
    MathExternalExpression sine = solver.parseExternalExpression("sin(x)", MimeType.TEXT);
    assertEquals("sin(x)", sine.getString());
    MathEvaluationVariables[] evaluables = sine.getEvaluables();
    assertEquals("x", evaluables[0].inputName);
    // Two samples from 0 to π/2 give (0, 0) and (π/2, 1).
    assertArrayEquals(new double[] { 0, 0, Math.PI / 2, 1 }, sine.evaluate(evaluables[0], 0, Math.PI / 2, 2)[0], 1e-9);

    MathExternalExpression shifted = solver.parseExternalExpression("a + b", MimeType.LATEX);
    // b has no definition, so computation is refused until a user value is set on this expression;
    // a comes from the block a = 3.
    assertEquals(MathDiagnostic.UNKNOWN_VARIABLE, shifted.getDiagnostic(StandInMath.COMPUTATION));
    shifted.setVariableValue("b", 1);
    assertEquals(MathDiagnostic.ALLOWED, shifted.getDiagnostic(StandInMath.COMPUTATION));
    assertEquals(3.0, shifted.getVariableValue("a"), 0);
    assertEquals(MathVariableSourceType.BLOCK_DEFINITION, shifted.getVariables()[0].sourceType);
    assertTrue(shifted.removeVariableValue("b"));
    // A parsed assignment converts to a definition holding the computed value: 2 + 3 gives 5, and
    // 4 * 2.5 - 9.8 gives 0.2, with g taken from the block added just before.
    assertEquals(new MathVariableDefinition("k", 5), solver.parseExternalExpression("k = 2 + 3", MimeType.TEXT).asVariableDefinition());
    math(ink, 100, "g = 9.8");
    assertEquals(0.2, solver.parseExternalExpression("c = 4 * (2 + 0.5) - g", MimeType.TEXT).asVariableDefinition().value, 1e-9);
    // After close, the expression's methods throw IllegalStateException.
    sine.close();
    assertThrows(IllegalStateException.class, sine::getString);
  }

  @Test
  public void solverErrors() throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), "Raw Content");
    MathSolverController solver = ink.editor.getMathSolverController();
    // A Math block with unparsable content is still created, and its problem shows as
    // SYNTAX_ERROR; parsing the same text outside a block throws instead.
    String broken = math(ink, 0, "2 +* (");
    String text = ink.editor.addBlock(0, 100, "Text", MimeType.TEXT, "1 + 1 =").getId();
    assertThrows(IllegalArgumentException.class, () -> solver.parseExternalExpression("2 +* (", MimeType.TEXT));
    assertThrows(IllegalArgumentException.class, () -> solver.parseExternalExpression("1", MimeType.HTML));
    // Block lookups throw for an unknown id and for a block that is not Math.
    assertThrows(IllegalArgumentException.class, () -> solver.getAvailableActions("no-such-block"));
    assertThrows(IllegalArgumentException.class, () -> solver.getAvailableActions(text));
    assertEquals(MathDiagnostic.SYNTAX_ERROR, solver.getDiagnostic(broken, StandInMath.COMPUTATION));
    String sum = math(ink, 200, "1 + 1 =");
    // An unknown action name is reported as UNSUPPORTED by the diagnostic, but applying it throws.
    assertEquals(MathDiagnostic.UNSUPPORTED, solver.getDiagnostic(sum, "integrate"));
    assertThrows(IllegalArgumentException.class, () -> solver.applyAction(sum, "integrate"));
    // Evaluating with variables the block does not contain throws, and so does a null block id.
    assertThrows(IllegalArgumentException.class, () -> solver.evaluate(sum, new MathEvaluationVariables("x", "y"), 0, 1, 5));
    assertThrows(NullPointerException.class, () -> solver.getVariables(null));
  }
}
