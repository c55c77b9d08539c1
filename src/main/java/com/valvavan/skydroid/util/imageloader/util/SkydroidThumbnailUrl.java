/*
 * Glide URL for document thumbnails whose cache key is tied to the document's identity, revision,
 * branch, requested size and fit mode rather than to the request URL. Two URLs for the same
 * revision and size therefore share one cached thumbnail, while a new revision or size gets its
 * own entry.
 */
package com.valvavan.skydroid.util.imageloader.util;

import android.support.annotation.NonNull;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.unhapi.upfs.UpFs;

import valvavan.document.UpDocument;

public class SkydroidThumbnailUrl extends GlideUrl {
    private final String cacheKey;

    public SkydroidThumbnailUrl(DocumentItem itemData, int width, int height, @NonNull UpFs.ThumbnailFitMode fitMode, String imageUrl, Headers extraHeaders) {
        super(imageUrl, extraHeaders);
        UpDocument upDocument = itemData.getUpDocument();
        // The capacity is only an initial size; the builder grows if the ids are longer.
        StringBuilder cacheKeyBuilder = new StringBuilder(200 + 1 + 1);
        if (upDocument != null) {
            cacheKeyBuilder.append(upDocument.getDocumentId().getHexString());
            cacheKeyBuilder.append(upDocument.getRevisionId().getHexString());
            cacheKeyBuilder.append(upDocument.getBranchId().getHexString());
        } else {
            // Fallback when the item has no backing document: the key then depends on how
            // DocumentItem implements hashCode.
            cacheKeyBuilder.append(String.valueOf(itemData.hashCode()));
        }
        // For width 200, height 100 the suffix is "_200*100_m" followed by the fit mode's value.
        cacheKeyBuilder.append("_" + width + "*" + height + "_m" + fitMode.getValue());
        cacheKey = cacheKeyBuilder.toString();
    }

    @Override
    public String getCacheKey() {
        return cacheKey;
    }
}
