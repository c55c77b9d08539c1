/*
 * Collapsed bubble showing a cluster's first item as a thumbnail, with an optional name label and
 * count badge. The layout comes from getLayoutId and is inflated once in the constructor. The
 * other methods rely on that layout holding the photo, name and badge ids. setCluster stores a
 * non-null cluster and loads the thumbnail of child 0, or the placeholder when the cluster has no
 * children. A CameraEvent listener is registered on the EventBus while the view is attached to a
 * window.
 */
package com.valvavan.skydroid.floating.view;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.Cluster;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.event.EventBus;
import com.valvavan.skydroid.event.EventListener;
import com.valvavan.skydroid.floating.event.CameraEvent;
import com.valvavan.skydroid.util.image.ImageLoader;

/**
 * UpShot bubble view displayed when a bubble is collapsed
 */
public class UpShotBubble extends FrameLayout {

    @SuppressWarnings("unused")
    private static final String TAG = UpShotBubble.class.getSimpleName();

    private ImageView image;
    private TextView nameText;
    private TextView badgeText;

    /**
     * One instance is created per view and passed to both register and unregister, so the
     * unregister call matches the registration.
     */
    private EventListener<CameraEvent> listener = new BubbleEventListener(this);

    protected Cluster cluster;

    public UpShotBubble(Context context) {
        this(context, null);
    }

    public UpShotBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpShotBubble(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @LayoutRes
    protected int getLayoutId() {
        // Subclasses can override this to supply another layout. It is called from the constructor
        // through initView, so an override runs before the subclass's own field initialisers.
        return R.layout.upshot_bubble_collapsed;
    }

    private void initView() {
        View.inflate(getContext(), getLayoutId(), this);
        image = (ImageView) findViewById(R.id.iv_upshot_photo);
        nameText = (TextView) findViewById(R.id.tv_name);
        badgeText = (TextView) findViewById(R.id.tv_count_badge);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public void loadThumbnail(DocumentItem item) {
        ImageLoader.getInstance().load(image, item, R.drawable.placeholder);
    }

    public void updateName() {
        // The label is made visible even with no cluster set; in that case its text is empty.
        if (cluster != null) {
            nameText.setText(cluster.getName());
        } else {
            nameText.setText("");
        }
        nameText.setVisibility(VISIBLE);
    }

    public void hideName() {
        nameText.setVisibility(GONE);
    }

    public void hideBadge() {
        badgeText.setVisibility(GONE);
    }

    public void showBadge() {
        badgeText.setVisibility(VISIBLE);
    }

    public boolean isBadgeVisible() {
        return badgeText.getVisibility() == VISIBLE;
    }

    public void setCluster(Cluster cluster) {
        // A null cluster only resets the image to the placeholder. The stored cluster is kept, so
        // getCluster and updateName still see the previous one.
        if (cluster == null) {
            image.setImageResource(R.drawable.placeholder);
        } else {
            this.cluster = cluster;
            updateImage();
        }
    }

    final void updateImage() {
        // Needs a non-null cluster; setCluster calls this only after storing one. For example, a
        // cluster with 3 children loads child 0, and one with 0 children shows the placeholder.
        if (cluster.childrenCount() > 0) {
            DocumentItem thumb = cluster.getDataItem(0);
            loadThumbnail(thumb);
        } else {
            image.setImageResource(R.drawable.placeholder);
        }
    }

    public void setImage(@DrawableRes int res) {
        image.setImageResource(res);
    }

    public void setImageBackground(@DrawableRes int background) {
        image.setBackgroundResource(background);
    }

    public ImageView getImage() {
        return image;
    }

    public Cluster getCluster() {
        return cluster;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the superclass detach, the reverse of registering after the
        // superclass attach.
        unregisterListener();
        super.onDetachedFromWindow();
    }

    public void registerListener() {
        EventBus.getInstance().register(listener, CameraEvent.class);
    }
    public void unregisterListener() {
        EventBus.getInstance().unregister(listener, CameraEvent.class);
    }
}
