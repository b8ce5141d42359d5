package com.evtatec.iink;

import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;

import org.jetbrains.annotations.NotNull;

/**
 * A helper class, providing a number of useful methods to help processing items ids.
 */
public class ItemIdHelper implements AutoCloseable {

    /**
     * Creates a helper bound to an engine and an offscreen editor.
     * @param engine
     * @param offscreenEditor
     */
    ItemIdHelper(@NotNull Engine engine, @NotNull OffscreenEditor offscreenEditor) {
        this.engine = engine;
        this.offscreenEditor = offscreenEditor;
        // The native helper is built from the engine's and editor's native objects. Their
        // nativeRef is read directly with no closed check, so a closed engine or editor passes 0
        // here.
        nativeRef = NativeFunctions.createItemIdHelper(engine.nativeRef, offscreenEditor.nativeRef);
    }

    /**
     * These fields are only read in the constructor. Holding them ties the engine's and editor's
     * reachability to this helper's, whose native object was created from theirs.
     */
    private final @NotNull Engine engine;
    private final @NotNull OffscreenEditor offscreenEditor;

    /**
     * @exclude
     */
    long nativeRef;

    /**
     * @exclude
     */
    @Override
    protected void finalize() throws Throwable {
        // This empty block takes the same monitor as keepAlive() and close(). It makes the latest
        // nativeRef write visible here, so an instance closed on another thread is not destroyed a
        // second time.
        synchronized (this) {}
        if (nativeRef != 0L) {
            NativeFunctions.destroyItemIdHelper(nativeRef);
            nativeRef = 0L;
        }
    }

    /**
     * @exclude
     */
    synchronized void keepAlive() {}

    /**
     * Closes this {@code ItemIdHelper} instance
     * @see #isClosed()
     */
    @Override
    public final void close() {
        // The field is zeroed before destroying. A repeated close() or the finalizer then sees 0
        // and never frees the same native object twice.
        if (nativeRef != 0L) {
            final long previousNativeRef = nativeRef;
            nativeRef = 0L;
            NativeFunctions.destroyItemIdHelper(previousNativeRef);
        }
        // Releasing the monitor here publishes nativeRef = 0 to the finalizer's synchronized
        // block.
        keepAlive();
    }

    /**
     * Returns whether this {@code ItemIdHelper} instance has already been closed
     * @return {@code true} if the {@code ItemIdHelper} instance has been closed, {@code false} otherwise
     * @see #close()
     */
    public final boolean isClosed() {
        return nativeRef == 0L;
    }

    /**
     * Every public method calls this first. A closed helper fails with IllegalStateException, e.g.
     * "com.evtatec.iink.ItemIdHelper closed", before any argument is checked.
     */
    private void checkNotClosed() {
        if (nativeRef == 0L) {
            throw new IllegalStateException(getClass().getName() + " closed");
        }
    }

    /**
     * Returns if an item id is empty (it does not reference any item).
     * - `true` if it is an empty item id, `false` otherwise
     * @param blockId a block
     * @throws NullPointerException if `blockId` is null
     */
    public final boolean isEmpty(@NotNull String blockId) {
        checkNotClosed();
        boolean res = NativeFunctions.itemIdHelperIsEmpty(nativeRef, blockId);
        // This runs after the native call returns, so the object stays reachable during it.
        // Without it the finalizer could free nativeRef while the native side is still using it.
        keepAlive();
        return res;
    }

    /**
     * Returns the type of a block.
     * - The block type
     * @param blockId a block
     * @throws NullPointerException if `blockId` is null
     */
    public final @NotNull String getBlockType(@NotNull String blockId) {
        checkNotClosed();
        String res = NativeFunctions.itemIdHelperGetBlockType(nativeRef, blockId);
        keepAlive();
        return res;
    }

    /**
     * Returns the bounding box of a block, in mm.
     * - The block bounding box, in mm.
     * @param blockId a block
     * @throws NullPointerException if `blockId` is null
     */
    public final @NotNull Rectangle getBlockBox(@NotNull String blockId) {
        checkNotClosed();
        Rectangle res = NativeFunctions.itemIdHelperGetBlockBox(nativeRef, blockId);
        keepAlive();
        return res;
    }

    /**
     * Returns the oriented bounding box of a block, in mm.
     * - The block oriented bounding box, in mm.
     * @param blockId a block
     * @throws NullPointerException if `blockId` is null
     */
    public final @NotNull Point[] getBlockOrientedBox(@NotNull String blockId) {
        checkNotClosed();
        Point[] res = NativeFunctions.itemIdHelperGetBlockOrientedBox(nativeRef, blockId);
        keepAlive();
        return res;
    }

    /**
     * Returns a rectangular bounding box of a set of items, in mm.
     * - The bounding box, in mm.
     * @param itemIds a set of items
     * @throws NullPointerException if `itemIds` is null
     */
    public final @NotNull Rectangle getItemsBox(@NotNull String[] itemIds) {
        checkNotClosed();
        // This is tested after checkNotClosed(), so on a closed helper a null array still yields
        // IllegalStateException.
        if (itemIds == null)
            throw new NullPointerException("Item ids is required");

        Rectangle res = NativeFunctions.itemIdHelperGetItemsBox(nativeRef, itemIds);
        keepAlive();
        return res;
    }

