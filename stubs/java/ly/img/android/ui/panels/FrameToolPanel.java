package ly.img.android.ui.panels;

import ly.img.android.R;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.FrameEditorTool;

/*
 * Stand-in for the photo-editor SDK's FrameToolPanel (the SDK core is not served).
 * The panel of the frame; it shows the tool's (empty) panel layout.
 */
public class FrameToolPanel extends AbstractToolPanel<FrameEditorTool> {

    @Override
    protected int getLayoutId() {
        return R.layout.imgly_panel_tool_empty;
    }
}
