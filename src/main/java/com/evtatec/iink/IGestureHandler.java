package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;

/**
 * Interface that defines gesture events. Most of these events provide a gestureStrokeId
 * argument to identify the gesture stroke element.
 */
public interface IGestureHandler
{
  /**
   * Tap gesture.
   *
   * @param editor          the editor, it handles the tap event
   * @param tool            the pointer tool for handling the tap event
   * @param gestureStrokeId the gesture stroke identifier
   * @param x               stroke begin X coordinate
   * @param y               stroke begin Y coordinate
   * @return a gesture action
   */
  @NotNull
  GestureAction onTap(@NotNull Editor editor, PointerTool tool, @NotNull String gestureStrokeId, float x, float y);

  /**
   * Double tap gesture.
   *
   * @param editor            the editor, it handles the double tap event
   * @param tool              the pointer tool for handling the double tap event
   * @param gestureStrokesIds array of the gesture stroke identifiers
   * @param x                 first stroke begin X coordinate
   * @param y                 first stroke begin Y coordinate
   * @return a gesture action
   */
  @NotNull
  GestureAction onDoubleTap(@NotNull Editor editor, PointerTool tool, @NotNull String[] gestureStrokesIds, float x, float y);

  /**
   * Long press gesture.
   *
   * @param editor          the editor, it handles the long press event
   * @param tool            the pointer tool for handling the long press event
   * @param gestureStrokeId the gesture stroke identifier
   * @param x               stroke begin X coordinate
   * @param y               stroke begin Y coordinate
   * @return a gesture action
   */
  @NotNull
  GestureAction onLongPress(@NotNull Editor editor, PointerTool tool, @NotNull String gestureStrokeId, float x, float y);

  /**
   * Underline gesture.
   *
   * @param editor          the editor, it handles the gesture event
   * @param tool            the pointer tool for handling the gesture event
   * @param gestureStrokeId the gesture stroke identifier
   * @param selection       containing the underlined content
   * @return a gesture action
   */
  @NotNull
  GestureAction onUnderline(@NotNull Editor editor, PointerTool tool, @NotNull String gestureStrokeId, @NotNull NativeObjectHandle<ContentSelection> selection);

  /**
   * Surround gesture.
   *
   * @param editor          the editor, it handles the gesture event
   * @param tool            the pointer tool for handling the gesture event
   * @param gestureStrokeId the gesture stroke identifier
   * @param selection       containing the surrounded content
   * @return a gesture action
   */
  @NotNull
  GestureAction onSurround(@NotNull Editor editor, PointerTool tool, @NotNull String gestureStrokeId, @NotNull NativeObjectHandle<ContentSelection> selection);

  /**
   * Join gesture.
   *
   * @param editor          the editor, it handles the gesture event
   * @param tool            the pointer tool for handling the gesture event
   * @param gestureStrokeId the gesture stroke identifier
   * @param firstSelection  containing the first joined selection
   * @param secondSelection containing the second joined selection
   * @return a gesture action
   */
  @NotNull
  GestureAction onJoin(@NotNull Editor editor, PointerTool tool, @NotNull String gestureStrokeId, @NotNull NativeObjectHandle<ContentSelection> firstSelection, @NotNull NativeObjectHandle<ContentSelection> secondSelection);

  /**
   * Insert gesture.
   *
   * @param editor          the editor, it handles the gesture event
   * @param tool            the pointer tool for handling the gesture event
   * @param gestureStrokeId the gesture stroke identifier
   * @param firstSelection  containing the first component of the insertion
   * @param secondSelection containing the second component of the insertion
   * @return a gesture action
   */
  @NotNull
  GestureAction onInsert(@NotNull Editor editor, PointerTool tool, @NotNull String gestureStrokeId, @NotNull NativeObjectHandle<ContentSelection> firstSelection, @NotNull NativeObjectHandle<ContentSelection> secondSelection);

  /**
   * Strikethrough gesture.
   *
   * @param editor          the editor, it handles the gesture event
   * @param tool            the pointer tool for handling the gesture event
   * @param gestureStrokeId the gesture stroke identifier
   * @param selection       containing the struck through content
   * @return a gesture action
   */
  @NotNull
  GestureAction onStrikethrough(@NotNull Editor editor, PointerTool tool, @NotNull String gestureStrokeId, @NotNull NativeObjectHandle<ContentSelection> selection);

  /**
   * Scratch gesture.
   *
   * @param editor          the editor, it handles the gesture event
   * @param tool            the pointer tool for handling the gesture event
   * @param gestureStrokeId the gesture stroke identifier
   * @param targetSelection containing the scratched out content
   * @return a gesture action
   */
  @NotNull
  GestureAction onScratch(@NotNull Editor editor, PointerTool tool, @NotNull String gestureStrokeId, @NotNull NativeObjectHandle<ContentSelection> targetSelection);

  /**
   * Shape on hold event: the pointer is held on a shape.
   *
   * @param editor          the editor, it handles the event
   * @param tool            the pointer tool for handling the event
   * @param gestureStrokeId the gesture stroke identifier
   * @param action          the shape on hold action
   * @param shapeJiix       the JIIX string describing the shape
   */
  default void onShapeOnHold(@NotNull Editor editor, PointerTool tool, @NotNull String gestureStrokeId, ShapeOnHoldAction action, @NotNull final String shapeJiix)
  {
  }
}
