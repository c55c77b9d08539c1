package ly.img.android.sdk.operator.export;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.math.BigDecimal;
import java.math.RoundingMode;

import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.operator.Priority;

/*
 * Stand-in for the photo-editor SDK's Operation (the SDK core is not served).
 * One step of the export chain, bound to the state model it reads. An operation renders a region
 * of its output and asks the Operator for the same or another region of its input (the previous
 * step's output, or for the first step the loaded and transformed image).
 */
public abstract class Operation<S extends StateObservable> {

    /** Rounding of the memory estimates. */
    protected static final RoundingMode roundingMode = RoundingMode.UP;

    private final Class<S> stateClass;

    protected Operation(Class<S> stateClass) {
        this.stateClass = stateClass;
    }

    public Class<S> getStateClass() {
        return stateClass;
    }

    @NonNull
    protected abstract Priority getPriority();

    protected abstract String getOperationName();

    /** Renders the region; the result may be the region's own result object. */
    @Nullable
    protected abstract RequestResultI process(Operator operator, S state, ResultRegionI region);

    /** Memory needed per output pixel (in units of 4 bytes). */
    protected abstract BigDecimal estimateMemoryFactor(Operator operator, S state);

    /** The rect of this step's output at the scale. */
    public abstract Rect computeRect(Operator operator, float scale);

    public abstract boolean canProcess(S state);

    protected boolean isCacheable() {
        return true;
    }

    /** The rect of this step's input at the scale (the previous step's output). */
    protected Rect getRect(Operator operator, float scale) {
        return operator.getInputRect(this, scale);
    }

    /** The loaded image's full rect at scale 1. */
    protected Rect getOriginalRect(Operator operator) {
        return operator.getOriginalRect();
    }

    /** Renders the request from this step's input. */
    protected SourceRequestAnswerI requestSourceAnswer(Operator operator, ResultRegionI request) {
        return operator.requestSource(this, request);
    }

    protected void reportProgress(Operator operator, int phase, int total, int current) {
        operator.reportProgress(phase, total, current);
    }

    /** The memory factor of the whole chain up to this step. */
    protected BigDecimal getMemoryFactor(Operator operator) {
        return operator.getMemoryFactor(this);
    }

    @SuppressWarnings("unchecked")
    RequestResultI run(Operator operator, ResultRegionI region) {
        return process(operator, operator.getState(stateClass), region);
    }

    @SuppressWarnings("unchecked")
    BigDecimal memoryFactor(Operator operator) {
        return estimateMemoryFactor(operator, operator.getState(stateClass));
    }

    boolean isActive(Operator operator) {
        return canProcess(operator.getState(stateClass));
    }
}
