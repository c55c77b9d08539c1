/*
 * Keeps the launcher's dynamic app shortcuts in step with the app. refreshShortcuts rebuilds fixed
 * import and referral entries, and callers add a music tab entry or per-collection entries on
 * demand. Every builder method assembles a ShortcutInfo and hands it to pushDynamicShortcut. That
 * method either updates an existing entry with the same ID, or makes room under the platform's
 * per-activity cap by evicting entries and then adds it. One shared instance holds the application
 * context and ShortcutManager; both stay null below API 25, so every public method that uses them
 * repeats the SDK check first.
 */
package com.valvavan.skydroid.ui.navigation;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.google.common.base.Optional;
import com.valvavan.skydroid.BuildConfig;
import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ReferralActivity;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.sharing.activity.ImportActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.N_MR1)
public class ShortcutHelper {

    /**
     * Shortcut IDs are resource IDs turned into strings, the same scheme addMusicShortcut uses for
     * its menu item ID, so an ID stays stable across calls and a repeat push updates the entry
     * instead of adding a second one.
     */
    public static final String IMPORT_SHORTCUT_ID = String.valueOf(R.id.menu_item_import);
    public static final String REFERRAL_SHORTCUT_ID = String.valueOf(R.id.referralLink);


    // Smaller rank means a higher position in the shortcut list
    private static final int IMPORT_RANK = 0;
    private static final int REFERRAL_RANK = 1;
    private static final int MUSIC_RANK = 2;


    /**
     * Partner builds never get a referral shortcut; isReferralCodeAvailable checks this before
     * touching any session.
     */
    private final static boolean IS_PARTNER_BUILD = BuildConfig.FLAVOR.equals("partner");

    /**
     * Both fields are set only by the constructor and only on API 25 or later; on older devices
     * they remain null.
     */
    private Context context;
    private ShortcutManager shortcutManager;

