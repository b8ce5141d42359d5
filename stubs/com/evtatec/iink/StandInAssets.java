// Engine stand-in: the recognition assets builder. Its one asset type is a word list ("lexicon"),
// compiled from lines of words and stored as a plain text file that a recognizer can load.
package com.evtatec.iink;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class StandInAssets
{
  static final String LEXICON = "lexicon";
  private static final String MARK = "iink-stand-in-assets " + LEXICON;
  private static final String SYMBOLS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'-";

  final List<String> words = new ArrayList<>();
  final List<String> errors = new ArrayList<>();

  static String symbols(String type)
  {
    if (!LEXICON.equals(type))
      throw new IllegalArgumentException("unsupported assets type: " + type);
    return SYMBOLS;
  }

  /** Compiles a word a line; lines with other symbols are reported and left out. */
  void compile(String type, String data)
  {
    symbols(type);
    words.clear();
    errors.clear();
    String[] lines = data.split("\n");
    for (int i = 0; i < lines.length; i++)
    {
      String word = lines[i].trim();
      if (word.isEmpty())
        continue;
      String bad = word.replaceAll("[" + SYMBOLS.replace("-", "\\-") + "]", "");
      if (bad.isEmpty())
        words.add(word);
      else
        errors.add("line " + (i + 1) + ": unsupported symbol '" + bad.charAt(0) + "'");
    }
  }

  void store(String path) throws IOException
  {
    if (words.isEmpty())
      throw new IllegalStateException("nothing compiled");
    Files.write(new File(path).toPath(), (MARK + "\n" + String.join("\n", words) + "\n").getBytes(StandardCharsets.UTF_8));
  }

  /** The file's name then its words, or IllegalArgumentException when it is not a stored asset. */
  static List<String> load(File file)
  {
    try
    {
      List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
      if (lines.isEmpty() || !lines.get(0).equals(MARK))
        throw new IllegalArgumentException("not a recognition asset: " + file);
      List<String> loaded = new ArrayList<>(Arrays.asList(file.getName()));
      loaded.addAll(lines.subList(1, lines.size()));
      return loaded;
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("cannot read " + file, e);
    }
  }
}
