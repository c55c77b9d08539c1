/*
 * Keeps the ordered list of share destinations shown in a share bottom sheet and binds each one to
 * a ShareTargetView in a RecyclerView. setDocuments rebuilds the list. It may add the two in-app
 * targets (share sheet and public link), then builds a share intent for the documents and adds one
 * ExternalShareTarget per activity resolved for that intent. It then sorts so the in-app targets
 * lead and external apps follow by recorded use count. The Controller is set separately and every
 * target reads it at click time; its canShare decides whether the in-app targets are listed on the
 * next rebuild. When the share-sheet target sits at position 0 it uses a view that also shows the
 * selection count.
 */
package com.valvavan.skydroid.sharing.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.ConsumeContentAnalyticsEvent;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.sharing.util.UserShareTargetPreferences;
import com.valvavan.skydroid.sharing.view.ShareTargetView;
import com.valvavan.skydroid.sharing.view.ShareTargetWithCountView;
import com.valvavan.skydroid.util.DocumentIntentLauncher;
import com.valvavan.util.UpLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class manages the data for and provides basic views for the bottom sheet of the
 * Share dialog. It is an {@link RecyclerView.Adapter} with
 * {@link com.valvavan.skydroid.recycler.SimpleViewHolder}s to allow for view recycling.
 */
public class ShareChooserAdapter extends RecyclerView.Adapter {

    /**
     * Log tag shared by both Valvavan targets' click handlers.
     */
    private static final String TAG = "ShareChooserAdapter";

    /**
     * The two view-type values only need to differ from each other; getItemViewType returns one of
     * them and createHolder picks the view class from it.
     */
    private static final int VIEW_TYPE_SHARE_TARGET = 7890;
    private static final int VIEW_TYPE_SHARE_TARGET_WITH_COUNT = 7891;
    private final AppCompatActivity activity;
    private final List<ShareTarget> targets;
    /**
     * Number shown beside the share-sheet icon; it only reaches the screen when position 0 is
     * bound with the with-count view type.
     */
    private int selectionCount;
    @Nullable
    private Controller controller;
    /**
     * Built by setDocuments and reused by each ExternalShareTarget, whose buildShareIntent sets
     * this same object's package and class before sending it.
     */
    private Intent shareIntent;
    /**
     * Puts the share-sheet target first and the public-link target next, then orders external
     * targets by descending use count from UserShareTargetPreferences.
     */
    private Comparator<ShareTarget> targetComparator = new Comparator<ShareTarget>() {
        @Override
        public int compare(ShareTarget shareTarget, ShareTarget shareTarget2) {
            if (shareTarget instanceof ValvavanShareSheetTarget) {
                return -1;
            }
            if (shareTarget2 instanceof ValvavanShareSheetTarget) {
                return 1;
            }
            if (shareTarget instanceof ValvavanPublicLinkTarget) {
                return -1;
            }
            if (shareTarget2 instanceof ValvavanPublicLinkTarget) {
                return 1;
            }
            if (shareTarget instanceof ExternalShareTarget && shareTarget2 instanceof ExternalShareTarget) {
                int count1 = UserShareTargetPreferences.getInstance().getUseCount((ExternalShareTarget) shareTarget);
                int count2 = UserShareTargetPreferences.getInstance().getUseCount((ExternalShareTarget) shareTarget2);
                // Descending order: with use counts 5 for the first target and 2 for the second, 2
                // - 5 = -3, so the more used target sorts first.
                return count2 - count1;
            }
            // Collections.sort is stable, so targets compared equal keep the order they were added
            // in, which for external targets is the resolve order.
            return 0;
        }
    };

    /**
     * Starts with no documents. The controller is still null here, so shouldShowShareSheet() is
     * true and both Valvavan targets are listed.
     */
    public ShareChooserAdapter(AppCompatActivity activity) {
        this.activity = activity;
        targets = Lists.newArrayList();
        setDocuments(Collections.<DocumentItem>emptyList());
    }

