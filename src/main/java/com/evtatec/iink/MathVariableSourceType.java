/*
 * Lists three variable sources: block definition, user value, undefined.
 */
package com.evtatec.iink;

public enum MathVariableSourceType
{
  BLOCK_DEFINITION, USER_VALUE, UNDEFINED
}
