package ly.img.android.ui.panels;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import ly.img.android.R;
import ly.img.android.sdk.models.config.interfaces.ToolConfigInterface;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.HistoryState;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.EditorToolMenu;

/*
 * Stand-in for the photo-editor SDK's MenuToolPanel (the SDK core is not served).
 * The editor's main menu: one button per configured tool, opening it.
 */
public class MenuToolPanel extends AbstractToolPanel<EditorToolMenu> {
    private EditorToolMenu tool;
    private LinearLayout toolList;

    @Override
    protected int getLayoutId() {
        return R.layout.imgly_panel_tool_menu;
    }

    @Override
    protected void onCreateView(Context context, @NonNull View panelView, final EditorToolMenu tool) {
        super.onCreateView(context, panelView, tool);
        this.tool = tool;
        toolList = (LinearLayout) panelView.findViewById(R.id.optionList);
        for (final ToolConfigInterface entry : tool.getConfig().getTools()) {
            if (entry instanceof AbstractEditorTool && !((AbstractEditorTool) entry).isEnabled()) {
                continue;
            }
            Button button = new Button(context);
            button.setText(entry.getTitle());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entry instanceof AbstractEditorTool) {
                        tool.getStateHandler().getStateModel(EditorMenuState.class).openTool((AbstractEditorTool) entry);
                    }
                }
            });
            toolList.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onHistoryChanged(HistoryState historyState) {
    }

    @Override
    public void onMenuStateChanged(EditorMenuState menuState) {
        if (toolList != null) {
            toolList.setEnabled(menuState.getCurrentTool() == tool);
        }
    }
}
