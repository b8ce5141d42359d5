// Engine stand-in: the math solver. It reads expressions ("2 + 3 * 4 ="), definitions ("a = 3",
// "y = 2x + 1") and unknowns from the labels of math blocks and from external expressions;
// exp4j does the arithmetic.
package com.evtatec.iink;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.ExpressionBuilder;

final class StandInMath
{
  static final String COMPUTATION = "numerical-computation";
  static final String EVALUATION = "evaluation";

  private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z_0-9]*");
  private static final List<String> CONSTANTS = List.of("pi", "e");

  /** What an expression says: an optional defined name, the expression, and its variables with their counts. */
  static final class Parsed
  {
    final String text;
    String name;
    String expression;
    boolean computation;
    final Map<String, Integer> variables = new LinkedHashMap<>();

    Parsed(String text)
    {
      this.text = text;
      String t = text.trim();
      int equals = t.indexOf('=');
      if (equals < 0)
        expression = t;
      else
      {
        String left = t.substring(0, equals).trim(), right = t.substring(equals + 1).trim();
        if (NAME.matcher(left).matches() && !right.isEmpty())
        {
          name = left;
          expression = right;
        }
        else
        {
          expression = left;
          computation = true;
        }
      }
      Matcher m = NAME.matcher(expression);
      while (m.find())
      {
        String after = expression.substring(m.end()).trim();
        if (!after.startsWith("(") && !CONSTANTS.contains(m.group()))
          variables.merge(m.group(), 1, Integer::sum);
      }
      new ExpressionBuilder(expression).variables(variables.keySet()).build();
    }

    double evaluate(Map<String, Double> values)
    {
      Map<String, Double> known = new HashMap<>();
      for (String v : variables.keySet())
      {
        Double value = values.get(v);
        if (value == null)
          throw new IllegalArgumentException("no value for " + v);
        known.put(v, value);
      }
      return new ExpressionBuilder(expression).variables(variables.keySet()).build().setVariables(known).evaluate();
    }
  }

  final Supplier<StandInPart> part;
  final BiConsumer<StandInBlock, String> relabel;
  /** Values that the caller set, by block id. */
  final Map<String, Map<String, Double>> values = new HashMap<>();

  StandInMath(Supplier<StandInPart> part, BiConsumer<StandInBlock, String> relabel)
  {
    this.part = part;
    this.relabel = relabel;
  }

  StandInBlock block(String blockId)
  {
    StandInBlock block = part.get().root.find(blockId);
    if (block == null || !block.type.equals("Math"))
      throw new IllegalArgumentException("no math block " + blockId);
    return block;
  }

  static Parsed parse(String text)
  {
    try
    {
      return new Parsed(text);
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  /** The definitions of all math blocks whose right sides can be computed from the others, by name. */
  Map<String, Double> definitions(Map<String, String> sources)
  {
    Map<StandInBlock, Parsed> open = new LinkedHashMap<>();
    for (StandInBlock block : part.get().root.all())
    {
      Parsed p = block.type.equals("Math") ? parse(block.label) : null;
      if (p != null && p.name != null)
        open.put(block, p);
    }
    Map<String, Double> defined = new LinkedHashMap<>();
    for (boolean progress = true; progress; )
    {
      progress = false;
      for (java.util.Iterator<Map.Entry<StandInBlock, Parsed>> i = open.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry<StandInBlock, Parsed> d = i.next();
        if (!defined.keySet().containsAll(d.getValue().variables.keySet()))
          continue;
        defined.put(d.getValue().name, d.getValue().evaluate(defined));
        if (sources != null)
          sources.put(d.getValue().name, d.getKey().id);
        i.remove();
        progress = true;
      }
    }
    return defined;
  }

  /** The values known to an expression: definitions, then the values set on it. */
  Map<String, Double> known(Map<String, Double> own)
  {
    Map<String, Double> known = definitions(null);
    if (own != null)
      known.putAll(own);
    return known;
  }

  static String format(double value)
  {
    if (Double.isNaN(value) || Double.isInfinite(value))
      return Double.toString(value);
    return new BigDecimal(value).round(new MathContext(10)).stripTrailingZeros().toPlainString();
  }

  int diagnostic(Parsed p, String task, Map<String, Double> own)
  {
    if (p == null)
      return MathDiagnostic.SYNTAX_ERROR.ordinal();
    Map<String, Double> known = known(own);
    List<String> unknown = new ArrayList<>();
    for (String v : p.variables.keySet())
      if (!known.containsKey(v))
        unknown.add(v);
    if (task.equals(COMPUTATION))
      return unknown.isEmpty() ? MathDiagnostic.ALLOWED.ordinal() : MathDiagnostic.UNKNOWN_VARIABLE.ordinal();
    if (task.equals(EVALUATION))
      return unknown.size() == 1 ? MathDiagnostic.ALLOWED.ordinal() : MathDiagnostic.UNKNOWN_VARIABLE.ordinal();
    return MathDiagnostic.UNSUPPORTED.ordinal();
  }

  String[] actions(String blockId)
  {
    StandInBlock block = block(blockId);
    Parsed p = parse(block.label);
    return p != null && p.computation && diagnostic(p, COMPUTATION, values.get(blockId)) == 0 ? new String[] { COMPUTATION } : new String[0];
  }

  String output(String blockId, String action, int mimeType)
  {
    if (!java.util.Arrays.asList(actions(blockId)).contains(action))
      throw new IllegalArgumentException("unsupported action " + action);
    if (mimeType != MimeType.TEXT.value() && mimeType != MimeType.LATEX.value())
      throw new IllegalArgumentException("unsupported output type");
    Parsed p = parse(block(blockId).label);
    return format(p.evaluate(known(values.get(blockId))));
  }

  void apply(String blockId, String action)
  {
    String result = output(blockId, action, MimeType.TEXT.value());
    StandInBlock block = block(blockId);
    relabel.accept(block, new Parsed(block.label).expression + " = " + result);
  }

  static MathEvaluationVariables[] evaluables(Parsed p, Map<String, Double> known)
  {
    List<String> free = new ArrayList<>();
    for (String v : p.variables.keySet())
      if (!known.containsKey(v))
        free.add(v);
    return free.size() == 1 ? new MathEvaluationVariables[] { new MathEvaluationVariables(free.get(0), p.name == null ? "" : p.name) } : new MathEvaluationVariables[0];
  }

  /** Samples the expression at count points from start to end: [[x0, y0, x1, y1, ...]]. */
  static double[][] evaluate(Parsed p, Map<String, Double> known, MathEvaluationVariables variables, double start, double end, int count)
  {
    if (count < 2)
      throw new IllegalArgumentException("at least two points are needed");
    if (!p.variables.containsKey(variables.inputName))
      throw new IllegalArgumentException("no variable " + variables.inputName);
    double[] points = new double[2 * count];
    Map<String, Double> values = new HashMap<>(known);
    for (int i = 0; i < count; i++)
    {
      double x = start + (end - start) * i / (count - 1);
      values.put(variables.inputName, x);
      points[2 * i] = x;
      points[2 * i + 1] = p.evaluate(values);
    }
    return new double[][] { points };
  }

  MathVariableInfo[] variables(Parsed p, String ownerId, Map<String, Double> own)
  {
    Map<String, String> sources = new HashMap<>();
    Map<String, Double> defined = definitions(sources);
    List<MathVariableInfo> infos = new ArrayList<>();
    for (Map.Entry<String, Integer> v : p.variables.entrySet())
    {
      MathVariableSourceType type = own != null && own.containsKey(v.getKey()) ? MathVariableSourceType.USER_VALUE
          : defined.containsKey(v.getKey()) ? MathVariableSourceType.BLOCK_DEFINITION : MathVariableSourceType.UNDEFINED;
      String source = type == MathVariableSourceType.BLOCK_DEFINITION ? sources.get(v.getKey()) : type == MathVariableSourceType.USER_VALUE ? ownerId : "";
      infos.add(new MathVariableInfo(v.getKey(), type, source, v.getValue()));
    }
    return infos.toArray(new MathVariableInfo[0]);
  }

  /** The variable that an expression defines, with its value from the known values; empty when it defines none. */
  static MathVariableDefinition asDefinition(Parsed p, Map<String, Double> known)
  {
    return p != null && p.name != null && known.keySet().containsAll(p.variables.keySet()) ? new MathVariableDefinition(p.name, p.evaluate(known)) : new MathVariableDefinition("", Double.NaN);
  }

  MathVariableDefinitions[] allDefinitions()
  {
    Map<String, List<MathVariableDefinitionInfo>> byName = new LinkedHashMap<>();
    Map<String, String> sources = new HashMap<>();
    for (Map.Entry<String, Double> d : definitions(sources).entrySet())
      byName.computeIfAbsent(d.getKey(), k -> new ArrayList<>())
          .add(new MathVariableDefinitionInfo(d.getValue(), MathVariableSourceType.BLOCK_DEFINITION, sources.get(d.getKey())));
    for (Map.Entry<String, Map<String, Double>> block : values.entrySet())
      for (Map.Entry<String, Double> v : block.getValue().entrySet())
        byName.computeIfAbsent(v.getKey(), k -> new ArrayList<>())
            .add(new MathVariableDefinitionInfo(v.getValue(), MathVariableSourceType.USER_VALUE, block.getKey()));
    List<MathVariableDefinitions> all = new ArrayList<>();
    for (Map.Entry<String, List<MathVariableDefinitionInfo>> e : byName.entrySet())
      all.add(new MathVariableDefinitions(e.getKey(), e.getValue().toArray(new MathVariableDefinitionInfo[0])));
    return all.toArray(new MathVariableDefinitions[0]);
  }

  /** An expression given from outside the content, with its own values. */
  static final class External
  {
    final StandInMath solver;
    final Parsed parsed;
    final Map<String, Double> values = new HashMap<>();

    External(StandInMath solver, Parsed parsed)
    {
      this.solver = solver;
      this.parsed = parsed;
    }
  }

  External parseExternal(String expression, int mimeType)
  {
    if (mimeType != MimeType.TEXT.value() && mimeType != MimeType.LATEX.value())
      throw new IllegalArgumentException("unsupported expression type");
    Parsed p = parse(expression);
    if (p == null)
      throw new IllegalArgumentException("cannot parse " + expression);
    return new External(this, p);
  }

  /** The value of a variable for an expression: its own value, else a definition, else NaN. */
  double value(Map<String, Double> own, String name)
  {
    Double value = known(own).get(name);
    return value == null ? Double.NaN : value;
  }
}
