package com.valvavan.skydroid.sharing.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valvavan.skydroid.config.ServerConfig;

import valvavan.views.ViewId;

/**
 * Public link URLs of a view and the send intents that share them. The URLs open in
 * PublicCollectionActivity, which reads the view id from "/loop/<viewId>" or "/w/share/<viewId>".
 */
public final class SharingHelper {

    private static final String POST_LINK_PATH = "w/share/";

    private SharingHelper() {
    }

    /**
     * The configured public share URL ("<endpoint>/loop/") followed by the view id.
     */
    public static String getPublicShareUrl(ViewId viewId) {
        return ServerConfig.getInstance().getUrl(ServerConfig.Key.PUBLIC_SHARE_URL) + viewId.getHexString();
    }

    /**
     * The web form of the link of a published view: "<endpoint>/w/share/<viewId>".
     */
    public static String getPostLinkUrl(ViewId viewId) {
        Uri shareUri = Uri.parse(ServerConfig.getInstance().getUrl(ServerConfig.Key.PUBLIC_SHARE_URL));
        return shareUri.getScheme() + "://" + shareUri.getEncodedAuthority() + "/" + POST_LINK_PATH
                + viewId.getHexString();
    }

    public static void shareUrl(Context context, String url) {
        shareText(context, url, null);
    }

    public static void shareMessage(Context context, String message) {
        shareText(context, message, null);
    }

    /**
     * Sends the text as plain text through the system chooser, titled with chooserTitle when given.
     */
    public static void shareText(Context context, String text, String chooserTitle) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(sendIntent, chooserTitle);
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
