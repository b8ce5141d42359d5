// Engine stand-in: the handle registry. Every object that crosses to Java as a long handle lives
// here under its kind until its destroy call removes it.
package com.evtatec.iink;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

final class StandInRegistry
{
  private static final Map<Long, Object> objects = new LinkedHashMap<>();
  private static final Map<Long, String> kinds = new LinkedHashMap<>();
  private static long next = 1;

  private StandInRegistry() {}

  static synchronized long add(String kind, Object object)
  {
    long handle = next++;
    objects.put(handle, object);
    kinds.put(handle, kind);
    return handle;
  }

  static synchronized <T> T get(long handle, Class<T> type)
  {
    Object object = objects.get(handle);
    if (!type.isInstance(object))
      throw new IllegalStateException("invalid " + type.getSimpleName() + " handle " + handle);
    return type.cast(object);
  }

  /** The object of a handle, or null for handle 0. */
  static <T> T optional(long handle, Class<T> type)
  {
    return handle == 0 ? null : get(handle, type);
  }

  static synchronized void remove(long handle)
  {
    objects.remove(handle);
    kinds.remove(handle);
  }

  /** One line a kind: "Kind: count", sorted by kind. */
  static synchronized String list()
  {
    Map<String, Integer> counts = new TreeMap<>();
    for (String kind : kinds.values())
      counts.merge(kind, 1, Integer::sum);
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, Integer> e : counts.entrySet())
      text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
    return text.toString();
  }
}
