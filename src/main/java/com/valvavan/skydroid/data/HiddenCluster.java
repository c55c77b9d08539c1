package com.valvavan.skydroid.data;

import android.content.res.Resources;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.settings.SkydroidSettings;

public class HiddenCluster extends Cluster {

	/**
	 * Built on the home view with a null query proxy.
	 */
	public HiddenCluster(CategoryGroup categoryGroup) {
		super(SkydroidSettings.getInstance().getHomeViewId(), categoryGroup,
			(QueryProxy) null);
	}

	public static HiddenCluster all(CategoryGroup categoryGroup) {
		return new HiddenCluster(categoryGroup);
	}

	@Override
	public String getName() {
		Resources res = SkydroidApplication.getInstance().getResources();
		switch (getCategoryGroup()) {
			case PHOTOS_AND_VIDEOS:
				return res.getString(R.string.label_hidden,
					res.getString(R.string.drawer_menu_item_photos_and_videos));
			case DOCUMENTS:
				return res.getString(R.string.label_hidden,
					res.getString(R.string.drawer_menu_item_documents));
			case MUSIC:
				return res.getString(R.string.label_hidden,
					res.getString(R.string.drawer_menu_item_music));
			// Other groups fall back to the literal English word "items" as the format argument.
			default:
				return SkydroidApplication.getInstance().getResources().getString(
					R.string.label_hidden, "items");
		}
	}
}
