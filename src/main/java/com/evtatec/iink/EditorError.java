package com.evtatec.iink;

public enum EditorError
{
  GENERIC, INVALID_GESTURE
}
