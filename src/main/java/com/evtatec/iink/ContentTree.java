/*
 * Holds the root of a content tree and a map from node id to node, with every public method
 * guarded by the instance lock. setRoot walks the given tree with a pre-order visitor. On later
 * calls it keeps each node object whose id survives and updates it in place, so references that
 * callers hold stay attached, while nodes whose ids vanish become detached.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ContentTree
{
  private ContentNode root = null;
  /**
   * Each id maps to the one node instance that the tree treats as live, and ContentNode.isDetached
   * compares against this entry.
   */
  private Map<String, ContentNode> nodeById = new HashMap<String, ContentNode>();

  public ContentTree()
  {
  }

  @Nullable
  public final synchronized ContentNode getRoot()
  {
    return root;
  }

  public final synchronized void setRoot(@Nullable ContentNode newRoot)
  {
    if (newRoot == null)
    {
      nodeById.clear();
      root = null;
    }
    else
    {
      final Map<String, ContentNode> newNodeById = new HashMap<String, ContentNode>();
      traverse(newRoot, new IVisitor()
      {
        public void accept(ContentNode node)
        {
          newNodeById.put(node.getId(), node);
        }
      });

      // On the first call, the new tree's own node objects are adopted as they are.
      if (root == null)
      {
        nodeById = newNodeById;
        root = newRoot;
      }
      else
      {
        // drop nodes that no longer exist in the new tree
        traverse(root, new IVisitor()
        {
          public void accept(ContentNode node)
          {
            // The check is against ids in the new tree, so a node that moved elsewhere in the
            // hierarchy is kept.
            if (newNodeById.get(node.getId()) == null)
              nodeById.remove(node.getId());
          }
        });
        
        // create placeholders for nodes that are new
        traverse(newRoot, new IVisitor()
        {
          public void accept(ContentNode node)
          {
            // Every placeholder must exist before the copy pass, because pre-order visits a parent
            // before its children and the parent's addChild looks each child up by id.
            if (nodeById.get(node.getId()) == null)
              nodeById.put(node.getId(), createNode(null, node.getId(), null, null, 0, null));
          }
        });
        
        // copy the new state into the existing nodes and rebuild the hierarchy
        traverse(newRoot, new IVisitor()
        {
          public void accept(ContentNode newNode)
          {
            ContentNode node = nodeById.get(newNode.getId());
            node.setType(newNode.getType());
            node.setRenderingId(newNode.getRenderingId());
            node.setBox(newNode.getBox());
            node.setConversionState(newNode.getConversionState());
            node.setAttributes(newNode.getAttributes());
            // Clearing and then re-adding rebuilds the child order from the new tree; addChild
            // also pulls a node out of any parent that has not yet been cleared.
            node.clearChildren();
            for (int i = 0; i < newNode.getChildCount(); ++i)
              node.addChild(nodeById.get(newNode.getChildAt(i).getId()));
          }
        });
        
        // The root becomes the tree's own instance for that id, not newRoot itself.
        root = nodeById.get(newRoot.getId());        
      }
    }
  }

  @Nullable
  public final synchronized ContentNode getNodeById(@NotNull String id)
  {
    return nodeById.get(id);
  }

  @NotNull
  public final synchronized ContentNode createNode(@NotNull String type, @NotNull String id, @NotNull String renderingId, @NotNull Rectangle box, int conversionState, @NotNull String attributes)
  {
    return new ContentNode(this, type, id, renderingId, box, conversionState, attributes);
  }

  private final void attachNode(@NotNull ContentNode node)
  {
    nodeById.put(node.getId(), node);
  }

  private final void detachNode(@NotNull ContentNode node)
  {
    nodeById.remove(node.getId());
  }

  interface IVisitor
  {
    void accept(@Nullable ContentNode node);
  }

  private final void traverse(@Nullable ContentNode node, @NotNull IVisitor visitor)
  {
    // Recursive pre-order walk, so the stack depth grows with the tree depth.
    if (node == null)
      return;
    
    visitor.accept(node);
    
    int n = node.getChildCount();
    for (int i = 0; i < n; ++i)
      traverse(node.getChildAt(i), visitor);
  }
}
