package ly.img.android.ui.panels;

import ly.img.android.R;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.BrushEditorTool;

/*
 * Stand-in for the photo-editor SDK's BrushToolPanel (the SDK core is not served).
 * The panel of the brush; it shows the tool's (empty) panel layout.
 */
public class BrushToolPanel extends AbstractToolPanel<BrushEditorTool> {

    @Override
    protected int getLayoutId() {
        return R.layout.imgly_panel_tool_empty;
    }

    /** Shows the present state of the brush again. */
    public void refreshBrush() {
        if (getView() != null) {
            getView().invalidate();
        }
    }
}
