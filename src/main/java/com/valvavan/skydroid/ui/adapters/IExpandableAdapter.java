package com.valvavan.skydroid.ui.adapters;

/**
 * Interface for Adapter than can expand/collapse/isExpandable. Use with lists to have more complex operations on the
 * adapter layer, like showing/hiding multiple items but their expand/collapse interaction
 */
public interface IExpandableAdapter {
  void expand();

  void collapse();

  boolean isExpanded();

  /**
   * Whether expansion is offered at all, as opposed to isExpanded, the current state.
   */
  boolean canExpand();

}
