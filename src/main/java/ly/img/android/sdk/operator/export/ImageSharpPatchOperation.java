/*
 * Renders the whole source image at the size of the editor's image rect, with its width rounded up
 * to a multiple of 16, and returns that bitmap. The scale is derived from that width and applied
 * to both the request and the original rect. Results are never cached, and processing requires a
 * view with positive width and height. The memory estimate is the original height divided by the
 * height of the image fitted inside the view.
 */
package ly.img.android.sdk.operator.export;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.math.BigDecimal;

import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.operator.Priority;
import ly.img.android.sdk.utils.ImageViewUtil;

/**
 * Renders export with one sharp patch.
 */
public class ImageSharpPatchOperation extends Operation<EditorShowState> {

    public ImageSharpPatchOperation() {
        super(EditorShowState.class);
    }


    @NonNull
    @Override
    protected Priority getPriority() {
        return Priority.SHOW;
    }

    @Override
    protected String getOperationName() {
        return getClass().getName();
    }

    @Override
    protected boolean isCacheable() {
        // Not cached, so every request renders fresh at the current view size.
        return false;
    }

    @Nullable
    @Override
    public synchronized RequestResultI process(final Operator operator, EditorShowState state, ResultRegionI region) {
        RequestResultI request = region.getResult();
        MultiRect originalImageRect = MultiRect.fromRect(getOriginalRect(operator));
        MultiRect maxSize = MultiRect.fromRect(state.getImageRect());


        /*
         * Adjust desired image size to be divisible by 16. Needs to be adjusted here
         * since the desired image size is also used to calculate the scale
         */
        int width = Math.round(maxSize.width());
        // Rounds up to the next multiple of 16, for example 1000 has remainder 8 and becomes 1008;
        // widths already divisible stay unchanged.
        if (width % 16 != 0) {
            width += 16 - (width % 16);
        }
        maxSize.setWidth(width);

        // Adjusted width divided by the original width, for example 1008 / 4032 = 0.25.
        float scaleBase = maxSize.width() / originalImageRect.width();
        region.getRequest().setScale(scaleBase);


        // Scaling the full original rect by the same factor makes the requested rect cover the
        // whole image at the reduced size.
        originalImageRect.scale(scaleBase);
        region.getRequest().setRect(originalImageRect);
        originalImageRect.recycle();

        maxSize.recycle();
        SourceRequestAnswerI sourceRequestAnswerI = requestSourceAnswer(operator, region.getRequest());
        // The bitmap from the source answer becomes this result's bitmap.
        request.setBitmap(sourceRequestAnswerI.getBitmap());
        return request;
    }

    @Override
    public boolean canProcess(EditorShowState state) {
        // Positive view dimensions also keep the fitted height nonzero for the division in
        // estimateMemoryFactor.
        return state.getViewWidth() > 0 && state.getViewHeight() > 0;
    }

    @Override
    protected BigDecimal estimateMemoryFactor(Operator operator, EditorShowState state) {
        Rect originalImageRect = getOriginalRect(operator);
        Rect fittedRect = ImageViewUtil.getCenterInsideRect(
                originalImageRect.width(), originalImageRect.height(),
                state.getViewWidth(), state.getViewHeight());

        // Example: an original 3000 pixels high fitted to a view rect 750 high gives a factor of
        // 4.
        return new BigDecimal(originalImageRect.height())
                .divide(new BigDecimal(fittedRect.height()), roundingMode);
    }

    @Override
    public Rect computeRect(Operator operator, float scale) {
        return getRect(operator, scale);
    }
}
