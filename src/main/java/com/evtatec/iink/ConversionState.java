/*
 * Lists three conversion states, from handwriting to two digital forms.
 */
package com.evtatec.iink;

public enum ConversionState
{
  HANDWRITING, DIGITAL_PUBLISH, DIGITAL_EDIT
}
