package ly.img.android.sdk.tools;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;

import ly.img.android.Feature;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.config.interfaces.AspectConfigInterface;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.ui.panels.TransformToolPanel;

public class TransformEditorTool extends AbstractEditorTool {

  /**
   * Restores the tool through the protected Parcel constructor. writeToParcel adds no fields of
   * its own.
   */
  public static final Parcelable.Creator<TransformEditorTool> CREATOR = new Parcelable.Creator<TransformEditorTool>() {
    @Override
    public TransformEditorTool createFromParcel(Parcel in) {
      return new TransformEditorTool(in);
    }

    @Override
    public TransformEditorTool[] newArray(int size) {
      return new TransformEditorTool[size];
    }
  };

  @NonNull
  @Override
  protected Class<? extends Settings>[] getRequiredSettings() {
    return new Class[]{TransformSettings.class};
  }

  @Override
  public final Feature getFeature() {
    return Feature.TRANSFORM;
  }

  /**
   * Both fields stay null until onCreateView runs. The getters and setters below dereference them,
   * so they need the view to exist first.
   */
  private TransformSettings transformSettings;
  private EditorShowState editorShowState;

  /**
   * Create a EditorTool
   *
   * @param text The name of the Tool
   * @param image The icon of the Tool
   */
  public TransformEditorTool(@StringRes int text, @DrawableRes int image) {
    super(text, image, TransformToolPanel.class);

  }

  /**
   * Create a EditorTool
   *
   * @param text The name of the Tool
   * @param image The icon of the Tool
   * @param item The panel class of the Tool
   */
  public TransformEditorTool(@StringRes int text, @DrawableRes int image, @NonNull Class<? extends AbstractToolPanel> item) {
    super(text, image, item);
  }

  @Override
  protected int getDisplayMode() {
    return 1;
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
   * Gets the current selected aspect ratio
   *
   * @return the aspectRatio object
   */
  public AspectConfigInterface getAspectConfig() {
    return transformSettings.getAspectConfig();
  }

  /**
   * This sets a aspect ratio for the current tool.
   *
   * @param aspectConfig ratio object which you want to set
   */
  public void setAspectConfig(AspectConfigInterface aspectConfig) {
    transformSettings.setAspectConfig(aspectConfig);
  }

  @Override
  public View onCreateView(@NonNull ViewGroup contentView, @NonNull StateHandler stateHandler) {
    View view = super.onCreateView(contentView, stateHandler);
    // The settings and state models are looked up only after super.onCreateView has attached the
    // state handler.
    transformSettings = getStateHandler().getSettingsModel(TransformSettings.class);
    editorShowState = getStateHandler().getStateModel(EditorShowState.class);
    return view;

  }

  /**
   * Gets the current rotation.
   *
   * @return the rotation in degrees as float.
   */
  public float getRotation() {

    return transformSettings.getRotation();
  }

  /**
   * Sets the current rotation.
   *
   * @param rotation the rotation in degrees as float.
   */
  public void setRotation(float rotation) {
    transformSettings.setRotation(rotation);
  }

  /**
   * Gets the current flip state.
   *
   * @return the flip state as boolean.
   */
  public boolean isFlipped() {
    return transformSettings.isHorizontalFlip();
  }

  /**
   * Sets the current flip state.
   *
   * @param flipped the flip state as boolean.
   */
  public void setFlipped(boolean flipped) {
    transformSettings.setHorizontalFlip(flipped);
  }

  /**
   * Gets the current rotation.
   *
   * @return the rotation state in degrees as int.
   */
  public int getRotationDegrees() {
    return transformSettings.getRotationDegrees();
  }

  /**
   * Toggles the current flip state.
   */
  public void toggleFlipped() {
    transformSettings.setHorizontalFlip(!transformSettings.isHorizontalFlip());
  }

  public float getRotationOffset() {
    return transformSettings.getRotationOffset();
  }

  public void setRotationOffset(float rotationOffset) {
    transformSettings.setRotationOffset(rotationOffset);
  }

  /**
   * Rotates the image 90 degrees clockwise
   */
  public void rotateClockwise() {
    int rotation = getRotationDegrees();

    // When the image is horizontally flipped, the stored orientation steps the other way, because
    // mirroring reverses the visible direction. For example, 90 becomes 0 instead of 180.
    if (transformSettings.isHorizontalFlip()) {
      switch (rotation) {
        case 270:
          rotation = 180;
          break;
        case 180:
          rotation = 90;
          break;
        case 90:
          rotation = 0;
          break;
        case 0:
          rotation = 270;
          break;
        // Any value outside 0, 90, 180 and 270 resets to 0 instead of stepping.
        default:
          rotation = 0;
          break;
      }
    } else {
      switch (rotation) {
        case 0:
          rotation = 90;
          break;
        case 90:
          rotation = 180;
          break;
        case 180:
          rotation = 270;
          break;
        case 270:
          rotation = 0;
          break;
        default:
          rotation = 0;
          break;
      }
    }

    // The result is always one of 0, 90, 180 or 270.
    transformSettings.setOrientation(rotation);
  }

  /**
   * Rotates the image 90 degrees counter clockwise
   */
  public void rotateCounterClockwise() {
    int rotation = getRotationDegrees();
    // This mirrors rotateClockwise. When flipped, the stored orientation advances, for example 0
    // to 90, so the on-screen turn stays counterclockwise.
    if (transformSettings.isHorizontalFlip()) {
      switch (rotation) {
        case 0:
          rotation = 90;
          break;
        case 90:
          rotation = 180;
          break;
        case 180:
          rotation = 270;
          break;
        case 270:
          rotation = 0;
          break;
        default:
          rotation = 0;
          break;
      }
    } else {
      switch (rotation) {
        case 0:
          rotation = 270;
          break;
        case 270:
          rotation = 180;
          break;
        case 180:
          rotation = 90;
          break;
        case 90:
          rotation = 0;
          break;
        // Any value that is not a multiple of 90 in 0..270 falls back to 0.
        default:
          rotation = 0;
          break;
      }
    }

    transformSettings.setOrientation(rotation);
  }

  protected MultiRect getCropBounds() {
    // The crop rect is limited to the image rect currently shown, so the bounds never extend past
    // the image.
    return transformSettings.toRelativeRect(MultiRect.obtain(), editorShowState.getImageRect());
  }

  @Override
  public void setActive(boolean isVisible) {
    super.setActive(isVisible);
    // setActive can run before onCreateView has set transformSettings, so the preview is
    // invalidated only after setup.
    if (transformSettings != null) {
      transformSettings.invalidatePreview();
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  protected TransformEditorTool(Parcel in) {
    super(in);
  }

  /**
   * Return 0 because no custom Parcelable object
   */
  @Override
  public int describeContents() {
    return 0;
  }
}
