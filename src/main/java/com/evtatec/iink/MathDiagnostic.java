/*
 * Lists four math diagnostics, from allowed to an unknown variable.
 */
package com.evtatec.iink;

public enum MathDiagnostic
{
  ALLOWED, UNSUPPORTED, SYNTAX_ERROR, UNKNOWN_VARIABLE
}
