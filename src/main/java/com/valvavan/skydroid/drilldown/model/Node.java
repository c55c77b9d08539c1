package com.valvavan.skydroid.drilldown.model;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.util.List;

/**
 * An abstract node of the tree structure used for the drill-down view
 *
 * @type <P>    Type of its parent node
 * @type <C>    Type of its child nodes
 */
public abstract class Node<P extends Node, C extends Node> {

    private final P parent;
    private final List<C> children;
    private final List<C> pendingChildren;
    private final String value;
    private final long timestamp;

    private final Class<P> parentType;
    private final Class<C> childType;

    /**
     * Builds a bare node with null parent and value and timestamp 0; keyOf needs this public
     * no-arg form in every subclass.
     */
    public Node() {
        this(null, null, 0);
    }

    /**
     * Construct a Node with its parent and value
     *
     * @param parent    The parent node, may be null
     * @param value     The value of the node, null representing an unknown node
     * @param timestamp The timestamp of the node
     */
    protected Node(P parent, String value, long timestamp) {
        this.parent = parent;
        this.children = Lists.newArrayList();
        this.pendingChildren = Lists.newArrayList();
        this.value = value;
        this.timestamp = timestamp;

        // Reads the type arguments written on the direct superclass, so each concrete node must
        // extend Node itself with concrete types; NodeAlbum yields NodeArtist and NodeTitle.
        this.parentType = (Class<P>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        this.childType = (Class<C>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
    }

    @SuppressWarnings("unchecked")
    public static <N extends Node> N create(Class<N> clazz, Node parent, String value, long timestamp) {
        try {
            // Matched on the parent's exact runtime class, so parent must be non-null and the
            // class must declare a constructor taking that class, String and long.
            Constructor<N> constructor = clazz.getDeclaredConstructor(parent.getClass(), String.class, long.class);
            return constructor.newInstance(parent, value, timestamp);
        } catch (Exception e) {
            // Any reflection failure surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * @return The key name that this node type represents, for example "_genre" for NodeGenre, or null if there is none.
     */
    public abstract String getKey();

    /**
     * @return The parent node, which may be null.
     */
    public final P getParent() {
        return this.parent;
    }

    /**
     * @return The children of this node, which is initially an empty collection. Use setChildren() to assign
     * the list of children.
     */
    public final List<C> getChildren() {
        return this.children;
    }

    /**
     * @return The value of this node, which may be null for unknown nodes
     */
    public final String getValue() {
        return this.value;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the children of this node. Used when a list of child nodes can be derived.
     *
     * @param children A list of nodes to set as children
     */
    public final void setChildren(List<C> children) {
        // Copies into the list this node owns, so later changes to the argument are not seen here.
        this.children.clear();
        this.children.addAll(children);
    }

    /**
     * Sets the pending children of this node. A null list is ignored.
     *
     * @param pendingChildren A pending set of children to be added
     */
    public final void setPendingChildren(List<C> pendingChildren) {
        // A null argument keeps the previous pending children; an empty list clears them.
        if (pendingChildren != null) {
            this.pendingChildren.clear();
            this.pendingChildren.addAll(pendingChildren);
        }
    }

    public final List<C> getPendingChildren() {
        return pendingChildren;
    }

    /**
     * Checks if this node has an unknown value (i.e. null).
     *
     */
    public boolean isUnnamed() {
        return getValue() == null;
    }

    /**
     * @return The text to use to represent a node with an unknown value (i.e. null)
     */
    protected String getUnknownText() {
        return SkydroidApplication.getInstance().getString(R.string.unknown);
    }

    /**
     *
     * @return The display name for this node. If this node is deemed unnamed,
     *         it will delegate to getUnknownText() instead
     */
    public String getDisplayName() {
        if (isUnnamed()) {
            return getUnknownText();
        }
        return getValue();
    }

    public final String getParentKey() {
        return keyOf(getParentType());
    }

    public final String getChildKey() {
        return keyOf(getChildType());
    }

    private static <T extends Node> String keyOf(Class<T> clazz) {
        try {
            // Builds a throwaway no-arg instance on every call just to read its key.
            return clazz.newInstance().getKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final Class<P> getParentType() {
        return parentType;
    }

    public final Class<C> getChildType() {
        return childType;
    }

    /**
     * False when the child type's key is null, e.g. NodeCity with its NodeEmpty child; true for
     * NodeYear.
     */
    public final boolean hasChildKey() {
        return getChildKey() != null;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
