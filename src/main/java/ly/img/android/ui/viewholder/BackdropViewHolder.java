/*
 * Shows one backdrop entry in a data-source list. It has a label, a thumbnail that fades in when
 * it arrives late, and an intensity value shown only for the selected entry whose config supports
 * intensity. bind hands the data to bindData. A click on the content holder dispatches an item
 * click and then a selection. The holder registers itself for settings events so that the
 * intensity text follows overlay changes.
 */
package ly.img.android.ui.viewholder;

import android.animation.ObjectAnimator;
import android.os.SystemClock;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.sdk.filter.ImageFilter;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.state.OverlaySettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.ui.adapter.DataSourceListAdapter;

/**
 * View holder for backdrop items.
 */
public class BackdropViewHolder extends DataSourceListAdapter.DataSourceViewHolder implements View.OnClickListener {
    /**
     * Minimum time in milliseconds that the thumbnail must have been hidden before it fades in
     * instead of appearing at once.
     */
    private static final long ANIMATION_THRESHOLD_MS = 20;

    public final @NonNull
    ImageView image;
    public final @NonNull
    TextView label;

    private boolean showIntensity = false;
    public final @Nullable
    TextView value;
    public final View contentHolder;


    /**
     * Elapsed-realtime moment when the thumbnail was last hidden; 0 means no fade is pending.
     */
    private long lastHiddenTime = 0;

    @Override
    protected void bind(@NonNull Object bindDataObject) {
        bindData((AbstractConfig.BindData) bindDataObject);
    }

    public BackdropViewHolder(@NonNull View itemView) {
        super(itemView);
        contentHolder = itemView.findViewById(R.id.contentHolder);
        image = (ImageView) itemView.findViewById(R.id.image);
        label = (TextView) itemView.findViewById(R.id.label);
        value = (TextView) itemView.findViewById(R.id.value);

        contentHolder.setOnClickListener(this);

        try {
            // If no StateHandler is found in the view's context, the stack trace is printed and
            // the holder works without settings events.
            StateHandler.findInContext(itemView.getContext()).registerSettingsEventListener(this);
        } catch (StateHandler.StateHandlerNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSelected(boolean isSelected) {
        if (value != null) {
            value.setVisibility(isSelected && showIntensity ? View.VISIBLE : View.INVISIBLE);
        }
        contentHolder.setSelected(isSelected);
    }

    @Override
    public void onClick(View view) {
        dispatchOnItemClick();
        dispatchSelection();
    }

    @MainThread
    public void updateIntensityText(OverlaySettings backdrop) {
        if (value != null) {
            // Intensity is scaled to a whole percentage, for example 0.756 gives 76, and then
            // formatted through a string resource.
            String text = PESDK.getAppResource().getString(R.string.imgly_color_filter_value, Math.round(backdrop.getIntensity() * 100));
            value.setText(text);
        }
    }

    protected void bindData(@NonNull AbstractConfig.BindData bindData) {
        this.label.setText(bindData.config.getName());
        showIntensity = bindData.config instanceof ImageFilter.FilterConfigIntensity;
        if (bindData.config.hasStaticThumbnail()) {
            lastHiddenTime = 0;
            image.setImageResource(bindData.config.getThumbnailResId());
            fadeInImage();
        } else if (bindData.thumbnailBitmap != null) {
            image.setImageBitmap(bindData.thumbnailBitmap);
            fadeInImage();
        } else {
            markImageHidden();
        }
    }

    private void markImageHidden() {
        lastHiddenTime = SystemClock.elapsedRealtime();
        image.setAlpha(0f);
    }

    private void fadeInImage() {
        long now = SystemClock.elapsedRealtime();

        long hiddenTime = now - lastHiddenTime;
        // Example: the image is hidden at 1000 ms and the bitmap is bound at 1050 ms, giving 50 >
        // 20, so a 100 ms fade from 0 to 1 runs; a bind at 1010 ms shows the image at once. Static
        // thumbnails reset lastHiddenTime to 0 first, so they never fade.
        if (lastHiddenTime != 0 && hiddenTime > ANIMATION_THRESHOLD_MS) {
            image.setAlpha(0f);
            ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(image, "alpha", 0f, 1f);
            fadeInAnimation.setDuration(100);
            fadeInAnimation.start();
        } else {
            image.setAlpha(1f);
        }
    }
}
