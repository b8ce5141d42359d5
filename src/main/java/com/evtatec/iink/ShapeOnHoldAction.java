/*
 * Lists two shape hold actions, which are preview and apply.
 */
package com.evtatec.iink;

public enum ShapeOnHoldAction
{
  PREVIEW, APPLY
}
