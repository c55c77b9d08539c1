/*
 * Holds view clusters like its parent but, when filtered for the add-to-collection sheet, keeps
 * only clusters that are shared.
 */
package com.valvavan.skydroid.data;

import com.valvavan.skydroid.collections.view.AddToCollectionSheet;

public class SharedViewClusterArray extends ViewClusterArray {

    public SharedViewClusterArray() {
        this(false);
    }

    /**
     * The flag is passed to the parent, which decides whether every page is fetched through an
     * aggregator.
     */
    public SharedViewClusterArray(boolean useAggregatorToFetchAllPages) {
        super(useAggregatorToFetchAllPages);
    }

    private boolean shouldIncludeViewCluster(ViewCluster viewCluster) {
        return viewCluster.isShared();
    }

    @Override
    public void applyFilterWithDelegate(AddToCollectionSheet.Delegate delegate) {
        // Replaces the parent's filter so the delegate's rules and the shared test must both pass.
        queryProxy().filter(new ShareToCollectionDelegateFilter(delegate));
    }

    private class ShareToCollectionDelegateFilter extends AddToCollectionDelegateFilter {

        public ShareToCollectionDelegateFilter(AddToCollectionSheet.Delegate delegate) {
            super(delegate);
        }

        @Override
        public boolean include(ViewCluster cluster) {
            // A cluster is kept only if the base delegate filter accepts it and it reports itself
            // as shared.
            return super.include(cluster) && shouldIncludeViewCluster(cluster);
        }
    }
}
