/*
 * Read-only snapshot of a view's ID, name, type and public flag, copied out of a ViewQueryResult
 * at construction, with no setter that can change it afterwards.
 */
package valvavan.hapi;

import valvavan.hapi.queries.UpViewType;
import valvavan.hapi.queries.ViewQueryResult;

public final class UpView {

    private UpViewId viewId;
    private String name;
    private UpViewType viewType;
    private boolean isPublic;

    private UpView(UpViewId viewId, String name, UpViewType viewType, boolean isPublic) {
        this.viewId = viewId;
        this.name = name;
        this.viewType = viewType;
        this.isPublic = isPublic;
    }

    /**
     * Passing a null result throws NullPointerException at the first getter call.
     */
    public UpView(ViewQueryResult viewQueryResult) {
        this(viewQueryResult.getViewId(), viewQueryResult.getViewName(), viewQueryResult.getViewType(), viewQueryResult.isPublic());
    }

    public UpViewId getViewId() {
        return viewId;
    }

    public String getName() {
        return name;
    }

    public UpViewType getViewType() {
        return viewType;
    }
}
