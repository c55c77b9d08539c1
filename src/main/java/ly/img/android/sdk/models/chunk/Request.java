package ly.img.android.sdk.models.chunk;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * RequestI describe singe task item request. For what kind of part of the chunk which is describe by the {@link #region} should the
 * {@link RenderTask} render.
 */
public class Request implements RequestI, ResultRegionI {
    /**
     * Describe the given chunk part witch should be rendered by the {@link RenderTask}
     */
    private RectF region = new RectF();
    /**
     * Will be set if the the {@link #region} is complete rendered.
     */
    private boolean done = false;

    /**
     * Will be set from the task. Mark that this request should be executed.
     */
    private boolean enabled = true;

    /**
     * The zoom at which the request should be rendered.
     */
    private float zoom = 1;

    /**
     * The base zoom of the request, multiplied with {@link #zoom}
     */
    private final float baseZoom;

    /**
     * Define a matrix which should be applied onto the {@link RectF} defined by the {@link #region}
     */
    private Matrix matrix;

    /**
     * The result of the {@link RenderTask} request
     */
    private RequestResultI result;

    /**
     * Copy constructor
     *
     * @param copyFrom Request witch should be copied
     */
    private Request(Request copyFrom) {
        // Copy values from the given reference
        baseZoom = copyFrom.getEffectiveZoom();
        // The copy folds the effective zoom into baseZoom and restarts zoom at 1, so the effective
        // zoom is unchanged. For example, base 2 with zoom 1.5 gives a copy with base 3 and zoom
        // 1.
        this.zoom = 1;
        // The matrix is not carried over; the copy starts with a new identity Matrix.
        this.matrix = new Matrix();
        this.enabled = copyFrom.enabled;
    }

    /**
     * Creates new {@link RequestI} all value will be initialed new and will not be referred to the last Request
     *
     * @param enabled target state for enable
     */
    public Request(boolean enabled) {
        this.baseZoom = 1;
        this.zoom = 1;
        this.matrix = new Matrix();
        this.enabled = enabled;
    }

    /**
     * @see RequestI#setRegion(Rect)
     */
    @Override
    public void setRegion(Rect value) {
        // Stores a float copy of the int rect.
        this.region = new RectF(value);
    }

    /**
     * @see RequestI#setRegion(RectF)
     */
    @Override
    public void setRegion(RectF value) {
        // Keeps the caller's RectF itself, so the caller's later changes show through. getRegion
        // hands out copies.
        this.region = value;
    }

    /**
     * @see RequestI#setMatrix(Matrix)
     */
    @Override
    public void setMatrix(Matrix value) {
        this.matrix = value;
    }

    /**
     * @see RequestI#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * @see RequestI#setDone(boolean)
     */
    @Override
    public void setDone(boolean value) {
        this.done = value;
    }

    /**
     * @see RequestI#setZoom(float)
     */
    @Override
    public void setZoom(float value) {
        this.zoom = value;
    }

    /**
     * @see RequestI#getEffectiveZoom()
     */
    @Override
    public float getEffectiveZoom() {
        // Copies made by copy() carry this product over as their baseZoom.
        return zoom * baseZoom;
    }

    /**
     * @see RequestI#getMatrix()
     */
    @Override
    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Get Region rounded to the next int Rect
     * Rect value will be catched {@link RectRecycler#obtain()}
     * So that is only a helper for GC
     * @see RequestI#getRect()
     */
    @Override
    public Rect getRect() {
        // Get Int rect from pool by target object
        Rect rect = RectRecycler.obtain();
        // Transform the RectF by region into the Target Rect
        region.round(rect);
        // Return the filled rect
        return rect;
    }

    /**
     * @see RequestI#getRegion()
     */
    @Override
    public RectF getRegion() {
        // Returns a copy so callers cannot alter the stored region.
        return new RectF(region);
    }

    /**
     * @see RequestI#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @see RequestI#isDone()
     */
    @Override
    public boolean isDone() {
        return done;
    }

    /**
     * @see RequestI#getResult ()
     */
    @Override
    public RequestResultI getResult() {
        // If the current result is not set yet we will create one.
        if (result == null) {
            // Created on first access only.
            result = new RequestResult();
        }
        return result;
    }

    /**
     * @see RequestI#copy()
     */
    @Override
    public RequestI copy() {
        // Create an copy of this.
        RequestI newRequest = new Request(this);
        // The copy constructor does not set done, so it is copied here. The region is copied
        // rounded to whole pixels through getRect, losing fractional edges.
        newRequest.setDone(done);
        // Copy enable flag
        newRequest.setEnabled(isEnabled());
        // Copy the current region
        newRequest.setRegion(getRect());
        return newRequest;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Request request = (Request) o;

        // Equality covers zoom, enabled, region, matrix and result; done is excluded, as it is in
        // hashCode.
        if (Float.compare(request.baseZoom, baseZoom) != 0) return false;
        if (Float.compare(request.zoom, zoom) != 0) return false;
        if (enabled != request.enabled) return false;
        if (region != null ? !region.equals(request.region) : request.region != null)
            return false;
        if (matrix != null ? !matrix.equals(request.matrix) : request.matrix != null) return false;
        return result != null ? result.equals(request.result) : request.result == null;

    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = (baseZoom != +0.0f ? Float.floatToIntBits(baseZoom) : 0);
        hash = 31 * hash + (region != null ? region.hashCode() : 0);
        hash = 31 * hash + (zoom != +0.0f ? Float.floatToIntBits(zoom) : 0);
        hash = 31 * hash + (matrix != null ? matrix.hashCode() : 0);
        hash = 31 * hash + (enabled ? 1 : 0);
        hash = 31 * hash + (result != null ? result.hashCode() : 0);
        return hash;
    }

    /**
     * @see ResultRegionI ()
     */
    @Override
    public ResultRegionI asRegion() {
        return this;
    }
}
