package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listener interface for the {@link Editor} states.
 */
public interface IEditorListener
{

  /**
   * The current part is about to change.
   *
   * @param editor  the Editor instance
   * @param oldPart the part which is going to be closed. Can be null
   * @param newPart the part which is going to be loaded. Can be null
   */
  void partChanging(@NotNull Editor editor, @Nullable ContentPart oldPart, @Nullable ContentPart newPart);

  /**
   * The current part has been closed, or a new one loaded.
   *
   * @param editor the Editor instance
   */
  void partChanged(@NotNull Editor editor);

  /**
   * Contents of one or several blocks have been changed.
   *
   * @param editor   the Editor instance
   * @param blockIds list of IDs of the blocks that have been updated
   * @see #contentChanged2(Editor, String[], String[], String[]) to be notified about added, removed or updated blocks
   */
  void contentChanged(@NotNull Editor editor, @NotNull String[] blockIds);

  /**
   * Contents of one or several blocks have been changed.
   *
   * @param editor          the Editor instance
   * @param addedBlockIds   list of block IDs that have been added to the part
   * @param removedBlockIds list of block IDs that have been removed from the part
   * @param updatedBlockIds list of block IDs of blocks with updated contents
   */
  default void contentChanged2(@NotNull Editor editor, @NotNull String[] addedBlockIds, @NotNull String[] removedBlockIds, @NotNull String[] updatedBlockIds)
  {
  }

  /**
   * An error occurred within a block.
   *
   * @param editor  the Editor instance
   * @param blockId the ID of the block where the error occurred
   * @param error   the error code
   * @param message an error informational message
   */
  void onError(@NotNull Editor editor, @NotNull String blockId, @NotNull EditorError error, @NotNull String message);

  /**
   * The selection has potentially changed.
   *
   * @param editor the Editor instance
   */
  void selectionChanged(@NotNull Editor editor);

  /**
   * The active block has changed.
   *
   * @param editor  the Editor instance
   * @param blockId the ID of the new active block
   */
  void activeBlockChanged(@NotNull Editor editor, @NotNull String blockId);
}
