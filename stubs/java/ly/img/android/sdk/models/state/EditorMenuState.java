package ly.img.android.sdk.models.state;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.tools.AbstractEditorTool;

/*
 * Stand-in for the photo-editor SDK's EditorMenuState (the SDK core is not served).
 * The stack of open tools (the menu at the bottom) and the clicks on the editor's action bar.
 * The editor activity gives it the container the tool panels go in.
 */
public class EditorMenuState extends StateObservable<EditorMenuState.Event> {

    public enum Event {
        STATE_REVERTED, TOOL_STACK_CHANGED, ACCEPT_CLICKED, CANCEL_CLICKED, CLOSE_CLICKED, SAVE_CLICKED
    }

    private final List<AbstractEditorTool> toolStack = new ArrayList<>();
    @Nullable
    private ViewGroup toolContainer;

    public EditorMenuState() {
        super(Event.class);
    }

    /** The container the tools' panels are added to. */
    public void setToolContainer(@Nullable ViewGroup toolContainer) {
        this.toolContainer = toolContainer;
    }

    @Nullable
    public AbstractEditorTool getCurrentTool() {
        return toolStack.isEmpty() ? null : toolStack.get(toolStack.size() - 1);
    }

    public List<AbstractEditorTool> getToolStack() {
        return new ArrayList<>(toolStack);
    }

    /** Opens the tool on top of the stack (a tool already open that does not allow a second copy is brought back). */
    @MainThread
    public void openTool(@NonNull AbstractEditorTool tool) {
        if (!tool.allowsMultiple()) {
            for (AbstractEditorTool open : new ArrayList<>(toolStack)) {
                if (open.getClass() == tool.getClass()) {
                    returnToTool(open.getClass());
                    return;
                }
            }
        }
        AbstractEditorTool current = getCurrentTool();
        if (current != null) {
            current.setActive(false);
        }
        toolStack.add(tool);
        if (toolContainer != null && getStateHandler() != null) {
            tool.onCreateView(toolContainer, getStateHandler());
            tool.attachPanel();
        }
        tool.setActive(true);
        dispatchEvent(Event.TOOL_STACK_CHANGED);
    }

    @MainThread
    public void openSubTool(@NonNull AbstractEditorTool tool) {
        openTool(tool);
    }

    @MainThread
    public void addTool(@NonNull AbstractEditorTool tool) {
        openTool(tool);
    }

    /** Closes the current tool and opens the given one in its place. */
    @MainThread
    public void replaceTool(@NonNull AbstractEditorTool tool) {
        popTool(false);
        openTool(tool);
    }

    /** Closes the current tool; revert drops the tool's changes. */
    @MainThread
    public void closeCurrentTool(boolean revert) {
        popTool(revert);
        AbstractEditorTool current = getCurrentTool();
        if (current != null) {
            current.setActive(true);
        }
        dispatchEvent(Event.TOOL_STACK_CHANGED);
    }

    /** Closes tools from the top down to and including the last one of the class. */
    @MainThread
    public void closeTool(Class<? extends AbstractEditorTool> toolClass) {
        int index = lastIndexOf(toolClass);
        if (index < 0) {
            return;
        }
        while (toolStack.size() > index) {
            popTool(false);
        }
        AbstractEditorTool current = getCurrentTool();
        if (current != null) {
            current.setActive(true);
        }
        dispatchEvent(Event.TOOL_STACK_CHANGED);
    }

    /** Closes the tools above the last one of the class, so it is current again. */
    @MainThread
    public void returnToTool(Class<? extends AbstractEditorTool> toolClass) {
        int index = lastIndexOf(toolClass);
        if (index < 0) {
            return;
        }
        while (toolStack.size() > index + 1) {
            popTool(false);
        }
        AbstractEditorTool current = getCurrentTool();
        if (current != null) {
            current.setActive(true);
        }
        dispatchEvent(Event.TOOL_STACK_CHANGED);
    }

    private int lastIndexOf(Class<? extends AbstractEditorTool> toolClass) {
        for (int i = toolStack.size() - 1; i >= 0; i--) {
            if (toolClass.isInstance(toolStack.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private void popTool(boolean revert) {
        if (toolStack.isEmpty()) {
            return;
        }
        AbstractEditorTool tool = toolStack.remove(toolStack.size() - 1);
        if (revert) {
            tool.release();
        } else {
            tool.commitChanges();
        }
        tool.setActive(false);
        tool.detach();
    }

    // ---- action bar ----

    public void notifyAcceptClicked() {
        dispatchEvent(Event.ACCEPT_CLICKED);
    }

    public void notifyCancelClicked() {
        dispatchEvent(Event.CANCEL_CLICKED);
    }

    public void notifyCloseClicked() {
        dispatchEvent(Event.CLOSE_CLICKED);
    }

    public void notifySaveClicked() {
        dispatchEvent(Event.SAVE_CLICKED);
    }
}
