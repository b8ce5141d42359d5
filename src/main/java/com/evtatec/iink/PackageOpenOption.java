/*
 * Lists three package open options: existing, create, create new.
 */
package com.evtatec.iink;

public enum PackageOpenOption
{
  EXISTING, CREATE, CREATE_NEW
}
