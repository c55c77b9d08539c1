/*
 * Immutable view value holding a required ViewId and Type plus an optional name. The constructor
 * is private, so the only way shown here to build instances is the anonymous UpxViewAccessor
 * passed to setInstance when the class is initialised.
 */
package valvavan.unhapi;

import com.valvavan.unhapi.UpxViewAccessor;
import com.valvavan.util.Preconditions;

import valvavan.views.ViewId;

/**
 * Immutable class representing a view.
 */
public final class UpxView {

    public enum Type {
        HOME,
        ARCHIVE,
        PERSONAL,
        SHARED,
        PUBLIC
    }

    private final ViewId viewId;
    private final String name;
    private final Type viewType;

    /**
     * Fails fast on a null id or type. A null name is allowed and prints as null in toString.
     */
    private UpxView(ViewId viewId, String name, Type viewType) {
        Preconditions.checkNotNull(viewId, "viewId");
        Preconditions.checkNotNull(viewType, "viewType");
        this.viewId = viewId;
        this.name = name;
        this.viewType = viewType;
    }

    public ViewId getViewId() {
        return viewId;
    }

    public String getName() {
        return name;
    }

    public Type getViewType() {
        return viewType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id: " + viewId.getHexString() + ", name: " + name + ", type: " + viewType + "]";
    }

    /** static accessor needed so the com.valvavan.unhapi.UpxViewAccessor subclass
     * can construct instances of this class
     */
    static {
        // Being nested here lets the anonymous subclass reach the private constructor. This
        // registration runs once, at class initialisation.
        UpxViewAccessor.setInstance(new UpxViewAccessor() {
            @Override
            public UpxView createView(ViewId viewId, String name, UpxView.Type viewType) {
                return new UpxView(viewId, name, viewType);
            }
        });
    }
}
