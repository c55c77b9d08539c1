/*
 * Panel for straightening, rotating and flipping the image and choosing an aspect ratio. It binds
 * a horizontal list to the tool's aspect configs and a slider to the tool's rotation offset. Two
 * optional buttons rotate counter-clockwise and toggle horizontal flipping. While flipped, the
 * slider shows the offset with its sign inverted; syncSliderValue and onAdjustBarChanged both
 * invert it, so a value passed one way comes back unchanged.
 */
package ly.img.android.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.view.View;

import ly.img.android.R;
import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.config.interfaces.AspectConfigInterface;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.TransformEditorTool;
import ly.img.android.sdk.utils.SetHardwareAnimatedViews;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.widgets.AdjustSlider;
import ly.img.android.ui.widgets.HorizontalListView;
import ly.img.android.ui.widgets.ImageSourceView;

public class TransformToolPanel extends AbstractToolPanel<TransformEditorTool> implements View.OnClickListener, DataSourceListAdapter.OnItemClickListener<AspectConfigInterface>, AdjustSlider.AdjustBarChangeListener {
  private static final int layoutId = R.layout.imgly_panel_tool_transform;
  /**
   * Slider range in the same units as the tool's rotation offset, applied in onCreateView.
   */
  private static final float minAngle = -45;
  private static final float maxAngle = 45;

  private TransformEditorTool editorTool;

  private HorizontalListView aspectList;
  private DataSourceListAdapter aspectAdapter;
  private AdjustSlider angleSlider;
  private ImageSourceView flipButton;
  private ImageSourceView rotateButton;

  @Override
  protected int getLayoutId() {
    return layoutId;
  }

  @NonNull
  @Override
  protected Animator createShowAnimator(@NonNull View panelView) {
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(
        ObjectAnimator.ofFloat(panelView, "alpha", 0, 1),
        ObjectAnimator.ofFloat(panelView, "translationY", panelView.getHeight(), 0)
    );
    animatorSet.addListener(new SetHardwareAnimatedViews(panelView));
    animatorSet.setDuration(300);
    return animatorSet;
  }

  @NonNull
  @Override
  protected Animator createHideAnimator(@NonNull View panelView) {
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(
        ObjectAnimator.ofFloat(panelView, "alpha", 1, 0),
        ObjectAnimator.ofFloat(panelView, "translationY", 0, panelView.getHeight())
    );
    animatorSet.addListener(new SetHardwareAnimatedViews(panelView));
    animatorSet.setDuration(300);
    return animatorSet;
  }

  @Override
  protected void onCreateView(Context context, @NonNull View panelView, TransformEditorTool editorTool) {
    super.onCreateView(context, panelView, editorTool);
    this.editorTool = editorTool;

    flipButton = (ImageSourceView) panelView.findViewById(R.id.buttonHorizontalFlip);
    rotateButton = (ImageSourceView) panelView.findViewById(R.id.buttonRotateCCW);

    // The buttons are optional in the layout. The aspect list and slider are used without checks,
    // so the layout must contain them.
    if (flipButton != null) {
      flipButton.setImageSource(ImageSource.create(R.drawable.imgly_icon_horizontal_flip));
      flipButton.setOnClickListener(this);
    }
    if (rotateButton != null) {
      rotateButton.setImageSource(ImageSource.create(R.drawable.imgly_icon_rotate));
      rotateButton.setOnClickListener(this);
    }

    aspectList = (HorizontalListView) panelView.findViewById(R.id.optionList);
    angleSlider = (AdjustSlider) panelView.findViewById(R.id.slider);

    // The range is set before the first sync, so the initial value is read within -45 to 45.
    angleSlider.setMin(minAngle);
    angleSlider.setMax(maxAngle);
    syncSliderValue();
    // The listener is attached only after the initial value is set.
    angleSlider.setChangeListener(this);

    aspectAdapter = new DataSourceListAdapter(context);
    aspectAdapter.setData(this.editorTool.getConfig().getAspectConfigs());
    AspectConfigInterface aspectConfigInterface = this.editorTool.getAspectConfig();
    // Highlights the tool's current aspect when the list is first shown.
    aspectAdapter.setSelection(aspectConfigInterface);
    aspectAdapter.setOnItemClickListener(this);
    aspectList.setAdapter(aspectAdapter);

    int[] angleSliderOffset = {0, 0};
    // The slider's on-screen y position becomes the panel's top position.
    angleSlider.getLocationOnScreen(angleSliderOffset);

    setPanelTopPosition(angleSliderOffset[1]);
  }


  @Override
  public void onItemClick(AspectConfigInterface aspectConfigInterface) {
    editorTool.setAspectConfig(aspectConfigInterface);
  }

  @Override
  public void onClick(View v) {
    // Both buttons share this listener and are told apart by view id.
    if (v.getId() == R.id.buttonRotateCCW) {
      editorTool.rotateCounterClockwise();
    } else if (v.getId() == R.id.buttonHorizontalFlip) {
      editorTool.toggleFlipped();
    }
  }

  @MainThread
  protected void syncSliderValue() {
    if (editorTool.isFlipped()) {
      angleSlider.setValue(-editorTool.getRotationOffset());
    } else {
      angleSlider.setValue(editorTool.getRotationOffset());
    }
  }

  @MainThread
  protected void syncAspectSelection() {
    AspectConfigInterface aspectConfigInterface = editorTool.getAspectConfig();
    aspectAdapter.setSelection(aspectConfigInterface);
    aspectList.scrollToItem(aspectConfigInterface);
  }

  @Override
  public void onAdjustBarChanged(AdjustSlider slider, float value, boolean fromUser) {
    if (editorTool.isFlipped()) {
      editorTool.setRotationOffset(-value);
    } else {
      editorTool.setRotationOffset(value);
    }
  }

  @Override
  protected void onRelease() {

  }
}
