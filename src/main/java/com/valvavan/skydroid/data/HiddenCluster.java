/*
 * Cluster of documents flagged hidden in the home view, optionally narrowed to one category group.
 * The query keeps documents whose hidden flag equals 1 and, when the group has a UI category, only
 * that category, with the newest sort date first. getName labels the cluster with the localized
 * group name.
 */
package com.valvavan.skydroid.data;

import android.content.res.Resources;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.settings.SkydroidSettings;

import valvavan.hapi.queries.MetadataKey;
import valvavan.query.AbstractQuery;
import valvavan.query.DocumentQuery;
import valvavan.query.DocumentQueryResult;
import valvavan.views.ViewId;

public class HiddenCluster extends Cluster {

	/**
	 * Built on the home view, with a query for the documents of the group that carry the hidden
	 * flag.
	 */
	public HiddenCluster(CategoryGroup categoryGroup) {
		super(SkydroidSettings.getInstance().getHomeViewId(), categoryGroup,
			buildQueryProxy(SkydroidSettings.getInstance().getHomeViewId(), categoryGroup));
	}

	/**
	 * The converter comes from the inherited createConverter for the same view.
	 */
	private static QueryProxy<DocumentItem, DocumentQueryResult> buildQueryProxy(ViewId viewId,
			CategoryGroup categoryGroup) {
		DocumentQuery.Builder builder = DocumentQuery.forView(viewId)
			.withDefaultAttributes()
			.where(MetadataKey.IPHOTO_HIDDEN).equalsLong(1);
		// Groups without a UI category (collections, activity) are not narrowed further.
		if (categoryGroup.getUiCategory() != null) {
			builder = builder.where(MetadataKey.UI_CATEGORY).equalsString(categoryGroup.getUiCategory().getValue());
		}
		builder = builder.orderBy(MetadataKey.SORT_DATE, AbstractQuery.SortOrder.DESCENDING);
		return new CppQueryProxy<DocumentItem, DocumentQuery, DocumentQueryResult>(builder, createConverter(viewId));
	}

	public static HiddenCluster all(CategoryGroup categoryGroup) {
		return new HiddenCluster(categoryGroup);
	}

	/**
	 * Groups other than photos and videos, documents and music pass the unlocalized word "items"
	 * into the hidden label.
	 */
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
			default:
				return SkydroidApplication.getInstance().getResources().getString(
					R.string.label_hidden, "items");
		}
	}
}
