/*
 * Lists the upload queue through a cursor loader over the uploads URI, ordered by last_updated
 * descending, and swaps each loaded cursor into the adapter. Between onStart and onStop, a content
 * observer on that URI tells the loader its content changed, so the list reloads when rows change.
 */
package com.valvavan.skydroid.upload;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.valvavan.skydroid.upload.provider.MediaContract;

/**
 * Upload status screen of the settings: every row of the upload queue, newest first, kept up to
 * date while shown.
 */
public class UploadFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

  private static final int LOADER_ID = 0;

  private UploadAdapter adapter;

  /**
   * The handler on the main looper makes onChange run on the main thread, where the loader manager
   * is used.
   */
  private final ContentObserver uploadsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
    @Override
    public void onChange(boolean selfChange) {
      // No loader means there is nothing to refresh yet.
      Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
      if (loader != null) {
        loader.onContentChanged();
      }
    }
  };

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    adapter = new UploadAdapter(getActivity());
    setListAdapter(adapter);
    getLoaderManager().initLoader(LOADER_ID, null, this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Passing true also reports changes to URIs below the uploads URI, such as single rows.
    getActivity().getContentResolver().registerContentObserver(MediaContract.Uploads.UPLOADS_URI, true, uploadsObserver);
  }

  @Override
  public void onStop() {
    getActivity().getContentResolver().unregisterContentObserver(uploadsObserver);
    super.onStop();
  }

  @NonNull
  @Override
  public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
    return new CursorLoader(getActivity(), MediaContract.Uploads.UPLOADS_URI, null, null, null,
        "last_updated DESC");
  }

  @Override
  public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
    adapter.swapCursor(cursor);
  }

  @Override
  public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    // Dropping the cursor stops the adapter from using one the loader is about to close.
    adapter.swapCursor(null);
  }
}
