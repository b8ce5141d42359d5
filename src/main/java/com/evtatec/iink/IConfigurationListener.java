package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;

/**
 * Listener interface for engine configuration changes.
 */
public interface IConfigurationListener
{
  /**
   * Notifies the listener that a configuration value has been changed.
   *
   * @param configuration the changed configuration.
   */
  void configurationChanged(@NotNull Configuration configuration);
}
