package ly.img.android.ui.panels;

import ly.img.android.R;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.StickerOptionsEditorTool;

/*
 * Stand-in for the photo-editor SDK's StickerOptionToolPanel (the SDK core is not served).
 * The panel of the options of the selected sticker; it shows the tool's (empty) panel layout.
 */
public class StickerOptionToolPanel extends AbstractToolPanel<StickerOptionsEditorTool> {

    @Override
    protected int getLayoutId() {
        return R.layout.imgly_panel_tool_empty;
    }

    /** Shows the present state of the options of the selected sticker again. */
    public void refreshOptions() {
        if (getView() != null) {
            getView().invalidate();
        }
    }
}
