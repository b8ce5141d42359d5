/*
 * Represents one node of a content tree: a type, a fixed id, a rendering id, an attribute string,
 * a bounding box and a conversion-state set, plus a parent link and an ordered child list. Each
 * node belongs to the tree that created it, and that tree's id lookup decides whether the node is
 * still live. The child-list methods keep both sides in step: adding a child sets its parent link
 * after removing it from any earlier parent, and removing a child clears that link.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ContentNode
{
  private final ContentTree owner;
  private String type;
  private final String id;
  private String renderingId;
  private String attributes;
  private Rectangle box;
  private ContentNode parent;
  private List<ContentNode> children;
  /**
   * Decoded from the constructor's integer bit mask; the setter stores the caller's set object
   * itself, so later changes to that set show through here.
   */
  private EnumSet<ConversionState> conversionState;

  ContentNode(@NotNull ContentTree owner, @NotNull String type, @NotNull String id, @NotNull String renderingId, @NotNull Rectangle box, int conversionState, @NotNull String attributes)
  {
    this.owner = owner;
    this.type = type;
    this.id = id;
    this.renderingId = renderingId;
    this.attributes = attributes;
    this.box = box;
    // A bit at the position of a constant's ordinal adds that constant; only these three constants
    // are tested, so any other bit in the mask is ignored.
    this.conversionState = EnumSet.noneOf(ConversionState.class);
    if ((conversionState & 1 << ConversionState.HANDWRITING.ordinal()) != 0)
      this.conversionState.add(ConversionState.HANDWRITING);
    if ((conversionState & 1 << ConversionState.DIGITAL_PUBLISH.ordinal()) != 0)
      this.conversionState.add(ConversionState.DIGITAL_PUBLISH);
    if ((conversionState & 1 << ConversionState.DIGITAL_EDIT.ordinal()) != 0)
      this.conversionState.add(ConversionState.DIGITAL_EDIT);

    parent = null;
    // The child list stays null until the first child is added, and every reader treats null as an
    // empty list.
    children = null;
  }
  
  @NotNull
  public final ContentTree getOwner()
  {
    return owner;
  }

  public final boolean isDetached()
  {
    // True once the tree maps this id to another node or to none, for example after setRoot drops
    // the id, or for the nodes of a tree passed to a later setRoot, whose data is copied into the
    // nodes the tree already holds.
    return owner.getNodeById(id) != this;
  }

  @NotNull
  public final String getType()
  {
    return type;
  }

  public void setType(@NotNull String type)
  {
    this.type = type;
  }

  @NotNull
  public final String getId()
  {
    return id;
  }

  @NotNull
  public final String getRenderingId()
  {
    return renderingId;
  }

  final void setRenderingId(@NotNull String renderingId)
  {
    this.renderingId = renderingId;
  }

  @NotNull
  public final String getAttributes()
  {
    return attributes;
  }

  final void setAttributes(@NotNull String attributes)
  {
    this.attributes = attributes;
  }

  @NotNull
  public final Rectangle getBox()
  {
    return box;
  }

  final void setBox(@NotNull Rectangle box)
  {
    this.box = box;
  }

  @Nullable
  public final ContentNode getParent()
  {
    return parent;
  }

  public final int getChildCount()
  {
    return children == null ? 0 : children.size();
  }

  @NotNull
  public final ContentNode getChildAt(int index) throws IndexOutOfBoundsException
  {
    // A missing list counts as size 0, so any index throws before the list is read.
    int size = children == null ? 0 : children.size();
    if (index < 0 || index >= size)
      throw new IndexOutOfBoundsException();

    return children.get(index);
  }

  public final int indexOfChild(@Nullable ContentNode child)
  {
    if (children == null)
      return -1;
    int n = children.size();
    for (int i = 0; i < n; ++i)
      if (children.get(i) == child)
        return i;
    return -1;
  }

  @Nullable
  public final ContentNode removeChild(int index) throws IndexOutOfBoundsException
  {
    ContentNode child = null;
    int size = children == null ? 0 : children.size();
    if (index >= 0 && index < size)
    {
      child = children.remove(index);
      child.parent = null;
    }
    else
      throw new IndexOutOfBoundsException();
    return child;
  }

  public final void removeChild(@Nullable ContentNode child)
  {
    int index = indexOfChild(child);
    // A node that is not a child of this one is ignored rather than raising an exception.
    if (index != -1)
    {
      children.remove(index);
      child.parent = null;
    }
  }

  public final void clearChildren()
  {
    children = null;
  }

  public final void addChild(@NotNull ContentNode child)
  {
    addChild(children == null ? 0 : children.size(), child);
  }

  public final void addChild(int index, @NotNull ContentNode child) throws IllegalArgumentException
  {
    if (child == this)
      throw new IllegalArgumentException("trying to add node as child of himself");

    // Detaching from the old parent first keeps a node in one child list; if that parent is this
    // node, the index applies to the shortened list, so with [a, b, c], addChild(2, a) gives [b,
    // c, a].
    if (child.parent != null)
      child.parent.removeChild(child);

    if (children == null)
      children = new ArrayList<>();

    // Valid positions run from 0 to the current size; the current size appends.
    children.add(index, child);
    child.parent = this;
  }

  @Nullable
  final ContentNode replaceChild(int index, @Nullable ContentNode newChild)
  {
    ContentNode oldChild = null;
    int size = children == null ? 0 : children.size();
    if (index < 0 || index >= size)
      throw new IndexOutOfBoundsException();

    // Returns the displaced child with its parent link cleared, or null if that slot held null.
    oldChild = children.set(index, newChild);
    if (oldChild != null)
      oldChild.parent = null;

    return oldChild;
  }

  public final void setConversionState(@NotNull EnumSet<ConversionState> conversionState)
  {
    this.conversionState = conversionState;
  }

  @NotNull
  public final EnumSet<ConversionState> getConversionState()
  {
    return conversionState;
  }
}
