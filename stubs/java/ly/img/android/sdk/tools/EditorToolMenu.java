package ly.img.android.sdk.tools;

import android.os.Parcel;

import ly.img.android.ui.panels.MenuToolPanel;

/*
 * Stand-in for the photo-editor SDK's EditorToolMenu (the SDK core is not served).
 * The editor's first tool: the menu of the configured tools (MenuToolPanel).
 */
public class EditorToolMenu extends AbstractEditorTool {

    public EditorToolMenu() {
        super(0, 0, MenuToolPanel.class);
        historyLevel = 0;
    }

    protected EditorToolMenu(Parcel in) {
        super(in);
        historyLevel = 0;
    }

    @Override
    public boolean isAlwaysEnabled() {
        return true;
    }

    public static final Creator<EditorToolMenu> CREATOR = new Creator<EditorToolMenu>() {
        @Override
        public EditorToolMenu createFromParcel(Parcel in) {
            return new EditorToolMenu(in);
        }

        @Override
        public EditorToolMenu[] newArray(int size) {
            return new EditorToolMenu[size];
        }
    };
}
