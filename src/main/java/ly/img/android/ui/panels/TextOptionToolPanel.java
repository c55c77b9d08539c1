/*
 * Builds the panel for editing a text sticker: a row of style options (font, text colour,
 * background colour, alignment, bring to front) and a row of quick actions (add, edit, flip,
 * straighten, delete, undo, redo). onCreateView first loads the current colour, alignment and font
 * from the sticker's config, or from tool defaults, and only then builds the option items, because
 * those items read the fields. Clicks from both rows go to onItemClick, which either calls the
 * editor tool directly or opens a picker whose callback updates the field, redraws the option icon
 * and pushes the value to the tool. The option item classes hold their own colour, alignment or
 * enabled flag, so after changing one the matching adapter item must be invalidated.
 */
package ly.img.android.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;

import ly.img.android.R;
import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.SpaceFill;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.DataSourceInterface;
import ly.img.android.sdk.models.config.interfaces.FontConfigInterface;
import ly.img.android.sdk.models.constant.DrawableState;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.HistoryState;
import ly.img.android.sdk.tools.AbstractColorEditorTool;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.TextEditorTool;
import ly.img.android.sdk.tools.TextEditorTool.COLOR_TYPE;
import ly.img.android.sdk.tools.TextFontSelectionEditorTool;
import ly.img.android.sdk.tools.TextOptionsEditorTool;
import ly.img.android.sdk.utils.ColorFillSource;
import ly.img.android.sdk.utils.SetHardwareAnimatedViews;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.widgets.HorizontalListView;

