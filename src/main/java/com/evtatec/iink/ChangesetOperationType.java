/*
 * Lists three kinds of changeset operation: adding, removing and transforming.
 */
package com.evtatec.iink;

public enum ChangesetOperationType
{
  ADD, REMOVE, TRANSFORM
}