    /**
     * Rebuilds the whole target list. Whether the two Valvavan targets are included depends on the
     * controller at the time of this call; setController alone does not rebuild the list. An empty
     * document list still queries share targets for the intent built from it.
     */
    public void setDocuments(List<DocumentItem> documents) {
        // The list is reused across calls, so clearing first keeps targets from earlier documents
        // out.
        targets.clear();
        if (shouldShowShareSheet()) {
            targets.add(new ValvavanShareSheetTarget());
            targets.add(new ValvavanPublicLinkTarget());
        }
        // The intent is kept in the field because external targets later retarget and send this
        // same intent.
        shareIntent = DocumentIntentLauncher.getInstance().getIntentForShare(activity, documents);
        final List<ResolveInfo> resolveInfos = DocumentIntentLauncher.getInstance().getExternalShareTargets(activity, shareIntent);
        for (ResolveInfo resolveInfo : resolveInfos) {
            // Each external target keeps a reference to the same documents list passed in here.
            targets.add(new ExternalShareTarget(activity, documents, resolveInfo));
        }
        Collections.sort(targets, targetComparator);
        // The list may change size and order as a whole, so a full data-set notification is used
        // instead of ranged updates.
        notifyDataSetChanged();
    }

    public void setSelectionCount(int selectionCount) {
        this.selectionCount = selectionCount;
        // Only the first row is rebound, since only that row can carry the count view.
        notifyItemChanged(0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders come from createHolder, so the cast to SimpleViewHolder holds for every holder
        // this adapter made.
        bindHolder((SimpleViewHolder<? extends View>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setController(Controller controller) {
        // No list rebuild happens here; the click handlers read the field when tapped, so rows
        // already bound still use a controller set later.
        this.controller = controller;
    }

    @SuppressWarnings("unchecked")
    public SimpleViewHolder<? extends View> createHolder(ViewGroup parent, int viewType) {
        ShareTargetView childView;
        // ShareTargetWithCountView is created only for the with-count type; every other type gets
        // a plain ShareTargetView.
        if (viewType == VIEW_TYPE_SHARE_TARGET_WITH_COUNT) {
            childView = new ShareTargetWithCountView(parent.getContext());
        } else {
            childView = new ShareTargetView(parent.getContext());
        }
        // RecyclerView.LayoutParams are set so the parent RecyclerView accepts the child; both
        // dimensions wrap the content.
        childView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SimpleViewHolder(childView);
    }

    @SuppressWarnings("unchecked")
    public void bindHolder(SimpleViewHolder<? extends View> holder, int position) {
        View view = holder.getView();
        ShareTarget shareTarget = targets.get(position);
        if (view instanceof ShareTargetView) {
            ((ShareTargetView) view).setData(shareTarget);
        }
        // The count is applied only when both the view type and the actual view class match, so a
        // plain view never receives it.
        if (holder.getItemViewType() == VIEW_TYPE_SHARE_TARGET_WITH_COUNT && view instanceof ShareTargetWithCountView) {
            ((ShareTargetWithCountView) view).setCount(selectionCount);
        }
    }

    /**
     * shouldShowShareSheet is read again on each call, so position 0 gets the count view only if
     * the controller allows sharing at bind time.
     */
    @Override
    public int getItemViewType(int position) {
        // Show count next to the share sheet icon
        return shouldShowShareSheet() && position == 0 ? VIEW_TYPE_SHARE_TARGET_WITH_COUNT : VIEW_TYPE_SHARE_TARGET;
    }

    @Override
    public int getItemCount() {
        return targets.size();
    }

    private boolean shouldShowShareSheet() {
        // With no controller the Valvavan targets are shown; their click handlers then show a retry
        // toast.
        return controller == null || controller.canShare();
    }

    /**
     * What a row needs to render and react to: a title, an icon and the listener attached to the
     * row.
     */
    public interface ShareTarget {
        CharSequence getTitle();

        Drawable getIcon();

        View.OnClickListener getClickListener();
    }

    /**
     * Host callbacks: the two show methods open the in-app share flows, onShareFinished follows an
     * external share, the category group and public-collection flag feed analytics and the
     * download, and canShare decides whether the in-app targets are listed.
     */
    public interface Controller {
        void showShareSheet();

        void showPublicLink();

        void onShareFinished();

        CategoryGroup getCategoryGroup();

        boolean isPublicCollection();

        boolean canShare();
    }

    /**
     * One external activity that can receive the share intent, identified by the package and
     * activity class names taken from its ResolveInfo.
     */
    public class ExternalShareTarget implements ShareTarget {

        private final Context context;
        private final List<DocumentItem> documents;
        private final String packageName;
        private final String activityName;
        private final Drawable icon;
        private final CharSequence label;

        public ExternalShareTarget(Context context, List<DocumentItem> documents, ResolveInfo resolveInfo) {
            this.context = context;
            this.documents = documents;
            this.packageName = resolveInfo.activityInfo.packageName;
            this.activityName = resolveInfo.activityInfo.name;
            // Icon and label are loaded from the package manager once, at construction, and
            // returned unchanged afterwards.
            this.icon = resolveInfo.loadIcon(context.getPackageManager());
            this.label = resolveInfo.loadLabel(context.getPackageManager());
        }

        @Override
        public CharSequence getTitle() {
            return label;
        }

        @Override
        public Drawable getIcon() {
            return icon;
        }

        @Override
        public View.OnClickListener getClickListener() {
            // A new listener is created on each call; it calls shareWithTarget when clicked.
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareWithTarget();
                }
            };
        }

        /**
         * Perform sharing with the selected target
         */
        private void shareWithTarget() {
            // Without a controller nothing is logged, recorded or shared; the user only sees the
            // retry toast.
            if (controller == null) {
                Toast.makeText(activity, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                UpLog.debug(TAG, "error occurred when sharing with external target");
                return;
            }
            // One download analytics event is logged per document, each with the source derived
            // from the controller's category group.
            for (DocumentItem item : documents) {
                ConsumeContentAnalyticsEvent.logDownload(item,
                        AbstractAnalyticsEvent.Source.fromCategoryGroup(controller.getCategoryGroup()));
            }
            // Stored through the same preferences instance the comparator reads use counts from on
            // the next rebuild.
            UserShareTargetPreferences.getInstance().recordUse(this);
            // The retargeted intent is handed over with the documents, so the payloads are
            // downloaded and then shared with this one app.
            DocumentIntentLauncher.getInstance().downloadPayloadsAndShare(context, documents, buildShareIntent(),
                    controller.getCategoryGroup(), controller.isPublicCollection());
            // The controller is told the share finished right after the download-and-share call
            // returns.
            notifyController();
        }

        private void notifyController() {
            if (controller != null) {
                controller.onShareFinished();
            }
        }

        /**
         * Build the {@link Intent} to share content with the selected external app
         *
         * @return The {@link Intent}
         */
        private Intent buildShareIntent() {
            // Both the package and the explicit component are set on the shared intent, so it goes
            // straight to this activity instead of a chooser.
            shareIntent.setPackage(packageName);
            shareIntent.setClassName(packageName, activityName);
            return shareIntent;
        }

        public String getComponentKey() {
            // Package and activity names are concatenated with no separator to form the key for
            // this target.
            return packageName + activityName;
        }
    }

    /**
     * In-app target that opens the app's own share sheet through the controller.
     */
    private class ValvavanShareSheetTarget implements ShareTarget {

        @Override
        public CharSequence getTitle() {
            return activity.getResources().getString(R.string.menu_share_with);
        }

        @Override
        public Drawable getIcon() {
            return activity.getResources().getDrawable(R.drawable.share_loop_glyph);
        }

        @Override
        public View.OnClickListener getClickListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller != null) {
                        controller.showShareSheet();
                    } else {
                        Toast.makeText(activity, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                        UpLog.debug(TAG, "error occurred when showing share sheet");
                    }
                }
            };
        }
    }

    /**
     * In-app target that opens the public-link flow through the controller.
     */
    private class ValvavanPublicLinkTarget implements ShareTarget {

        @Override
        public CharSequence getTitle() {
            return activity.getString(R.string.share_link_create_short);
        }

        @Override
        public Drawable getIcon() {
            return activity.getResources().getDrawable(R.drawable.share_link_glyph);
        }

        @Override
        public View.OnClickListener getClickListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller != null) {
                        controller.showPublicLink();
                    } else {
                        Toast.makeText(activity, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                        UpLog.debug(TAG, "error occurred when showing share link UI");
                    }
                }
            };
        }
    }
}
