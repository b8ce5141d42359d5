// Engine stand-in: parameter sets and configurations. A tree of JSON values with dotted keys;
// sections are views on the same tree, and every change is told to the Configuration wrappers
// registered on it.
package com.evtatec.iink;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInParams
{
  private static final class Tree
  {
    final JSONObject defaults;
    JSONObject values;
    final Map<Long, Configuration> listeners = new LinkedHashMap<>();

    Tree(JSONObject defaults)
    {
      this.defaults = defaults;
      this.values = copy(defaults);
    }
  }

  private final Tree tree;
  private final String prefix;

  StandInParams(JSONObject defaults)
  {
    this(new Tree(defaults), "");
  }

  private StandInParams(Tree tree, String prefix)
  {
    this.tree = tree;
    this.prefix = prefix;
  }

  static JSONObject copy(JSONObject object)
  {
    try
    {
      return new JSONObject(object.toString());
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** A new parameter set whose values and defaults are a copy of this one's whole tree. */
  StandInParams copyTree()
  {
    StandInParams copy = new StandInParams(copy(tree.defaults));
    copy.tree.values = copy(tree.values);
    return copy;
  }

  /** The values of this view, as JSON. */
  JSONObject json()
  {
    JSONObject node = node(false);
    return node == null ? new JSONObject() : copy(node);
  }

  void listen(long handle, Configuration configuration)
  {
    tree.listeners.put(handle, configuration);
  }

  void unlisten(long handle)
  {
    tree.listeners.remove(handle);
  }

  private void changed()
  {
    for (Configuration configuration : tree.listeners.values().toArray(new Configuration[0]))
      configuration.configurationChanged();
  }

  StandInParams section(String path)
  {
    Object value = get(path);
    if (value != null && !(value instanceof JSONObject))
      throw new IllegalArgumentException("not a section: " + path);
    return new StandInParams(tree, prefix + path + ".");
  }

  /** The object at this view's prefix, created on the way when asked. */
  private JSONObject node(boolean create)
  {
    return walk(prefix.isEmpty() ? new String[0] : prefix.substring(0, prefix.length() - 1).split("\\."), create);
  }

  private JSONObject walk(String[] names, boolean create)
  {
    JSONObject node = tree.values;
    try
    {
      for (String name : names)
      {
        Object child = node.opt(name);
        if (!(child instanceof JSONObject))
        {
          if (!create)
            return null;
          if (child != null)
            throw new IllegalArgumentException("not a section: " + name);
          child = new JSONObject();
          node.put(name, child);
        }
        node = (JSONObject) child;
      }
    }
    catch (JSONException e)
    {
      throw new IllegalArgumentException(e);
    }
    return node;
  }

  /** The raw value of a dotted key, or null when there is none. */
  Object get(String key)
  {
    String[] names = (prefix + key).split("\\.");
    String[] parents = new String[names.length - 1];
    System.arraycopy(names, 0, parents, 0, parents.length);
    JSONObject node = walk(parents, false);
    return node == null ? null : node.opt(names[names.length - 1]);
  }

  void put(String key, Object value)
  {
    String[] names = (prefix + key).split("\\.");
    String[] parents = new String[names.length - 1];
    System.arraycopy(names, 0, parents, 0, parents.length);
    try
    {
      walk(parents, true).put(names[names.length - 1], value);
    }
    catch (JSONException e)
    {
      throw new IllegalArgumentException(e);
    }
    changed();
  }

  private <T> T typed(String key, Class<T> type)
  {
    Object value = get(key);
    if (value == null)
      throw new IllegalArgumentException("no such key: " + prefix + key);
    if (!type.isInstance(value))
      throw new IllegalArgumentException("wrong type for key: " + prefix + key);
    return type.cast(value);
  }

  String getString(String key)
  {
    return typed(key, String.class);
  }

  String getString(String key, String defaultValue)
  {
    return get(key) instanceof String ? getString(key) : defaultValue;
  }

  boolean getBoolean(String key)
  {
    return typed(key, Boolean.class);
  }

  boolean getBoolean(String key, boolean defaultValue)
  {
    return get(key) instanceof Boolean ? getBoolean(key) : defaultValue;
  }

  double getNumber(String key)
  {
    return typed(key, Number.class).doubleValue();
  }

  double getNumber(String key, double defaultValue)
  {
    return get(key) instanceof Number ? getNumber(key) : defaultValue;
  }

  String[] getStringArray(String key)
  {
    JSONArray array = typed(key, JSONArray.class);
    String[] values = new String[array.length()];
    for (int i = 0; i < values.length; i++)
    {
      if (!(array.opt(i) instanceof String))
        throw new IllegalArgumentException("wrong type for key: " + prefix + key);
      values[i] = array.optString(i);
    }
    return values;
  }

  String[] getStringArray(String key, String[] defaultValue)
  {
    return get(key) == null ? defaultValue : getStringArray(key);
  }

  double[] getNumberArray(String key)
  {
    JSONArray array = typed(key, JSONArray.class);
    double[] values = new double[array.length()];
    for (int i = 0; i < values.length; i++)
    {
      if (!(array.opt(i) instanceof Number))
        throw new IllegalArgumentException("wrong type for key: " + prefix + key);
      values[i] = ((Number) array.opt(i)).doubleValue();
    }
    return values;
  }

  double[] getNumberArray(String key, double[] defaultValue)
  {
    return get(key) == null ? defaultValue : getNumberArray(key);
  }

  void putStringArray(String key, String[] values)
  {
    JSONArray array = new JSONArray();
    for (String value : values)
      array.put(value);
    put(key, array);
  }

  void putNumberArray(String key, double[] values)
  {
    JSONArray array = new JSONArray();
    try
    {
      for (double value : values)
        array.put(value);
    }
    catch (JSONException e)
    {
      throw new IllegalArgumentException(e);
    }
    put(key, array);
  }

  /** Merges a JSON object into this view; bad JSON is refused and changes nothing. */
  void inject(String json)
  {
    JSONObject source;
    try
    {
      source = new JSONObject(json);
    }
    catch (JSONException e)
    {
      throw new IllegalArgumentException("invalid JSON: " + e.getMessage());
    }
    merge(node(true), source);
    changed();
  }

  private static void merge(JSONObject target, JSONObject source)
  {
    try
    {
      for (Iterator<String> names = source.keys(); names.hasNext(); )
      {
        String name = names.next();
        Object value = source.get(name);
        if (value instanceof JSONObject && target.opt(name) instanceof JSONObject)
          merge(target.getJSONObject(name), (JSONObject) value);
        else
          target.put(name, value);
      }
    }
    catch (JSONException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  void reset()
  {
    tree.values = copy(tree.defaults);
    changed();
  }
}
