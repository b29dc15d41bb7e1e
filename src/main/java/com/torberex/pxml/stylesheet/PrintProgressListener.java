/*
 * Declares two callbacks an implementer receives, one for each processed layout node and one for a
 * processed layout tree root.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;

/**
 * Listener for print progress.
 */
public interface PrintProgressListener {
  public void nodeProcessed(LayoutNode node);

  public void rootProcessed(LayoutTreeRoot rootNode);
}
