package ly.img.android.sdk.tools;

import android.support.annotation.Nullable;

import ly.img.android.R;
import ly.img.android.sdk.models.config.interfaces.FontConfigInterface;
import ly.img.android.ui.panels.TextFontOptionToolPanel;

/**
 * This Tool allows to change the text sticker font
 *
 * This tool is only a derivate of {@link TextEditorTool} that passes the selected font to a callback
 *
 * @see TextFontOptionToolPanel
 * @see TextEditorTool
 */
public class TextFontSelectionEditorTool extends TextEditorTool {

  /**
   * callback Interface
   */
  public interface OnFontSelected {
    /**
     * Receives the saved font when the tool is released. It can be null if saveState never ran.
     */
    void onFontSelected(FontConfigInterface font);
  }

  //The callback reference
  private final OnFontSelected fontSelectedListener;

  //The currently selected font config
  private final FontConfigInterface fontConfig;

  /**
   * Creates the tool with a {@link TextFontOptionToolPanel}
   *
   * @param fontType the font config it should handle
   * @param fontSelected callback when a font is selected
   */
  TextFontSelectionEditorTool(FontConfigInterface fontType, OnFontSelected fontSelected) {
    // The title is fixed to the font tool name. The panel lists the fonts and reports the choice
    // through setFont.
    super(R.string.imgly_tool_name_text_font, TextFontOptionToolPanel.class);
    this.fontSelectedListener = fontSelected;
    fontConfig = fontType;
  }

  /**
   * Holds the font captured by saveState. onRelease sends this value, not the live field, to the
   * callback.
   */
  private final SaveState saveState = new SaveState();

  private class SaveState {
    @Nullable
    FontConfigInterface font = null;
  }

  @Override
  protected void saveState() {
    saveState.font = fontConfig;
  }

  /**
   * Passes the saved font to the callback
   */
  @Override
  protected void onRelease() {
    // This calls the overridden setFont, so the callback is notified and the layer is not changed
    // directly.
    setFont(saveState.font);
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
   * This will be called on detaching the Tool
   */
  @Override
  protected void onDetach() {
  }

  /**
   * Passes the font to the callback
   *
   * @param font the font to set
   */
  @Override
  public void setFont(FontConfigInterface font) {
    // This override stops the parent from changing the layer config. The choice is only forwarded
    // to the listener.
    fontSelectedListener.onFontSelected(font);
  }

  /**
   * Returns the {@link FontConfigInterface} */
  public FontConfigInterface getFontConfig() {
    return fontConfig;
  }
}
