package ly.img.android.sdk.filter;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import ly.img.android.sdk.models.constant.BlendMode;

/*
 * Stand-in for the photo-editor SDK's BlendFilter (the SDK core is not served).
 * Blends a layer onto a base image with a blend mode and an intensity, pixel by pixel (the same
 * formulas the GL layer program applies): the blended colour is mixed in by the layer's alpha
 * times the intensity, so a transparent layer leaves the base unchanged.
 */
public class BlendFilter {

    /** Writes base blended with layer into target (made if null) and returns it. */
    public Bitmap blend(@Nullable BlendMode mode, Bitmap base, Bitmap layer, float intensity, @Nullable Bitmap target) {
        int width = base.getWidth();
        int height = base.getHeight();
        if (target == null || !target.isMutable() || target.getWidth() != width || target.getHeight() != height) {
            target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        int[] basePixels = new int[width];
        int[] layerPixels = new int[width];
        int[] out = new int[width];
        BlendMode blendMode = mode != null ? mode : BlendMode.NORMAL;
        for (int y = 0; y < height; y++) {
            base.getPixels(basePixels, 0, width, 0, y, width, 1);
            if (y < layer.getHeight()) {
                layer.getPixels(layerPixels, 0, Math.min(width, layer.getWidth()), 0, y, Math.min(width, layer.getWidth()), 1);
            } else {
                java.util.Arrays.fill(layerPixels, 0);
            }
            for (int x = 0; x < width; x++) {
                out[x] = blendPixel(blendMode, basePixels[x], layerPixels[x], intensity);
            }
            target.setPixels(out, 0, width, 0, y, width, 1);
        }
        return target;
    }

    private static int blendPixel(BlendMode mode, int base, int layer, float intensity) {
        float alpha = ((layer >>> 24) / 255f) * intensity;
        if (alpha <= 0f) {
            return base;
        }
        int r = channel(mode, (base >> 16) & 0xff, (layer >> 16) & 0xff, alpha);
        int g = channel(mode, (base >> 8) & 0xff, (layer >> 8) & 0xff, alpha);
        int b = channel(mode, base & 0xff, layer & 0xff, alpha);
        return (base & 0xff000000) | (r << 16) | (g << 8) | b;
    }

    private static int channel(BlendMode mode, int baseValue, int layerValue, float alpha) {
        float a = baseValue / 255f;
        float b = layerValue / 255f;
        float blended;
        switch (mode) {
            case MULTIPLY:
                blended = a * b;
                break;
            case SCREEN:
                blended = 1f - (1f - a) * (1f - b);
                break;
            case OVERLAY:
                blended = a < 0.5f ? 2f * a * b : 1f - 2f * (1f - a) * (1f - b);
                break;
            case HARD_LIGHT:
                blended = b < 0.5f ? 2f * a * b : 1f - 2f * (1f - a) * (1f - b);
                break;
            case SOFT_LIGHT:
                blended = (1f - 2f * b) * a * a + 2f * b * a;
                break;
            case LIGHTEN:
                blended = Math.max(a, b);
                break;
            case DARKEN:
                blended = Math.min(a, b);
                break;
            case COLOR_BURN:
                blended = b <= 0f ? 0f : Math.max(0f, 1f - (1f - a) / b);
                break;
            default:
                blended = b;
                break;
        }
        float mixed = a + (blended - a) * alpha;
        return Math.round(Math.max(0f, Math.min(1f, mixed)) * 255f);
    }
}
