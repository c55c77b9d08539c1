package ly.img.android.ui.panels;

import ly.img.android.R;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.FocusEditorTool;

/*
 * Stand-in for the photo-editor SDK's FocusToolPanel (the SDK core is not served).
 * The panel of the focus mode; it shows the tool's (empty) panel layout.
 */
public class FocusToolPanel extends AbstractToolPanel<FocusEditorTool> {

    @Override
    protected int getLayoutId() {
        return R.layout.imgly_panel_tool_empty;
    }
}