public class TextOptionToolPanel extends AbstractToolPanel<TextOptionsEditorTool>
  implements AbstractColorEditorTool.OnColorSelected<TextEditorTool.COLOR_TYPE>, TextFontSelectionEditorTool.OnFontSelected,
  DataSourceListAdapter.OnItemClickListener<TextOptionToolPanel.TextStickerOption> {


  private static final int layoutId = R.layout.imgly_panel_tool_text_option;

  private DataSourceListAdapter optionAdapter;
  private DataSourceListAdapter quickAdapter;

  private HorizontalListView optionList;
  private HorizontalListView quickOptionList;

  /**
   * Kept from onCreateView; every click handler and picker callback acts on the sticker through
   * this tool, so none of them work before the view is created.
   */
  private TextOptionsEditorTool editorTool;

  private TextStickerColorOption colorOption;
  private TextStickerColorOption backgroundColorOption;
  private TextStickerAlignOption alignOption;


  /**
   * Panel-side copies of the sticker's style; they are passed to the pickers as the starting value
   * and sent back to the tool when any one of them changes.
   */
  private Align align;
  private final int defaultColor = Color.WHITE;
  // White with zero alpha, so no visible background by default
  private final int defaultBackgroundColor = Color.WHITE & 0x00FFFFFF;
  private int color = defaultColor;
  private int backgroundColor = defaultBackgroundColor;
  private FontConfigInterface fontConfig = null;


  /**
   * Kept so updateHistoryOptions can find the undo and redo items again after the list has been
   * handed to the adapter.
   */
  private ArrayList<AbstractConfig> quickOptions;


  @Override
  protected int getLayoutId() {
    return layoutId;
  }

  @Override
  protected void onCreateView(Context context, @NonNull View view, TextOptionsEditorTool tool) {
    this.editorTool = tool;

    // Null when no text sticker is selected; each field then falls back to a default instead of
    // the sticker's value.
    final TextStickerConfig config = editorTool.getTextConfig();


    align = config != null ? config.getAlign() : Align.LEFT;
    // With no sticker, the first configured foreground colour and the first configured font are
    // used, so both lists need at least one entry or get(0) throws.
    color = config != null ? config.getColor() : tool.getConfig().getTextForegroundColors().get(0).getColor();

    fontConfig = config != null ? config.getFont() : tool.getConfig().getFonts().get(0);

    backgroundColor = config != null ? config.getBackgroundColor() : defaultBackgroundColor;

    // The option items copy align, color and backgroundColor when they are built, which is why all
    // four fields are set above first.
    ArrayList<AbstractConfig> options = createOptions();
    // Finds the alignment and colour items by their OPTION tag and keeps references, so later
    // changes can update their icons without searching the list again.
    for (AbstractConfig option : options) {
      if (option instanceof TextStickerOption) {
        switch (((TextStickerOption) option).option) {
          case ALIGN:
            alignOption = option instanceof TextStickerAlignOption ? (TextStickerAlignOption) option : null;
            break;
          case COLOR:
            colorOption = option instanceof TextStickerColorOption ? (TextStickerColorOption) option : null;
            break;
          case BG_COLOR:
            backgroundColorOption = option instanceof TextStickerColorOption ? (TextStickerColorOption) option : null;
            break;
        }
      }
    }

    // Both adapters use this panel as click listener, so one switch in onItemClick handles taps
    // from either row.
    optionAdapter = new DataSourceListAdapter(context);
    optionAdapter.setData(options);
    optionAdapter.setOnItemClickListener(this);
    optionList = (HorizontalListView) view.findViewById(R.id.optionList);
    optionList.setAdapter(optionAdapter);


    quickOptionList = (HorizontalListView) view.findViewById(R.id.quickOptionList);
    quickAdapter = new DataSourceListAdapter(context);
    quickOptions = createQuickOptions();
    quickAdapter.setData(quickOptions);
    quickAdapter.setOnItemClickListener(this);
    quickOptionList.setAdapter(quickAdapter);

    if (this.editorTool != null) {
      tool.getEventHandler().registerListener(this);
    }

  }

  /**
   * The alignment and colour items carry the current state and draw it as their icon; font and
   * bring-to-front are plain items with a fixed icon and a title.
   */
  protected ArrayList<AbstractConfig> createOptions() {
    final TextStickerAlignOption alignOption = new TextStickerAlignOption(OPTION.ALIGN, align);
    final TextStickerColorOption colorOption = new TextStickerColorOption(OPTION.COLOR, color);
    final TextStickerColorOption backgroundColorOption = new TextStickerColorOption(OPTION.BG_COLOR, backgroundColor);
    final ArrayList<AbstractConfig> options = new ArrayList<>();
    options.add(new TextStickerOption(OPTION.FONT));
    options.add(colorOption);
    options.add(backgroundColorOption);
    options.add(alignOption);
    options.add(new TextStickerOption(OPTION.TO_FRONT));
    return options;
  }

  /**
   * The SpaceFill entries with weight 1 split the row into three groups: add; edit, flip and
   * straighten; delete, undo and redo. Undo and redo start disabled until updateHistoryOptions
   * reports history.
   */
  protected ArrayList<AbstractConfig> createQuickOptions() {
    final ArrayList<AbstractConfig> options = new ArrayList<>();
    options.add(new TextStickerQuickOption(OPTION.ADD));
    options.add(new SpaceFill(1));
    options.add(new TextStickerQuickOption(OPTION.EDIT));
    options.add(new TextStickerQuickOption(OPTION.FLIP_H));
    options.add(new TextStickerQuickOption(OPTION.STRAIGHTEN));
    options.add(new SpaceFill(1));
    options.add(new TextStickerQuickOption(OPTION.DELETE));
    options.add(new HistoryStateOption(OPTION.UNDO, false));
    options.add(new HistoryStateOption(OPTION.REDO, false));
    return options;
  }


  @NonNull
  @Override
  protected Animator createShowAnimator(@NonNull View view) {
    final AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(
      ObjectAnimator.ofFloat(optionList, "alpha", 0, 1),
      ObjectAnimator.ofFloat(quickOptionList, "alpha", 0, 1),
      ObjectAnimator.ofFloat(optionList, "translationY", optionList.getHeight(), 0),
      ObjectAnimator.ofFloat(quickOptionList, "translationY", quickOptionList.getHeight(), 0)
    );

    // Keeps both lists on a hardware layer while the animation runs.
    animatorSet.addListener(new SetHardwareAnimatedViews(optionList, quickOptionList));
    animatorSet.setDuration(300);
    return animatorSet;
  }

  @NonNull
  @Override
  protected Animator createHideAnimator(@NonNull View view) {
    final AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(
      ObjectAnimator.ofFloat(view, "alpha", 1, 0),
      ObjectAnimator.ofFloat(view, "translationY", 0, optionList.getHeight()));

    animatorSet.addListener(new SetHardwareAnimatedViews(view));

    animatorSet.setDuration(300);
    return animatorSet;
  }


  /**
   * Reads the colours back from the selected sticker into the fields and both colour icons;
   * nothing changes when no sticker is selected.
   */
  public void refreshColorOptions() {
    final TextStickerConfig config = editorTool.getTextConfig();
    if (config != null) {
      color = config.getColor();
      backgroundColor = config.getBackgroundColor();

      if (colorOption != null) {
        colorOption.setColor(config.getColor());
        optionAdapter.invalidateItem(colorOption);
      }

      if (backgroundColorOption != null) {
        backgroundColorOption.setColor(config.getBackgroundColor());
        optionAdapter.invalidateItem(backgroundColorOption);
      }
    }
  }

  @Override
  protected void registerListeners() {
    if (editorTool != null) {
      editorTool.getEventHandler().registerListener(this);
    }
  }


  /**
   * The current font, colour or background colour is passed as the picker's starting value, and
   * this panel is the callback that receives the result.
   */
  protected void showFontSelection() {
    editorTool.openFontSelection(fontConfig, this);
  }

  protected void showForegroundColorPicker() {
    editorTool.openColorSelection(COLOR_TYPE.FOREGROUND, color, this);
  }

  protected void showBackgroundColorPicker() {
    editorTool.openColorSelection(COLOR_TYPE.BACKGROUND, backgroundColor, this);
  }

  @Override
  public void onFontSelected(FontConfigInterface fontConfig) {
    this.fontConfig = fontConfig;
    editorTool.setFont(this.fontConfig);
  }

  @Override
  public void onColorSelected(int color, @NonNull COLOR_TYPE type) {
    switch (type) {
      case FOREGROUND:
        this.color = color;
        if (colorOption != null) {
          colorOption.setColor(color);
          optionAdapter.invalidateItem(colorOption);
        }
        break;
      case BACKGROUND:
        this.backgroundColor = color;
        if (backgroundColorOption != null) {
          backgroundColorOption.setColor(color);
          optionAdapter.invalidateItem(backgroundColorOption);
        }
        break;
    }
    editorTool.setOutlineAndColor(backgroundColor, this.color);
  }


  @MainThread
  protected void onEditSticker() {
    if (isAttached()) {
      editorTool.openTextEditor();
    }
  }

  @SuppressWarnings("SameParameterValue")
  @MainThread
  protected void updateHistoryOptions(HistoryState historyState) {
    if (quickOptions != null) {
      for (AbstractConfig quickOption : quickOptions) {
        if (quickOption instanceof HistoryStateOption) {
          HistoryStateOption stateOption = ((HistoryStateOption) quickOption);
          stateOption.setEnabled(stateOption.historyOption == OPTION.REDO && historyState.canRedo(1)
            || stateOption.historyOption == OPTION.UNDO && historyState.canUndo(1)
          );

          // quickAdapter is set in the same step as quickOptions, so it is not null once
          // quickOptions is.
          assert quickAdapter != null;
          quickAdapter.invalidateItem(stateOption);
        }
      }
    }
  }

  @SuppressWarnings("unused")
  @MainThread
  public void updateVisibility(EditorMenuState tool) {
    if (quickOptionList != null) {
      quickOptionList.setVisibility(tool.getCurrentTool() == editorTool ? View.VISIBLE : View.INVISIBLE);
    }
  }


  @Override
  public void onItemClick(@NonNull TextStickerOption item) {
    switch (item.option) {
      case ALIGN:
        cycleAlignment();
        break;
      case COLOR:
        showForegroundColorPicker();
        break;
      case BG_COLOR:
        showBackgroundColorPicker();
        break;
      case ADD:
        editorTool.addText();
        break;
      case EDIT:
        editorTool.openTextEditor();
        break;
      case FONT:
        showFontSelection();
        break;
      case DELETE:
        editorTool.detachStickerLayer();
        break;
      case FLIP_V:
        editorTool.flip(true);
        break;
      case FLIP_H:
        editorTool.flip(false);
        break;
      case TO_FRONT:
        editorTool.bringToFront();
        break;
      case STRAIGHTEN:
        editorTool.rotateStickerLeft();
        break;
      case UNDO:
        editorTool.undo();
        break;
      case REDO:
        editorTool.redo();
        break;
    }
  }



  /**
   * Cycles LEFT to CENTER to RIGHT and back to LEFT, then updates the icon and the sticker.
   * Example: starting at RIGHT one tap gives LEFT.
   */
  protected void cycleAlignment() {
    switch (align) {
      case LEFT:
        align = Align.CENTER;
        break;
      case CENTER:
        align = Align.RIGHT;
        break;
      case RIGHT:
        align = Align.LEFT;
        break;
    }
    if (alignOption != null) {
      alignOption.setAlign(align);
      optionAdapter.invalidateItem(alignOption);
    }
    editorTool.setAlign(align);
  }


  /**
   * Tags every option item; the same value selects its title, its icon and the action in
   * onItemClick.
   */
  public enum OPTION {
    ADD,
    EDIT,
    FONT,
    COLOR,
    BG_COLOR,
    ALIGN,
    FLIP_H,
    FLIP_V,
    TO_FRONT,
    DELETE,
    STRAIGHTEN,
    UNDO,
    REDO
  }


  /**
   * An option item with only a tag; it is not selectable, so taps act as buttons rather than
   * toggling a selection.
   */
  protected static class TextStickerOption extends AbstractConfig implements DataSourceInterface<AbstractConfig.BindData> {
    public static final Parcelable.Creator<AbstractConfig> CREATOR = null;
    @NonNull
    final OPTION option;

    TextStickerOption(@NonNull OPTION option) {
      super(getTitleResource(option));
      this.option = option;
    }


    /**
     * Static because it is evaluated in the super constructor call before this.option exists; an
     * unhandled tag throws.
     */
    static int getTitleResource(@NonNull OPTION option) {
      switch (option) {
        case ADD:
          return R.string.imgly_sticker_option_add;
        case EDIT:
          return R.string.imgly_sticker_option_edit;
        case FONT:
          return R.string.imgly_text_option_font;
        case COLOR:
          return R.string.imgly_text_option_color;
        case BG_COLOR:
          return R.string.imgly_text_option_bg_color;
        case ALIGN:
          return R.string.imgly_text_option_align;
        case TO_FRONT:
          return R.string.imgly_sticker_option_to_front;
        case DELETE:
          return R.string.imgly_sticker_option_delete;
        case FLIP_H:
          return R.string.imgly_sticker_option_flip_h;
        case FLIP_V:
          return R.string.imgly_sticker_option_flip_v;
        case STRAIGHTEN:
          return R.string.imgly_sticker_option_straighten;
        case UNDO:
          return R.string.imgly_history_undo;
        case REDO:
          return R.string.imgly_history_redo;
        default:
          throw new RuntimeException();
      }
    }

    @Override
    public Bitmap getBitmap(int width) {
      return getDefaultBitmap();
    }

    @Override
    public int getIconResource() {
      // Only DELETE, FLIP_H, FLIP_V, TO_FRONT and FONT return an icon here; every other tag leaves
      // the switch and reaches the exception, so the items for those tags provide their image
      // another way.
      switch (option) {
        case ADD:
        case EDIT:
        case COLOR:
        case BG_COLOR:
        case ALIGN:
          break;
        case DELETE:
          return R.drawable.imgly_icon_option_delete;
        case FLIP_H:
          return R.drawable.imgly_icon_option_flip_horizontal;
        case FLIP_V:
          return R.drawable.imgly_icon_option_flip_vertical;
        case STRAIGHTEN:
          break;
        case UNDO:
        case REDO:
          break;
        case TO_FRONT:
          return R.drawable.imgly_icon_option_bring_to_front;
        case FONT:
          return R.drawable.imgly_icon_tool_text;
        default:
          break;
      }
      throw new RuntimeException();
    }

    @Override
    public int getLayoutResource() {
      return R.layout.imgly_list_item_option;
    }



    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public boolean isSelectable() {
      return false;
    }

    @Override
    public boolean isTitleVisible() {
      return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
  }

  /**
   * Same tags as the parent but with quick-row icons and layout; any tag not listed, including
   * TO_FRONT, gets the bring-to-front icon.
   */
  protected static class TextStickerQuickOption extends TextStickerOption implements DataSourceInterface<AbstractConfig.BindData> {

    TextStickerQuickOption(@NonNull OPTION option) {
      super(option);
    }


    @Override
    public int getIconResource() {
      switch (option) {
        case ADD:
          return R.drawable.imgly_icon_add;
        case EDIT:
          return R.drawable.imgly_icon_edit;
        case DELETE:
          return R.drawable.imgly_icon_delete;
        case FLIP_V:
          return R.drawable.imgly_icon_vertical_flip;
        case FLIP_H:
          return R.drawable.imgly_icon_horizontal_flip;
        case STRAIGHTEN:
          return R.drawable.imgly_icon_straighten;
        default:
          return R.drawable.imgly_icon_to_front;
      }
    }

    @Override
    public int getLayoutResource() {
      return R.layout.imgly_list_item_quick_option;
    }
  }

  /**
   * Draws the current alignment as its icon and hides its title; its state changes only through
   * setAlign.
   */
  protected static class TextStickerAlignOption extends TextStickerOption {

    private Align align;
    private ImageSource[] icons;

    TextStickerAlignOption(@NonNull OPTION option, @NonNull Align align) {
      super(option);
      this.align = align;

      // One image source per Align value, stored at its ordinal, so getBitmap can pick by index
      // without a switch.
      icons = new ImageSource[Align.values().length];
      for (Align iconAlign : Align.values()) {
        icons[iconAlign.ordinal()] = ImageSource.create(getAlignIconResource(iconAlign));
      }
    }

    public void setAlign(@NonNull Align align) {
      this.align = align;
    }

    /**
     * Every Align value has a case, so the exception is only reached for a value not listed here.
     */
    public int getAlignIconResource(Align align) {
      switch (align) {
        case CENTER:
          return R.drawable.imgly_icon_option_align_center_normal;
        case LEFT:
          return R.drawable.imgly_icon_option_align_left_normal;
        case RIGHT:
          return R.drawable.imgly_icon_option_align_right_normal;
      }
      throw new RuntimeException("Unsupported align");
    }


    @Override
    public Bitmap getBitmap(int width) {
      // The caller must invalidate the adapter item after setAlign for the new icon to show.
      return icons[align.ordinal()].getBitmap();
    }

    @Override
    public boolean isTitleVisible() {
      return false;
    }
  }

  /**
   * @noinspection unused
   */
  protected static class HistoryStateOption extends TextStickerOption {
    /**
     * Kept separate from option, though both hold the same tag, and used to decide which history
     * check enables the item.
     */
    @NonNull
    protected final OPTION historyOption;
    private Bitmap enabledIcon = null;
    private Bitmap disabledIcon = null;
    private boolean enabled = true;

    public HistoryStateOption(@NonNull OPTION option, boolean enabled) {
      super(option);
      this.historyOption = option;
      this.enabled = enabled;
    }

    /**
     * Only UNDO and REDO are supported; any other tag throws, so this class must only be built
     * with those two.
     */
    @Override
    public int getIconResource() {
      switch (historyOption) {
        case UNDO:
          return R.drawable.imgly_icon_undo;
        case REDO:
          return R.drawable.imgly_icon_redo;
      }
      throw new RuntimeException("Option not supported");
    }

    @Override
    @Nullable
    public Bitmap getBitmap(int width) {
      // Both state bitmaps are made from one drawable on first use and cached; later calls only
      // choose between them. Example: with enabled false the EMPTY_STATE_SET bitmap is returned.
      int resource = getIconResource();
      ImageSource imageSource = ImageSource.create(resource);

      if (enabledIcon == null) {
        enabledIcon = imageSource.getBitmap(DrawableState.ENABLED_STATE_SET);
      }

      if (disabledIcon == null) {
        disabledIcon = imageSource.getBitmap(DrawableState.EMPTY_STATE_SET);
      }

      return enabled ? enabledIcon : disabledIcon;
    }

    /**
     * The new value shows only after the adapter item is invalidated.
     */
    public void setEnabled(boolean enable) {
      this.enabled = enable;
    }


    @Override
    public int getLayoutResource() {
      return R.layout.imgly_list_item_quick_option;
    }

    @Override
    public boolean isSelectable() {
      return false;
    }

    @Override
    public boolean isTitleVisible() {
      return false;
    }
  }

  /**
   * Draws a colour swatch as its icon; the tag picks which base and fill drawables are used, and a
   * tag other than COLOR or BG_COLOR leaves fillSource null.
   */
  protected static class TextStickerColorOption extends TextStickerOption {


    private ColorFillSource fillSource;
    private int color;

    TextStickerColorOption(@NonNull OPTION option, int color) {
      super(option);
      this.color = color;

      switch (option) {
        case COLOR:
          fillSource = new ColorFillSource(
            ImageSource.create(R.drawable.imgly_icon_option_text_color_bg),
            ImageSource.create(R.drawable.imgly_icon_option_text_color_fill)
          );
          break;
        case BG_COLOR:
          fillSource = new ColorFillSource(
            ImageSource.create(R.drawable.imgly_icon_option_text_background_color_bg),
            ImageSource.create(R.drawable.imgly_icon_option_text_background_color_fill)
          );
          break;
      }
    }

    @Override
    @Nullable
    public Bitmap getDefaultBitmap() {
      // Routes the default bitmap through getBitmap so it also shows the current colour.
      return getBitmap(0);
    }

    @Override
    public Bitmap getBitmap(int width) {
      // Width is ignored; the icon is rebuilt from the fill source with the stored colour, so
      // setColor plus invalidateItem is enough to redraw it.
      return fillSource.getBitmap(color);
    }

    public void setColor(int color) {
      this.color = color;
    }

    @Override
    public int getLayoutResource() {
      return R.layout.imgly_list_item_option;
    }


    @Override
    public boolean isTitleVisible() {
      return false;
    }


    @Override
    public int getIconResource() {
      return 0;
    }
  }

}
