package com.valvavan.skydroid.drilldown.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.util.Preconditions;

import java.util.List;

/**
 * An object that represents a breadcrumb-style drill-down path. Drilling down replaces a node's parent in the
 * current list with the node; drilling up replaces the node with its parent. The original list is kept so the
 * state can be reset.
 */
public class NavigationState {

    /**
     * Set only by a drill that changes the list and stays 0 until then; reset leaves it unchanged.
     */
    private long timestamp = 0;
    private final CategoryGroup categoryGroup;
    private final List<Node> currentNodes;
    private final List<Node> originalNodes;

    public NavigationState(List<Node> currentNodes, CategoryGroup path) {
        this.categoryGroup = path;
        this.currentNodes = Lists.newArrayList(currentNodes);
        this.originalNodes = ImmutableList.copyOf(currentNodes);
    }

    public CategoryGroup getCategoryGroup() {
        return categoryGroup;
    }

    public List<Node> getCurrentNodes() {
        return currentNodes;
    }

    /**
     * @param node A node to drill down to
     */
    public void drillDown(Node node) {
        Preconditions.checkNotNull(node);
        final Node parent = node.getParent();
        // Found by equals, which Node does not override, so the parent must be the very instance
        // held in the list.
        final int index = currentNodes.indexOf(parent);
        // If the parent is not in the list, nothing changes, timestamp included.
        if (index != -1) {
            // Removing then inserting at the same index swaps the node in without moving the
            // others.
            currentNodes.remove(index);
            currentNodes.add(index, node);
            this.timestamp = node.getTimestamp();
        }
    }

    public void drillUp(Node node) {
        Preconditions.checkNotNull(node);
        final Node parent = node.getParent();
        final int index = currentNodes.indexOf(node);
        if (index != -1 && parent != null) {
            // only perform a drill up if node is in current list
            currentNodes.remove(index);
            // The node must have a parent here: the parent takes its place and the parent's
            // timestamp is read next.
            currentNodes.add(index, parent);
            this.timestamp = parent.getTimestamp();
        }
    }

    /**
     * Resets this navigation state object to match its original drill-down state
     */
    public void reset() {
        currentNodes.clear();
        currentNodes.addAll(originalNodes);
    }

    public boolean isOriginal() {
        // Compared element by element and in order, so the same nodes in another order do not
        // count as original.
        return currentNodes.equals(originalNodes);
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        int idx = 0;
        for (int i = 0; i < getCurrentNodes().size(); i++) {
            Node node = getCurrentNodes().get(i);
            // Parentless nodes are skipped and idx counts only written entries, so commas fall
            // between them, e.g. [root, Rock, Jazz] gives "Rock, Jazz".
            if(node.getParent() == null) {
                continue;
            }
            if(idx > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(node.getDisplayName());
            // A month is followed by its year's display name.
            if(node instanceof NodeMonth) {
                if(node.getParent() != null) {
                    stringBuilder.append(" " + node.getParent().getDisplayName());
                }
            }
            idx++;
        }
        return stringBuilder.toString();
    }
}
