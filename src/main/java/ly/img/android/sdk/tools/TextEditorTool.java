package ly.img.android.sdk.tools;

import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;

import ly.img.android.Feature;
import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.FontConfigInterface;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.layer.TextLayerSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.ui.panels.TextToolPanel;

/**
 * An helper class for managing text stickers
 *
 * The class offers methods for basic tasks on the selected text layer, as changing its colors, its font and its alignment.
 *
 * @see AbstractColorEditorTool
 * @see TextLayerSettings
 * @see TextToolPanel
 */
public class TextEditorTool extends StickerEditorTool {
  /**
   * Rebuilds the tool through the protected Parcel constructor, so only the state that the
   * superclass writes is restored.
   */
  public static final Parcelable.Creator<TextEditorTool> CREATOR = new Parcelable.Creator<TextEditorTool>() {
    @Override
    public TextEditorTool createFromParcel(Parcel in) {
      return new TextEditorTool(in);
    }

    @Override
    public TextEditorTool[] newArray(int size) {
      return new TextEditorTool[size];
    }
  };

  /**
   * This Enums are used in other tools as {@link TextColorSelectionEditorTool}
   * to tell which color it is handling
   */
  public enum COLOR_TYPE {
    FOREGROUND,
    BACKGROUND,
  }

  /**
   * The panel is always TextToolPanel here. Subclasses use the other constructor to choose their
   * own panel.
   */
  public TextEditorTool(@StringRes int textId, @DrawableRes int imageId) {
    super(textId, imageId, TextToolPanel.class);
  }

  /**
   * Always uses the text tool icon. Only the title and the panel vary, which is how the font and
   * option subtools are built.
   */
  public TextEditorTool(@StringRes int textId, @NonNull Class<? extends AbstractToolPanel> menuItemList) {
    super(textId, R.drawable.imgly_icon_tool_text, menuItemList);
  }

  @Override
  public final Feature getFeature() {
    return Feature.TEXT;
  }

  protected TextEditorTool(Parcel in) {
    super(in);
  }

  /**
   * Returns the TextEditorTool name
   *
   * @return the tools name
   */
  @NonNull
  @Override
  public String getTitle() {
    return PESDK.getAppResource().getString(R.string.imgly_tool_name_text_add);
  }

  /**
   * Creates the view of the tool
   *
   * @param inflater The parent ViewGroup
   * @param stateHandler The StateHandler of the running activity
   * @return The view for the tool
   */
  @MainThread
  @Override
  public View onCreateView(@NonNull ViewGroup inflater, @NonNull StateHandler stateHandler) {
    return super.onCreateView(inflater, stateHandler);
  }

  @Override
  protected void onRelease() {
  }

  @MainThread
  @Override
  public void setActive(boolean show) {
    super.setActive(show);
  }

  /**
   * Opens the text options only if the text of the sticker is not blank
   *
   * <p>Check also {@link TextOptionsEditorTool}
   *
   * @param stickerConfig The {@link TextStickerConfig} of the Sticker which options should be modified
   */
  @Override
  @MainThread
  public void openTextOptions(TextStickerConfig stickerConfig) {
    String text = stickerConfig.getText();
    // A null, empty or whitespace-only text opens nothing. For example, "   " trims to length 0
    // and the call is ignored.
    if (text != null && text.trim().length() > 0) {
      super.openTextOptions(stickerConfig);
    }
  }

