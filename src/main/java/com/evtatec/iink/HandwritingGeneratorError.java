/*
 * Lists the one handwriting generator error value, an invalid state.
 */
package com.evtatec.iink;

public enum HandwritingGeneratorError
{
  INVALID_STATE
}
