package com.valvavan.skydroid.util;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.UpShotDocumentItem;
import com.valvavan.skydroid.data.VideoDocumentItem;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewHolderUtil {
  /**
   * Uses the parent's tag to hold a SparseArray, so that tag must not be set to anything else or
   * the cast fails.
   */
  @SuppressWarnings("unchecked")
  public static <T extends View> T findCachedView(View parent, int viewId) {
    SparseArray<View> views = (SparseArray<View>) parent.getTag();
    if (views == null) {
      views = new SparseArray<View>();
      parent.setTag(views);
    }
    View view = views.get(viewId);
    // A view that is not found is stored as null, so it is looked up again on every call.
    if (view == null) {
      view = parent.findViewById(viewId);
      views.put(viewId, view);
    }
    return (T) view;
  }

  /**
   * Item types other than the two video kinds leave textView unchanged.
   */
  public static void setDurationLabel(Context context, TextView textView, DocumentItem documentItem) {
    if (documentItem instanceof VideoDocumentItem) {
      textView.setText(((VideoDocumentItem) documentItem).getVideoDurationLabel());
    } else if (documentItem instanceof UpShotDocumentItem) {
      textView.setText(((UpShotDocumentItem) documentItem).getVideoDurationLabel());
    }
  }

  // Next available generated id for the pre-API 17 fallback
  private static final AtomicInteger nextId = new AtomicInteger(1);

  private static int nextGeneratedId() {
    int id, newId;
    // Retries if another thread moved the counter between get and set. Each caller gets a distinct
    // value from 1 to 0x00FFFFFF until the counter wraps.
    do {
      id = nextId.get();
      newId = id + 1;
      if (newId > 0x00FFFFFF) {
        // Wrap around to stay below the aapt-generated resource id range
        newId = 1;
      }
    } while (!nextId.compareAndSet(id, newId));
    return id; // Return old value, keeps 1 as initial value
  }

  // generate id that doesn't conflict with our resource id range or
  // the system ids
  public static final int generateId() {
    // View.generateViewId() was added in API level 17, so older versions use the local counter
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return nextGeneratedId();
    } else {
      return View.generateViewId();
    }
  }
}
