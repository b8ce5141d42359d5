package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;

/**
 * Interface that defines gesture events for an {@link OffscreenEditor}.
 * <p>Each event provides a gestureStrokeId argument to identify the gesture stroke element.
 */
public interface IOffscreenGestureHandler
{
  /**
   * Underline gesture.
   *
   * @param editor          the offscreen editor
   * @param gestureStrokeId the gesture stroke identifier
   * @param blockIds        the IDs of the blocks impacted by the gesture
   * @return a gesture action
   */
  @NotNull
  OffscreenGestureAction onUnderline(@NotNull OffscreenEditor editor, @NotNull String gestureStrokeId, @NotNull String[] blockIds);

  /**
   * Surround gesture.
   *
   * @param editor          the offscreen editor
   * @param gestureStrokeId the gesture stroke identifier
   * @param blockIds        the IDs of the blocks impacted by the gesture
   * @return a gesture action
   */
  @NotNull
  OffscreenGestureAction onSurround(@NotNull OffscreenEditor editor, @NotNull String gestureStrokeId, @NotNull String[] blockIds);

  /**
   * Join gesture.
   *
   * @param editor          the offscreen editor
   * @param gestureStrokeId the gesture stroke identifier
   * @param topLeftIds      the IDs of the first blocks impacted by the gesture
   * @param lowerRightIds   the IDs of the second blocks impacted by the gesture
   * @return a gesture action
   */
  @NotNull
  OffscreenGestureAction onJoin(@NotNull OffscreenEditor editor, @NotNull String gestureStrokeId, @NotNull String[] topLeftIds, @NotNull String[] lowerRightIds);

  /**
   * Insert gesture.
   *
   * @param editor          the offscreen editor
   * @param gestureStrokeId the gesture stroke identifier
   * @param topLeftIds      the IDs of the first blocks impacted by the gesture
   * @param lowerRightIds   the IDs of the second blocks impacted by the gesture
   * @return a gesture action
   */
  @NotNull
  OffscreenGestureAction onInsert(@NotNull OffscreenEditor editor, @NotNull String gestureStrokeId, @NotNull String[] topLeftIds, @NotNull String[] lowerRightIds);

  /**
   * Strikethrough gesture.
   *
   * @param editor          the offscreen editor
   * @param gestureStrokeId the gesture stroke identifier
   * @param blockIds        the IDs of the blocks impacted by the gesture
   * @return a gesture action
   */
  @NotNull
  OffscreenGestureAction onStrikethrough(@NotNull OffscreenEditor editor, @NotNull String gestureStrokeId, @NotNull String[] blockIds);

  /**
   * Scratch gesture.
   *
   * @param editor          the offscreen editor
   * @param gestureStrokeId the gesture stroke identifier
   * @param blockIds        the IDs of the blocks impacted by the gesture
   * @return a gesture action
   */
  @NotNull
  OffscreenGestureAction onScratch(@NotNull OffscreenEditor editor, @NotNull String gestureStrokeId, @NotNull String[] blockIds);
}