    /**
     * Returns the single instance, built the first time Holder is referenced.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static ShortcutHelper getInstance() {
        return ShortcutHelper.Holder.INSTANCE;
    }

    /**
     * Uses the application context rather than any activity, so the shared instance outlives the
     * screens that call it.
     */
    private ShortcutHelper() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            this.context = SkydroidApplication.getInstance();
            shortcutManager = context.getSystemService(ShortcutManager.class);
        }
    }

    /**
     * Import is pushed before referral; each goes through pushDynamicShortcut, so calling this
     * again updates both entries in place.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void refreshShortcuts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            addImportShortcut();
            addReferralShortcut();
        }
    }

    private void addImportShortcut() {
        Intent shortcutIntent = new Intent(context, ImportActivity.class);
        shortcutIntent.setAction("com.valvavan.import.ACTION");
        // The source extra tags the launch with the activity source value for analytics.
        shortcutIntent.putExtra("source", AbstractAnalyticsEvent.Source.ACTIVITY.getValue());
        pushDynamicShortcut(new ShortcutInfo.Builder(context, IMPORT_SHORTCUT_ID)
                .setShortLabel(context.getString(R.string.menu_import))
                .setLongLabel(context.getString(R.string.onboard_import_title))
                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_import))
                .setDisabledMessage(context.getString(R.string.share_needs_login))
                .setIntent(shortcutIntent)
                .setRank(IMPORT_RANK)
                .build());
    }

    private void addReferralShortcut() {
        // When no referral code is available, nothing is pushed, and any referral shortcut added
        // earlier is left as it was.
        if (isReferralCodeAvailable()) {
            Intent shortcutIntent = new Intent(context, ReferralActivity.class);
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            Intent baseIntent = new Intent(context, MainActivity.class);
            baseIntent.setAction(Intent.ACTION_VIEW);
            // setIntents places MainActivity below ReferralActivity on the back stack, so pressing
            // back from the referral screen lands in the main screen.
            pushDynamicShortcut(new ShortcutInfo.Builder(context, REFERRAL_SHORTCUT_ID)
                    .setShortLabel(context.getString(R.string.referral_activity_title))
                    .setLongLabel(context.getString(R.string.referral_activity_title))
                    .setIcon(Icon.createWithResource(context, R.drawable.shortcut_referrals))
                    .setDisabledMessage(context.getString(R.string.share_needs_login))
                    .setIntents(new Intent[] {baseIntent, shortcutIntent})
                    .setRank(REFERRAL_RANK)
                    .build());
        }
    }

    private boolean isReferralCodeAvailable() {
        if (IS_PARTNER_BUILD) {
            return false;
        }
        // doWithSession's result may be null, which is handled the same as an absent code below.
        Optional<String> referralCodeIfPresent = SkydroidValvavan.doWithSession(
                (valvavan, args) ->
                        valvavan.getUserInfoCache().getReferralCodeIfPresentElseObtainAsync(valvavan));
        return referralCodeIfPresent != null && referralCodeIfPresent.isPresent();
    }

    /**
     * Only the music tab is supported; any other menu item ID returns without pushing anything.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void addMusicShortcut(int menuItemId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

            Intent baseIntent = new Intent(context, MainActivity.class);
            baseIntent.setAction(Intent.ACTION_VIEW);
            // These flags start MainActivity in a fresh task, clearing whatever task the app had
            // open.
            baseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            String shortLabel;
            String longLabel;
            Icon icon;
            if (menuItemId == R.id.tab_music) {
                baseIntent.putExtra("com.valvavan.skydroid.showMusic", true);
                shortLabel = context.getResources().getString(R.string.drawer_menu_item_music);
                longLabel = context.getResources().getString(R.string.drawer_menu_item_music);
                icon = Icon.createWithResource(context, R.drawable.shortcut_music);
            } else {
                return;
            }

            // The ID is the menu item ID as a string, matching the scheme of the constant IDs
            // above.
            String menuItemIdString = String.valueOf(menuItemId);
            pushDynamicShortcut(new ShortcutInfo.Builder(context, menuItemIdString)
                    .setShortLabel(shortLabel)
                    .setLongLabel(longLabel)
                    .setIcon(icon)
                    .setDisabledMessage(context.getString(R.string.share_needs_login))
                    .setIntent(baseIntent)
                    .setRank(MUSIC_RANK)
                    .build());
        }
    }

    /**
     * The cluster's hex view ID serves both as the shortcut ID and as the extra MainActivity
     * receives, so removeCollectionShortcut can find the entry from the same cluster, and
     * re-adding a cluster updates its shortcut rather than duplicating it.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void addCollectionShortcut(ViewCluster cluster) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Intent baseIntent = new Intent(context, MainActivity.class);
            baseIntent.setAction(Intent.ACTION_VIEW);
            baseIntent.putExtra("com.valvavan.skydroid.showCollection", cluster.getViewId().getHexString());
            baseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            String shortLabel = cluster.getName();
            String longLabel = cluster.getName();
            Icon icon = Icon.createWithResource(context, R.drawable.shortcut_loops);

            String shortcutId = cluster.getViewId().getHexString();
            pushDynamicShortcut(new ShortcutInfo.Builder(context, shortcutId)
                    .setShortLabel(shortLabel)
                    .setLongLabel(longLabel)
                    .setIcon(icon)
                    .setDisabledMessage(context.getString(R.string.collection_loop_no_longer_accessible))
                    .setIntent(baseIntent)
                    .setRank(MUSIC_RANK)
                    .build());
        }
    }

    /**
     * Sorts ascending by rank, so after sorting the last element has the largest rank, which is
     * the lowest position.
     */
    private static Comparator<ShortcutInfo> RANK_COMPARATOR = new Comparator<ShortcutInfo>() {
            public int compare(ShortcutInfo a, ShortcutInfo b) {
            return Integer.compare(a.getRank(), b.getRank());
        }
    };


    /**
     * The single path by which every shortcut is added or refreshed.
     */
    private void pushDynamicShortcut(ShortcutInfo shortcut) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();

            boolean duplicate = false;
            for (ShortcutInfo check : shortcuts) {
                if (check.getId().equals(shortcut.getId())) {
                    duplicate = true;
                    break;
                }
            }
            // An existing ID is counted as a use, updated with the new labels, icon and intents,
            // then re-enabled in case it had been disabled.
            if (duplicate) {
                reportShortcutUsed(shortcut.getId());
                shortcutManager.updateShortcuts(Arrays.asList(shortcut));
                shortcutManager.enableShortcuts(Arrays.asList(shortcut.getId()));
            } else {
                // Example: with a cap of 4 and ranks 0, 1, 2, 2 present, the list is sorted and
                // one rank-2 entry is removed, leaving 3, and the new shortcut makes 4 again.
                int shortcutLimit = shortcutManager.getMaxShortcutCountPerActivity();
                if (shortcuts.size() >= shortcutLimit) {
                    Collections.sort(shortcuts, RANK_COMPARATOR);
                    // Each pass re-reads the list from the manager and removes its last entry
                    // until the count is below the cap.
                    while (shortcuts.size() >= shortcutLimit) {
                        shortcutManager.removeDynamicShortcuts(Arrays.asList(
                        shortcuts.get(shortcuts.size() - 1).getId()));
                        shortcuts = shortcutManager.getDynamicShortcuts();
                    }
                }
                shortcutManager.addDynamicShortcuts(Arrays.asList(shortcut));
            }
        }
    }

    /**
     * Disabling before removing makes a pinned copy of the collection shortcut show the "no longer
     * accessible" message instead of opening a stale collection.
     */
    public void removeCollectionShortcut(ViewCluster cluster) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            String shortcutId = cluster.getViewId().getHexString();
            List<String> shortcuts = Arrays.asList(shortcutId);
            shortcutManager.disableShortcuts(shortcuts);
            shortcutManager.removeDynamicShortcuts(shortcuts);
        }
    }

    /**
     * Also called by pushDynamicShortcut whenever an existing ID is pushed again.
     */
    public void reportShortcutUsed(String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            shortcutManager.reportShortcutUsed(id);
        }
    }

    /**
     * Only dynamic shortcuts are removed; pinned ones stay on the launcher.
     */
    public void removeAllShortcuts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    /**
     * The nested holder delays construction until getInstance first touches INSTANCE.
     */
    private static class Holder {
        private static ShortcutHelper INSTANCE = new ShortcutHelper();
    }

}
