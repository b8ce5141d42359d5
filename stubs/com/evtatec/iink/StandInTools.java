// Engine stand-in: a tool controller, the tool of each pointer type and the style of each tool.
package com.evtatec.iink;

final class StandInTools
{
  final int[] toolForType = new int[PointerType.values().length];
  final String[] styles = new String[PointerTool.values().length];
  final String[] styleClasses = new String[PointerTool.values().length];

  StandInTools()
  {
    toolForType[PointerType.PEN.ordinal()] = PointerTool.PEN.ordinal();
    toolForType[PointerType.TOUCH.ordinal()] = PointerTool.HAND.ordinal();
    toolForType[PointerType.ERASER.ordinal()] = PointerTool.ERASER.ordinal();
    toolForType[PointerType.MOUSE.ordinal()] = PointerTool.PEN.ordinal();
    java.util.Arrays.fill(styles, "");
    java.util.Arrays.fill(styleClasses, "");
  }

  PointerTool tool(int pointerType)
  {
    return PointerTool.values()[toolForType[pointerType]];
  }
}
