/*
 * Wraps a native configuration handle as a ParameterSet and relays change notifications: the
 * constructor registers this object with the native side, and configurationChanged passes this
 * object to each listener added through addListener and not since removed.
 */
package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;

public class Configuration extends ParameterSet {
  private final ListenerList<IConfigurationListener> listeners;

  Configuration(long nativeRef) {
    super(nativeRef);
    listeners = new ListenerList<>();
    // The listener list is created before this registration so that a change callback arriving at
    // once finds a list to iterate.
    NativeFunctions.setConfigurationListener(nativeRef, this);
  }

  public final void reset() {
    checkNotClosed();
    NativeFunctions.configurationReset(nativeRef);
    keepAlive();
  }

  public final void addListener(@NotNull IConfigurationListener listener) {
    checkNotClosed();
    if (listeners == null)
      throw new IllegalStateException();
    listeners.add(listener);
  }

  public final void removeListener(@NotNull IConfigurationListener listener) {
    checkNotClosed();
    if (listeners == null)
      throw new IllegalStateException();
    listeners.remove(listener);
  }

  final void configurationChanged() {
    if (listeners != null) {
      listeners.forEach(new ListenerList.Consumer<IConfigurationListener>() {
        @Override
        public void accept(IConfigurationListener listener) {
          listener.configurationChanged(Configuration.this);
        }
      });
    }
  }
}
