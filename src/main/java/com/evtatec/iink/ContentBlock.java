package com.evtatec.iink;

import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ContentBlock class represents a deep selection of the content in a package. It provides information, such as a selection's box or content type.
 *
 * This selection can reference part of an underlying {@link ContentSelection}, and in the same way the ContentBlock itself can have underlying ContentBlocks. There are included in the resulting selection.
 */
public class ContentBlock extends ContentSelection {

  ContentBlock(long nativeRef) {
    super(nativeRef);
  }

  /**
   * Overrides the ContentSelection finalizer without calling it, so the handle is released through
   * destroyContentBlock only.
   */
  @Override
  protected void finalize() throws Throwable {
    // The empty synchronized block waits for any keepAlive in progress and makes the latest
    // nativeRef visible before it is read.
    synchronized (this) {}
    if (nativeRef != 0) {
      NativeFunctions.destroyContentBlock(nativeRef);
      nativeRef = 0;
    }
  }

  /**
   * Called after each native call so this object stays reachable until the call returns; without
   * it the finalizer could destroy the native object mid-call.
   */
  @Override
  synchronized void keepAlive() {}

  /**
   * Release the ContentBlock.
   * <p>
   * The related C++ object is deleted.
   */
  @Override
  public final void close() {
    // nativeRef is cleared before the destroy, so a second close, or the finalizer, finds 0 and
    // does not destroy it again.
    if (nativeRef != 0) {
      long objectRef = nativeRef;
      nativeRef = 0;
      NativeFunctions.destroyContentBlock(objectRef);
    }
    keepAlive();
  }

  @Override
  public final boolean isClosed() {
    return nativeRef == 0;
  }

  @Override
  final void checkNotClosed() {
    if (nativeRef == 0)
      throw new IllegalStateException(getClass().getName() + " closed");
  }

  /**
   * Get the content block type as a string.
   * @return the content block type as a string
   */
  @NotNull
  public final String getType() {
    checkNotClosed();
    String type = NativeFunctions.contentBlockGetType(nativeRef);
    keepAlive();
    return type;
  }

  /**
   * Get the content block id as a string.
   * @return the content block id as a string.
   */
  @NotNull
  public final String getId() {
    checkNotClosed();
    String id = NativeFunctions.contentBlockGetId(nativeRef);
    keepAlive();
    return id;
  }

  /**
   * Get the content block rendering id as a string.
   * @return the content block rendering id as a string.
   */
  @NotNull
  public final String getRenderingId() {
    checkNotClosed();
    String renderingId = NativeFunctions.contentBlockGetRenderingId(nativeRef);
    keepAlive();
    return renderingId;
  }

  /**
   * Get the content block attributes as a string.
   * @return the content block attributes as a string.
   */
  @NotNull
  public final String getAttributes() {
    checkNotClosed();
    String attributes = NativeFunctions.contentBlockGetAttributes(nativeRef);
    keepAlive();
    return attributes;
  }

  /**
   * Get the content block children.
   * @return an array of ContentBlock.
   */
  @NotNull
  public final ContentBlock[] getChildren() {
    checkNotClosed();
    // The count is read once, and both the array size and the loop use that value.
    int childCount = NativeFunctions.contentBlockGetChildCount(nativeRef);
    ContentBlock[] children = new ContentBlock[childCount];
    for (int i = 0; i < childCount; i++) {
      children[i] = NativeFunctions.contentBlockGetChildAt(nativeRef, i);
    }
    keepAlive();
    return children;
  }

  /**
   * Get the content block parent.
   * @return the parent of this ContentBlock, or null if not exists.
   */
  @Nullable
  public final ContentBlock getParent() {
    checkNotClosed();
    ContentBlock parent = NativeFunctions.contentBlockGetParent(nativeRef);
    keepAlive();
    return parent;
  }

  /**
   * @brief Get the bounding box of the selection in mm.
   *
   * @return the bounding box of the selection in mm.
   */
  @NotNull
  public Rectangle getBox() {
    checkNotClosed();
    Rectangle box = NativeFunctions.contentBlockGetBox(nativeRef);
    keepAlive();
    return box;
  }

  /**
   * Get the oriented bounding box points of the content block in mm.
   *
   * @return oriented bounding box points in mm.
   */
  @NotNull
  public Point[] getOrientedBox() {
    checkNotClosed();
    Point[] box = NativeFunctions.contentBlockGetOrientedBox(nativeRef);
    keepAlive();
    return box;
  }

  /**
   * Check the conversion state of the content block.
   *
   * A single content block may be recognized in multiple ConversionState at the same time.
   * @return set of conversion states this block is converted in is returned.
   */
  @NotNull
  public EnumSet<ConversionState> getConversionState() {
    checkNotClosed();
    final int states = NativeFunctions.contentBlockGetConversionState(nativeRef);

    final EnumSet<ConversionState> conversionStates = EnumSet.noneOf(ConversionState.class);
    // Bit n of the mask is set for the state whose ordinal is n, so 0b101 means ordinals 0 and 2.
    // Reordering ConversionState changes this decoding. Bits for other ordinals are ignored.
    if ((states & (1 << ConversionState.HANDWRITING.ordinal())) != 0) {
      conversionStates.add(ConversionState.HANDWRITING);
    }
    if ((states & (1 << ConversionState.DIGITAL_PUBLISH.ordinal())) != 0) {
      conversionStates.add(ConversionState.DIGITAL_PUBLISH);
    }
    if ((states & (1 << ConversionState.DIGITAL_EDIT.ordinal())) != 0) {
      conversionStates.add(ConversionState.DIGITAL_EDIT);
    }

    keepAlive();
    return conversionStates;
  }

  /**
   * Get a basic information string about the content block.
   * @return a basic information string about the content block.
   */
  @NotNull
  @Override
  public final String toString() {
    String description = getClass().getSimpleName() + " ";
    // Works after close, reporting "closed" instead of throwing.
    if (!isClosed())
      description += NativeFunctions.contentBlockToString(nativeRef);
    else
      description += "closed";
    keepAlive();
    return description;
  }
}
