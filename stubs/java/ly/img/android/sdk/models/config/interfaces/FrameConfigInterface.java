package ly.img.android.sdk.models.config.interfaces;

import ly.img.android.sdk.models.config.AbstractConfig;
import android.graphics.Rect;
import android.support.annotation.Nullable;

import java.math.BigDecimal;

import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.chunk.RelativeRectAccurate;
import ly.img.android.sdk.models.chunk.RelativeRectFast;
import ly.img.android.sdk.models.frame.CustomPatchFrameConfig;

/*
 * Stand-in for the photo-editor SDK's FrameConfigInterface (the SDK core is not served).
 * A frame entry (the members FrameConfig implements and the frame tool, settings and layer call).
 */
public interface FrameConfigInterface extends DataSourceInterface<AbstractConfig.BindData> {
    @Nullable
    ImageSource getImage();

    @Nullable
    ImageSource getSecondaryImage();

    boolean isDual();

    /** A frame without image and patch: "no frame". */
    boolean isEmpty();

    Rect getFrameRect();

    @Nullable
    CustomPatchFrameConfig getCustomPatchConfig();

    Rect getOuterRect(Rect screenRect);

    RelativeRectAccurate getOuterRelativeRect(RelativeRectFast positionRect);

    Rect getInnerRect(Rect screenRect);

    float getFixedAspectRatio();

    boolean hasFixedAspectRatio();

    boolean isFreeAspect();

    boolean ignoresAspect();

    BigDecimal getAspect();

    boolean isEnabled();

    boolean isCustomPatchOrEmpty();

    RelativeRectAccurate getInnerRelativeRect(RelativeRectFast position);

    BigDecimal getFrameAspect();

    float getScale(Rect r);

    float[] getTransformation();

    boolean hasSameAspect(@Nullable AspectConfigInterface config);

    boolean hasAspect(double aspect);

    int getPackId();

    int getFrameId();

    int getFlags();

    /** Frames here have no fixed scale; the user's frame scale is used. */
    default boolean hasFixedScale() {
        return false;
    }

    default float getFixedScale() {
        return 1f;
    }

    /** Frames here are never folders of other frames. */
    default boolean isFolder() {
        return false;
    }
}
