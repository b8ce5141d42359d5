/*
 * Lists the one recognizer error value, an invalid event sequence.
 */
package com.evtatec.iink;

public enum RecognizerError
{
  INVALID_EVENT_SEQUENCE
}
