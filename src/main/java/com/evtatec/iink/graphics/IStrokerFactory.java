/*
 * Produces an IStroker on each call; Renderer.registerStroker takes one per brush name.
 */
package com.evtatec.iink.graphics;

import org.jetbrains.annotations.NotNull;

public interface IStrokerFactory {

  @NotNull
  IStroker createStroker();
}
