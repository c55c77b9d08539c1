package ly.img.android.ui.panels;

import ly.img.android.R;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.OverlayEditorTool;

/*
 * Stand-in for the photo-editor SDK's OverlayToolPanel (the SDK core is not served).
 * The panel of the overlay; it shows the tool's (empty) panel layout.
 */
public class OverlayToolPanel extends AbstractToolPanel<OverlayEditorTool> {

    @Override
    protected int getLayoutId() {
        return R.layout.imgly_panel_tool_empty;
    }
}
