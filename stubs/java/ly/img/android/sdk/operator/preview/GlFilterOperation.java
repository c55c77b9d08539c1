package ly.img.android.sdk.operator.preview;

import android.support.annotation.Nullable;

import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.sdk.models.state.FilterSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;

/*
 * Stand-in for the photo-editor SDK's GlFilterOperation (the SDK core is not served; GL renderer part,
 * plain stand-in): the preview step of the colour filter. It passes the texture on unchanged; the
 * export applies the settings (Operator).
 */
public class GlFilterOperation extends GlOperation {
    @Nullable
    private FilterSettings settings;

    @Override
    protected void initialize() {
    }

    @Nullable
    @Override
    protected GlTexture applyEffect(GlTexture baseTexture) {
        finishRedraw();
        return baseTexture;
    }

    @Override
    public void bindState(StateHandler stateHandler) {
        settings = stateHandler.getStateModel(FilterSettings.class);
    }
}
