package com.valvavan.skydroid.preview;

import android.content.Context;
import android.support.annotation.Nullable;

import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.ui.MenuStyle;
import com.valvavan.skydroid.ui.menu.UpOverflowMenu;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;

/**
 * Dark action-bar header showing a document's primary text and date. Instances only come from
 * create(), which applies the style, font, visible subtitle and close icon.
 */
public class MetadataHeaderView extends UpActionBarCustomView {

    private static final String TAG = MetadataHeaderView.class.getSimpleName();

    public static MetadataHeaderView create(Context context, UpOverflowMenu.ClickDelegate delegate) {
        MetadataHeaderView instance = new MetadataHeaderView(context, delegate);

        instance.setStyle(MenuStyle.DARK);
        instance.getTitleView().setFont("CamphorPro-Regular.ttf");
        instance.getSubtitleView().setVisibility(VISIBLE);
        instance.setIcon(ArrowGlyph.CLOSE_WHITE);

        return instance;
    }

    private MetadataHeaderView(Context context, UpOverflowMenu.ClickDelegate clickDelegate) {
        super(context, clickDelegate);
    }



    public void bind(DocumentItem item, ViewCluster viewCluster) {
        SingleFileUtils.bindPrimaryText(getTitleView(), item);
        SingleFileUtils.bindDateText(getSubtitleView(), item, isSharedByOther(item, viewCluster));
    }

    /**
     * True only when the cluster is non-null and shared and the item's view id is not the home
     * view id. A null item counts as outside the home view, so a null item with a shared cluster
     * returns true.
     */
    public static boolean isSharedByOther(DocumentItem item, @Nullable ViewCluster viewCluster) {
        Boolean itemIsInCollection =
                (item != null && item.getViewId().equals(SkydroidSettings.getInstance().getHomeViewId()));
        return
                itemIsInCollection != null && !itemIsInCollection && viewCluster != null &&
                        viewCluster.isShared();
    }
}
