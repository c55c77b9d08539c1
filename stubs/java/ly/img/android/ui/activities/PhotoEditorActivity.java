package ly.img.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import ly.img.android.R;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.ProgressState;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.SettingsList;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.export.ImageSaveOperation;
import ly.img.android.sdk.operator.export.LayerOperation;
import ly.img.android.sdk.operator.export.Operator;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.EditorToolMenu;

/*
 * Stand-in for the photo-editor SDK's PhotoEditorActivity (the SDK core is not served).
 * The editor screen: the preview (EditorPreview), the tool panel area with the tool menu first, an
 * action bar (cancel, accept, save) and the export progress. The action bar clicks go through
 * EditorMenuState to its event accessor, which calls onAccept / onCancel / onClose / onSave.
 * Saving exports the image (Operator: LayerOperation, ImageSaveOperation) and returns
 * RESULT_IMAGE_PATH (and SOURCE_IMAGE_PATH) with RESULT_OK.
 */
public class PhotoEditorActivity extends Activity implements StateHandler.Holder {
    public static final String EXTRA_SETTINGS_LIST = "SETTINGS_LIST";
    public static final String RESULT_IMAGE_PATH = "RESULT_IMAGE_PATH";
    public static final String SOURCE_IMAGE_PATH = "SOURCE_IMAGE_PATH";

    private StateHandler stateHandler;
    private EditorMenuState menuState;
    private volatile boolean saving = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsList settingsList = getIntent().getParcelableExtra(EXTRA_SETTINGS_LIST);
        stateHandler = new StateHandler(settingsList != null ? settingsList : new SettingsList());
        stateHandler.registerListener(this);
        setContentView(R.layout.imgly_activity_photo_editor);

        menuState = stateHandler.getStateModel(EditorMenuState.class);
        menuState.setToolContainer((ViewGroup) findViewById(R.id.imglyToolContainer));
        menuState.openTool(new EditorToolMenu());

        findViewById(R.id.imglyCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuState.notifyCancelClicked();
            }
        });
        findViewById(R.id.imglyAcceptButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuState.notifyAcceptClicked();
            }
        });
        findViewById(R.id.imglySaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuState.notifySaveClicked();
            }
        });
    }

    @Override
    public StateHandler getStateHandler() {
        return stateHandler;
    }

    @Override
    public void onBackPressed() {
        menuState.notifyCancelClicked();
    }

    private boolean isToolOpen() {
        AbstractEditorTool current = menuState.getCurrentTool();
        return current != null && !(current instanceof EditorToolMenu);
    }

    /** Accept: the open tool is closed and its changes kept. */
    @MainThread
    public void onAccept() {
        if (isToolOpen()) {
            menuState.closeCurrentTool(false);
        }
    }

    /** Cancel: the open tool is closed and its changes dropped; in the menu the editor closes. */
    @MainThread
    public void onCancel() {
        if (isToolOpen()) {
            menuState.closeCurrentTool(true);
        } else {
            menuState.notifyCloseClicked();
        }
    }

    /** Close: the editor ends without a result. */
    @MainThread
    public void onClose() {
        if (!isFinishing()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Save: an open tool is accepted first; then the image is exported on a worker thread (unless
     * the policy allows skipping an unchanged image) and the editor ends with the result path.
     */
    @MainThread
    public void onSave() {
        if (saving || isFinishing()) {
            return;
        }
        saving = true;
        while (isToolOpen()) {
            menuState.closeCurrentTool(false);
        }
        final EditorSaveSettings saveSettings = stateHandler.getSettingsModel(EditorSaveSettings.class);
        final String sourcePath = stateHandler.getSettingsModel(EditorLoadSettings.class).getImagePath();
        if (saveSettings.getSavePolicy() == EditorSaveSettings.SavePolicy.KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY && !hasChanges()) {
            deliver(sourcePath, sourcePath);
            return;
        }
        final String outputPath = saveSettings.getOutputPath();
        File parent = new File(outputPath).getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        Thread export = new Thread(new Runnable() {
            @Override
            public void run() {
                new Operator(stateHandler, new LayerOperation(), new ImageSaveOperation()).render();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deliver(outputPath, sourcePath);
                    }
                });
            }
        }, "ImglyExport");
        export.start();
    }

    private boolean hasChanges() {
        for (Settings settings : stateHandler.getSettingsModels()) {
            if (settings.hasNonDefaults()) {
                return true;
            }
        }
        return false;
    }

    public boolean isExporting() {
        return stateHandler.getStateModel(ProgressState.class).isExporting();
    }

    private void deliver(String resultPath, String sourcePath) {
        saving = false;
        if (isFinishing()) {
            return;
        }
        Intent data = new Intent();
        data.putExtra(RESULT_IMAGE_PATH, resultPath);
        data.putExtra(SOURCE_IMAGE_PATH, sourcePath);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (stateHandler != null) {
            stateHandler.unregisterListener(this);
        }
        super.onDestroy();
    }
}
