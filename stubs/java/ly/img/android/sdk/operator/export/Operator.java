package ly.img.android.sdk.operator.export;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ly.img.android.sdk.models.chunk.RectRecycler;
import ly.img.android.sdk.models.chunk.RequestResult;
import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.state.ColorAdjustmentSettings;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.ProgressState;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.utils.BitmapFactoryUtils;

/*
 * Stand-in for the photo-editor SDK's Operator (the SDK core is not served).
 * Runs the export chain on the CPU (the GL renderer is not used here): the operations run in their
 * priority order, each asking for its input region; the first input is the loaded image (EXIF
 * rotation applied) drawn turned and mirrored about its center as TransformSettings says, in the
 * same space LayerOperation.computeRect maps the crop rect to, with the colour adjustment applied.
 */
public class Operator {

    /** A region to render: a rect at a scale, and its result. */
    static class Region implements ResultRegionI {
        private final Rect rect = new Rect();
        private float scale = 1f;
        private RequestResultI result;

        Region(Rect rect, float scale) {
            this.rect.set(rect);
            this.scale = scale;
        }

        @Override
        public Rect getRect() {
            return RectRecycler.obtain(rect);
        }

        @Override
        public RequestResultI getResult() {
            if (result == null) {
                result = new RequestResult();
            }
            return result;
        }

        @Override
        public float getScale() {
            return scale;
        }

        @Override
        public void setScale(float scale) {
            this.scale = scale;
        }

        @Override
        public void setRect(Rect rect) {
            this.rect.set(rect);
        }
    }

    private final StateHandler stateHandler;
    private final List<Operation<?>> operations = new ArrayList<>();
    @Nullable
    private Bitmap sourceBitmap;

    public Operator(@NonNull StateHandler stateHandler, Operation<?>... operations) {
        this.stateHandler = stateHandler;
        Collections.addAll(this.operations, operations);
        Collections.sort(this.operations, new Comparator<Operation<?>>() {
            @Override
            public int compare(Operation<?> a, Operation<?> b) {
                return a.getPriority().compareTo(b.getPriority());
            }
        });
    }

    public StateHandler getStateHandler() {
        return stateHandler;
    }

    public <T extends StateObservable> T getState(Class<T> stateClass) {
        return stateHandler.getStateModel(stateClass);
    }

    /** The operations that take part (canProcess), in order. */
    private List<Operation<?>> chain() {
        List<Operation<?>> chain = new ArrayList<>();
        for (Operation<?> operation : operations) {
            if (operation.isActive(this)) {
                chain.add(operation);
            }
        }
        return chain;
    }

    /** Runs the chain for the last operation's full output rect at scale 1 (the export). */
    @WorkerThread
    public RequestResultI render() {
        ProgressState progress = getState(ProgressState.class);
        progress.startExport();
        try {
            List<Operation<?>> chain = chain();
            if (chain.isEmpty()) {
                return null;
            }
            Operation<?> last = chain.get(chain.size() - 1);
            Rect rect = last.computeRect(this, 1f);
            return last.run(this, new Region(rect, 1f));
        } finally {
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
                sourceBitmap = null;
            }
            progress.finishExport();
        }
    }

    Rect getOriginalRect() {
        EditorLoadSettings load = getState(EditorLoadSettings.class);
        return new Rect(0, 0, Math.max(load.getImageWidth(), 0), Math.max(load.getImageHeight(), 0));
    }

    Rect getInputRect(Operation<?> operation, float scale) {
        List<Operation<?>> chain = chain();
        int index = chain.indexOf(operation);
        if (index > 0) {
            return chain.get(index - 1).computeRect(this, scale);
        }
        Rect original = getOriginalRect();
        return new Rect(0, 0, Math.round(original.width() * scale), Math.round(original.height() * scale));
    }

    BigDecimal getMemoryFactor(Operation<?> operation) {
        BigDecimal factor = BigDecimal.ONE;
        for (Operation<?> step : chain()) {
            factor = factor.add(step.memoryFactor(this));
            if (step == operation) {
                break;
            }
        }
        return factor;
    }

    void reportProgress(int phase, int total, int current) {
        getState(ProgressState.class).updateExportProgress(total, current, phase);
    }

    SourceRequestAnswerI requestSource(Operation<?> operation, ResultRegionI request) {
        List<Operation<?>> chain = chain();
        int index = chain.indexOf(operation);
        Rect rect = request.getRect();
        Region region = new Region(rect, request.getScale());
        RectRecycler.recycle(rect);
        if (index > 0) {
            RequestResultI result = chain.get(index - 1).run(this, region);
            return result != null ? result.asSourceAnswer() : null;
        }
        Bitmap bitmap = renderSource(region.rect, region.scale);
        RequestResultI result = region.getResult();
        result.setBitmap(bitmap);
        return result.asSourceAnswer();
    }

    /** The loaded image, upright (its EXIF rotation applied), decoded once per export. */
    @Nullable
    private Bitmap getSourceBitmap() {
        if (sourceBitmap == null) {
            EditorLoadSettings load = getState(EditorLoadSettings.class);
            if (load.isSourceMissing()) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap decoded = BitmapFactoryUtils.decodeFile(load.getImagePath(), options);
            if (decoded == null) {
                return null;
            }
            int rotation = load.getImageRotation();
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                Bitmap turned = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                if (turned != decoded) {
                    decoded.recycle();
                }
                decoded = turned;
            }
            sourceBitmap = decoded;
        }
        return sourceBitmap;
    }

    /**
     * The input of the first operation: the image at the scale, turned and mirrored about its
     * center (as LayerOperation transforms the crop rect), the part inside rect.
     */
    private Bitmap renderSource(Rect rect, float scale) {
        Bitmap out = Bitmap.createBitmap(Math.max(rect.width(), 1), Math.max(rect.height(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(getState(LayerListSettings.class).getBackgroundColorArgb());
        Bitmap source = getSourceBitmap();
        if (source != null) {
            Rect original = getOriginalRect();
            float width = original.width() * scale;
            float height = original.height() * scale;
            TransformSettings transform = getState(TransformSettings.class);
            Matrix matrix = new Matrix();
            matrix.setScale(width / source.getWidth(), height / source.getHeight());
            matrix.postRotate(transform.getRotation(), width / 2f, height / 2f);
            if (transform.isHorizontalFlip()) {
                matrix.postScale(-1f, 1f, width / 2f, height / 2f);
            }
            matrix.postTranslate(-rect.left, -rect.top);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            ColorAdjustmentSettings adjustments = getState(ColorAdjustmentSettings.class);
            if (adjustments != null && adjustments.hasNonDefaults()) {
                paint.setColorFilter(new ColorMatrixColorFilter(adjustments.createMatrix()));
            }
            canvas.drawBitmap(source, matrix, paint);
        }
        canvas.setBitmap(null);
        return out;
    }
}
