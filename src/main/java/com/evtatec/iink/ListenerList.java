/*
 * Keeps a lock-guarded list of listeners that can be added, removed by identity, replaced
 * wholesale, and iterated. forEach takes a snapshot through the synchronized toArray and calls the
 * consumer outside the lock, so listeners changed during dispatch don't affect the current pass.
 */
package com.evtatec.iink;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ListenerList<T>
{
    @NotNull private final ArrayList<T> listeners = new ArrayList<T>();

    public final synchronized void add(@NotNull T listener)
    {
        if (listener == null) throw new IllegalArgumentException("`listener` is null");
        listeners.add(listener);
    }

    public final synchronized void remove(@NotNull T listener)
    {
        if (listener == null) throw new IllegalArgumentException("`listener` is null");
        final int size = listeners.size();
        for (int i = 0; i < size; ++i)
        {
            // Matches by reference, not equals, and removes only the first match, so a listener
            // added twice needs two removals.
            if (listeners.get(i) == listener)
            {
                listeners.remove(i);
                break;
            }
        }
    }

    public final synchronized void set(@Nullable T listener)
    {
        listeners.clear();
        // Passing null leaves the list empty.
        if (listener != null) listeners.add(listener);
    }

    @NotNull public final synchronized T[] toArray()
    {
        return (T[]) listeners.toArray();
    }

    public final void forEach(@NotNull Consumer<T> consumer)
    {
        for (T listener : toArray()) consumer.accept(listener);
    }

    interface Consumer<T>
    {
        void accept(T listener);
    }
}
