/*
 * Text-options tool built on TextEditorTool, opened either with or without a specific
 * TextStickerConfig. A config passed to the constructor is held until onCreateView applies it to
 * the sticker and records the selected layer, after which the field is cleared. saveState picks
 * its history call according to whether that config is still pending. flip and bringToFront act on
 * the current sticker layer and always end with commitChanges, even when no sticker layer is
 * selected.
 */
package ly.img.android.sdk.tools;

import android.graphics.Rect;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import ly.img.android.R;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.state.HistoryState;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.layer.StickerLayerSettings;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.ui.panels.TextOptionToolPanel;

public class TextOptionsEditorTool extends TextEditorTool {

  public TextOptionsEditorTool() {
    super(R.string.imgly_tool_name_text_options, TextOptionToolPanel.class);
  }

  /**
   * Pending config from the constructor, non-null only until onCreateView consumes it.
   */
  private TextStickerConfig stickerConfig;

  public TextOptionsEditorTool(TextStickerConfig stickerConfig) {
    super(R.string.imgly_tool_name_text_options, TextOptionToolPanel.class);
    this.stickerConfig = stickerConfig;
  }

  @Override
  protected void saveState() {
    HistoryState historyState = getHistoryState();
    if (historyState != null) {

      if (stickerConfig != null) {
        // With a pending config a history entry is created one level below historyLevel; otherwise
        // one is only added if missing at that level.
        historyState.createHistory(historyLevel - 1, historySettings);
      } else {
        historyState.addHistoryStateIfMissing(historyLevel - 1, historySettings);
      }
    }
  }

  @Override
  protected int getDisplayMode() {
    return 1;
  }

  @NonNull
  @Override
  protected Class<? extends Settings>[] getRequiredSettings() {
    return new Class[]{LayerListSettings.class};
  }

  @Override
  public View onCreateView(@NonNull ViewGroup parent, @NonNull StateHandler stateHandler) {
    View view = super.onCreateView(parent, stateHandler);
    // Applied after the base view exists; clearing the field afterwards makes this happen only
    // once per tool instance.
    if (stickerConfig != null) {
      setStickerConfig(stickerConfig);
      layerSettings = getLayerListSettings().getSelectedLayer();
      stickerConfig = null;
    }
    return view;
  }

  @Override
  public boolean allowsMultiple() {
    return true;
  }

  @Override
  public boolean isAlwaysEnabled() {
    return true;
  }

  /**
   * Opens the text entry for a new text sticker.
   */
  @MainThread
  public void addText() {
    // Opens a fresh TextEditorTool for a new sticker rather than editing the selected one.
    getEditorMenuState().openTool(new TextEditorTool(R.string.imgly_tool_name_text_add, R.drawable.imgly_icon_tool_text));
  }

  /**
   * Mirrors the selected text: vertically (mirrored and turned by 180 degrees) or horizontally.
   */
  @MainThread
  public void flip(boolean vertical) {
    StickerLayerSettings stickerLayerSettings = getStickerLayer();
    if (stickerLayerSettings != null) {
      // Every flip inverts the horizontal flag; a vertical flip adds a half turn, since mirror
      // plus 180 degrees gives the vertical mirror, e.g. rotation 30 becomes 210.
      stickerLayerSettings.invertHorizontalFlip();
      if (vertical) {
        // The unit Rect scale context is only used to read the current rotation.
        stickerLayerSettings.setAngle(stickerLayerSettings.createScaleContext(new Rect(0, 0, 1, 1)).getRotation() + 180);
      }
    }
    commitChanges();
  }

  /**
   * Puts the selected text above the other layers.
   */
  @MainThread
  public void bringToFront() {
    StickerLayerSettings stickerLayerSettings = getStickerLayer();
    if (stickerLayerSettings != null) {
      getLayerListSettings().bringToFront(stickerLayerSettings);
    }
    commitChanges();
  }
}