    /**
     * Returns the id of all the children of a block.
     * - The ids of `blockId` children
     * @param blockId a block
     * @throws NullPointerException if `blockId` is null
     */
    public final @NotNull String[] getBlockChildrenIds(@NotNull String blockId) {
        checkNotClosed();
        String[] res = NativeFunctions.itemIdHelperGetBlockChildrenIds(nativeRef, blockId);
        keepAlive();
        return res;
    }

    /**
     * Returns the id of the parent block of a block in the recognition tree.
     * - The block id of `blockId` parent
     * @param blockId a block
     * @throws NullPointerException if `blockId` is null
     */
    public final @NotNull String getBlockParentId(@NotNull String blockId) {
        checkNotClosed();
        String res = NativeFunctions.itemIdHelperGetBlockParentId(nativeRef, blockId);
        keepAlive();
        return res;
    }

    /**
     * Returns the item id of the parent of an item.
     * - The item id of `itemId` parent
     * @param itemId an item
     * @throws NullPointerException if `itemId` is null
     */
    public final @NotNull String getItemParentId(@NotNull String itemId) {
        checkNotClosed();
        // The explicit check stops a null id from reaching the native call.
        if (itemId == null)
            throw new NullPointerException("Item id is required");

        String res = NativeFunctions.itemIdHelperGetItemParentId(nativeRef, itemId);
        keepAlive();
        return res;
    }

    /**
     * Returns the id of all the items composing a block.
     * - The item ids of `blockId`
     * @param blockId a block
     * @throws NullPointerException if `blockId` is null
     */
    public final @NotNull String[] getItemsByBlockId(@NotNull String blockId) {
        checkNotClosed();
        String[] res = NativeFunctions.itemIdHelperGetItemsByBlockId(nativeRef, blockId);
        keepAlive();
        return res;
    }

    /**
     * Combines two sets of items
     * - The combined set of item ids
     * @param itemIds1  the first set of items
     * @param itemIds2  the second set of items
     * @param mode      the combination mode describing how `itemIds2` are combined with `itemIds1`
     * @throws NullPointerException if `itemIds1`, `itemIds2` or `mode` is null
     */
    public final @NotNull String[] combine(@NotNull String[] itemIds1, @NotNull String[] itemIds2, @NotNull ItemIdCombinationModifier mode) {
        checkNotClosed();
        // Both arrays are checked before the mode, so a null array is reported even when mode is
        // also null.
        if ((itemIds1 == null) || (itemIds2 == null))
            throw new NullPointerException("Item ids arrays are required");

        if (mode == null)
            throw new NullPointerException("Item id combination modifier is required");

        // The mode is sent as its ordinal. Reordering the ItemIdCombinationModifier constants
        // changes the value the native side receives.
        String[] res = NativeFunctions.itemIdHelperCombine(nativeRef, itemIds1, itemIds2, mode.ordinal());
        keepAlive();
        return res;
    }

    /**
     * Returns whether the item is partial or not.
     * - `true` if the item is partial, `false` otherwise
     * @param itemId an item
     * @throws NullPointerException if `itemId` is null
     */
    public final boolean isPartialItem(@NotNull String itemId) {
        checkNotClosed();
        if (itemId == null)
            throw new NullPointerException("Item id is required");

        boolean res = NativeFunctions.itemIdHelperIsPartialItem(nativeRef, itemId);
        keepAlive();
        return res;
    }

    /**
     * Returns the full form of a partial item.
     * - The item full form of `partialId`.
     * @param partialId a partial item
     * @throws NullPointerException if `partialId` is null
     */
    public final @NotNull String getFullItemId(@NotNull String partialId) {
        checkNotClosed();
        // The check runs before the native call, so a null id never crosses into native code.
        if (partialId == null)
            throw new NullPointerException("Partial item id is required");

        String res = NativeFunctions.itemIdHelperGetFullItemId(nativeRef, partialId);
        keepAlive();
        return res;
    }

    /**
     * Returns an array of points from an item id.
     * - An array of PointerEvent objects equivalent to the given item id
     * @param itemId a full item id
     * @throws NullPointerException if `itemId` is null
     */
    public final @NotNull PointerEvent[] getPointsForItemId(@NotNull String itemId) {
        checkNotClosed();
        if (itemId == null)
            throw new NullPointerException("Item id is required");

        PointerEvent[] res = NativeFunctions.itemIdHelperGetPointsForItemId(nativeRef, itemId);
        keepAlive();
        return res;
    }

    /**
     * Creates a copy of an item id array in which all partial item ids are replaced by their defining full item id.
     * - The canonicalized list of full item ids
     * @param itemIds an array of item ids
     * @throws NullPointerException if `itemIds` is null
     */
    public final @NotNull String[] toCanonicalItemIds(@NotNull String[] itemIds) {
        checkNotClosed();
        if (itemIds == null)
            throw new NullPointerException("Item ids is required");

        String[] res = NativeFunctions.itemIdHelperToCanonicalItemIds(nativeRef, itemIds);
        keepAlive();
        return res;
    }
}
