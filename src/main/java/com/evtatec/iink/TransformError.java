/*
 * Lists four transform outcomes, from allowed to rotation not allowed.
 */
package com.evtatec.iink;

public enum TransformError
{
  ALLOWED, EMPTY_SELECTION, NON_INVERTIBLE, ROTATION_NOT_ALLOWED
}
