package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;

/**
 * Listener interface for the {@link OffscreenEditor} states.
 */
public interface IOffscreenEditorListener
{
  /**
   * The current part has been closed, or a new one loaded.
   *
   * @param editor the editor instance
   */
  void partChanged(@NotNull OffscreenEditor editor);

  /**
   * Contents of one or several blocks have been changed.
   *
   * @param editor   the editor instance
   * @param blockIds list of IDs of the blocks that have been updated
   * @see #contentChanged2(OffscreenEditor, String[], String[], String[]) to be notified about added, removed or updated blocks
   */
  void contentChanged(@NotNull OffscreenEditor editor, @NotNull String[] blockIds);

  /**
   * Contents of one or several blocks have been changed.
   *
   * @param editor          the editor instance
   * @param addedBlockIds   list of block IDs that have been added to the part
   * @param removedBlockIds list of block IDs that have been removed from the part
   * @param updatedBlockIds list of block IDs of blocks with updated contents
   */
  default void contentChanged2(@NotNull OffscreenEditor editor, @NotNull String[] addedBlockIds, @NotNull String[] removedBlockIds, @NotNull String[] updatedBlockIds)
  {
  }

  /**
   * An error occurred within a block.
   *
   * @param editor  the editor instance
   * @param blockId the ID of the block where the error occurred
   * @param error   the error code
   * @param message an error informational message
   */
  void onError(@NotNull OffscreenEditor editor, @NotNull String blockId, @NotNull EditorError error, @NotNull String message);
}
