package ly.img.android.ui.panels;

import ly.img.android.R;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.AbstractEditorTool;

/*
 * Stand-in for the photo-editor SDK's AdjustmentToolPanel (the SDK core is not served).
 * The panel of the colour adjustments; it shows the tool's (empty) panel layout.
 */
public class AdjustmentToolPanel extends AbstractToolPanel<AbstractEditorTool> {

    @Override
    protected int getLayoutId() {
        return R.layout.imgly_panel_tool_empty;
    }

    /** Shows the present state of the colour adjustments again. */
    public void refreshValues() {
        if (getView() != null) {
            getView().invalidate();
        }
    }
}