  /**
   * Returns the menu state to add a {@link AbstractEditorTool} where the addTool method is {@link EditorMenuState#addTool(AbstractEditorTool)}
   */
  @Override
  protected EditorMenuState getEditorMenuState() {
    return getStateHandler().getStateModel(EditorMenuState.class);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  /**
   * Change the alignment of the text
   *
   * @param align the android {@link Paint.Align} of the text
   */
  @MainThread
  public void setAlign(Paint.Align align) {
    // Every change goes through the selected layer's config. Null means no text layer is selected,
    // and then the call does nothing.
    TextStickerConfig stickerConfig = getTextConfig();
    if (stickerConfig != null) {
      stickerConfig.setAlign(align);
      // The edited config is handed back to the layer so that the layer picks up the change before
      // refreshLayer redraws it.
      getStickerLayer().setStickerConfig(stickerConfig);
      refreshLayer();
    }
  }

  /**
   * Sets the font
   *
   * @param config the {@link FontConfigInterface} with the font
   */
  @MainThread
  public void setFont(FontConfigInterface config) {
    TextStickerConfig stickerConfig = getTextConfig();
    if (stickerConfig != null) {
      // Subclasses may override setFont. TextFontSelectionEditorTool sends the font to a callback
      // instead of changing the layer.
      stickerConfig.setFont(config);
      getStickerLayer().setStickerConfig(stickerConfig);
      refreshLayer();
    }
  }

  /**
   * Return the {@link TextStickerConfig} of the selected {@link TextLayerSettings}
   *
   * @return the {@link TextStickerConfig} or null if something isn't initialized yet
   */
  @MainThread
  public TextStickerConfig getTextConfig() {
    // Returns null in two cases: the selected layer is not a text layer, or its config is not a
    // TextStickerConfig.
    TextLayerSettings textSticker = getTextLayerSettings();
    if (textSticker != null) {
      StickerConfigInterface config = textSticker.getStickerConfig();
      if (config instanceof TextStickerConfig) {
        return (TextStickerConfig) config;
      }
    }
    return null;
  }

  /**
   * Returns the selected layer if it is a {@link TextLayerSettings}
   *
   * @return the {@link TextLayerSettings} or null
   */
  @Nullable
  public TextLayerSettings getTextLayerSettings() {
    // Only a selected layer of type TextLayerSettings counts. Any other layer type, or no
    // selection, gives null.
    LayerListSettings.LayerSettings textSticker = getLayerListSettings().getSelectedLayer();
    if (textSticker instanceof TextLayerSettings) {
      return (TextLayerSettings) textSticker;
    }
    return null;
  }

  /**
   * Sets the text outline and colour of the selected text layer
   *
   * @param outline the outline color
   * @param color the text color
   */
  @MainThread
  public void setOutlineAndColor(int outline, int color) {
    // The outline color is written before the fill color, and the config is then set back on the
    // layer as one update.
    TextStickerConfig stickerConfig = getTextConfig();
    if (stickerConfig != null) {
      stickerConfig.setOutlineColor(outline);
      stickerConfig.setColor(color);
      getStickerLayer().setStickerConfig(stickerConfig);
      refreshLayer();
    }
  }

  /**
   * Opens a {@link TextFontSelectionEditorTool} with the given {@link FontConfigInterface}
   *
   * @param fontConfig {@link FontConfigInterface} which will be handled
   * @param onFontSelected callback when a new font is selected
   */
  @MainThread
  public void openFontSelection(FontConfigInterface fontConfig, TextFontSelectionEditorTool.OnFontSelected onFontSelected) {
    // addTool stacks the font chooser on top, so this tool stays below it and becomes active again
    // when the chooser closes.
    getEditorMenuState().addTool(new TextFontSelectionEditorTool(fontConfig, onFontSelected));
  }

  /**
   * open the color selection
   *
   * @param color_type which color should be changed
   * @param startColor starting point for the color selection
   * @param colorSelected callback when the color is selected
   */
  @MainThread
  public void openColorSelection(COLOR_TYPE color_type, int startColor, AbstractColorEditorTool.OnColorSelected<COLOR_TYPE> colorSelected) {
    // The color type travels with the chooser, so one callback can tell a foreground pick from a
    // background pick.
    getEditorMenuState().addTool(new TextColorSelectionEditorTool(color_type, startColor, colorSelected));
  }

  /**
   * Close this tool
   *
   * This function instructs the {@link EditorMenuState} {@link #getEditorMenuState()} to close the current {@link TextEditorTool}
   */
  @MainThread
  public void closeTool() {
    getEditorMenuState().closeTool(TextEditorTool.class);
  }

  /**
   * open the text edit {@link TextEditEditorTool} for the selected text layer
   */
  @MainThread
  public void openTextEditor() {
    // The text editor replaces this tool rather than stacking on it. If the selection is not a
    // text layer, nothing opens.
    LayerListSettings.LayerSettings textSticker = getLayerListSettings().getSelectedLayer();
    if (textSticker instanceof TextLayerSettings) {
      getEditorMenuState().replaceTool(new TextEditEditorTool((TextLayerSettings) textSticker));
    }
  }

  /**
   * Several instances of this tool may be open at once, because the font, color and option
   * subtools all extend it.
   */
  @Override
  public boolean allowsMultiple() {
    return true;
  }

  @Override
  public boolean isAlwaysEnabled() {
    return true;
  }

  /**
   * Return 0 because no custom Parcelable object
   */
  @Override
  public int describeContents() {
    return 0;
  }
}
