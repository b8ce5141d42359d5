/*
 * Lists four selection modes: none, lasso, item and resize.
 */
package com.evtatec.iink;

public enum ContentSelectionMode
{
  NONE, LASSO, ITEM, RESIZE
}
