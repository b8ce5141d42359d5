package com.evtatec.iink;

/**
 * To receive {@link Editor} events
 */
public interface IEditorListener2 extends IEditorListener
{
  /**
   * Will be called when the editor selection changes
   * 
   * @param editor Editor structure
   * @param blockIds list of block ids that have been just selected/unselected
   */
  void selectionChanged(Editor editor, String[] blockIds);

  /**
   * Will be called when the active block changes
   * 
   * @param editor Editor structure
   * @param blockId active block id

  */
  void activeBlockChanged(Editor editor, String blockId);
}
