/*
 * Lists the uploads still pending for one view as an asynchronous data array tied to a category
 * group. The constructor sets a background task that queries PendingUploadsQueryManager with the
 * view id. That task copies the UpShotDocumentItem results into a DocumentItem list. Results keep
 * the query's order, and incremental updates are turned off.
 */
package com.valvavan.skydroid.data;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.data.watcher.AsyncTaskDataArray;
import com.valvavan.skydroid.upload.manager.PendingUploadsQueryManager;
import com.valvavan.skydroid.util.DocumentItemComparator;

import java.util.Comparator;
import java.util.List;

public class PendingUploadsCluster extends AsyncTaskDataArray<DocumentItem>
    implements CategoryGroup.Provider {

  private final CategoryGroup categoryGroup;

  public PendingUploadsCluster(CategoryGroup categoryGroup, final String viewId) {
    // The category group's string form is what the superclass receives.
    super(categoryGroup.toString());
    this.categoryGroup = categoryGroup;
    setBackgroundWork(getBackgroundWork(viewId));
  }

  private BackgroundWork<List<DocumentItem>> getBackgroundWork(final String viewId) {
    return new BackgroundWork<List<DocumentItem>>() {
      @Override
      public List<DocumentItem> doInBackground() {

        List<UpShotDocumentItem> pendingUploads =
            PendingUploadsQueryManager.queryPendingUploads(SkydroidApplication.getInstance(),
                viewId);
        // A new list is needed because a List of UpShotDocumentItem cannot be returned as a List
        // of DocumentItem.
        List<DocumentItem> result = Lists.newArrayList();
        result.addAll(pendingUploads);
        return result;
      }
    };
  }

  @Override
  public String getName() {
    return SkydroidApplication.getInstance().getString(R.string.pending_photos);
  }


  /**
   * All pending uploads compare as equal, so their order is left as it is
   */
  @Override
  public Comparator<DocumentItem> getResultsComparator() {
    return DocumentItemComparator.ALL_EQUAL_COMPARATOR;
  }

  @Override
  protected boolean supportsIncrementalUpdates() {
    // Returns false, opting this array out of the superclass's incremental update handling.
    return false;
  }

  @Override
  public CategoryGroup getCategoryGroup() {
    return categoryGroup;
  }
}
