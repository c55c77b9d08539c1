/*
 * Adds to DataArrayFragment the playback and back-navigation behaviour shared by mixed document
 * lists. onCreate starts and binds the playback service, the connection callbacks keep
 * playbackManager set while bound, and onDestroy unbinds. Audio clicks are handled only while
 * playbackManager is set. loadFragment registers the back-press listener, and both navigateBack
 * and unloadFragment remove it. The navigation type, analytics view and category group are the
 * collections ones unless a subclass overrides them.
 */
package com.valvavan.skydroid.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.valvavan.skydroid.AbstractSkydroidBaseActivity;
import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DrawerNavigationModelItem;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.util.List;

/**
 * Base for document lists of mixed file types. It binds to MediaPlaybackService so audio items
 * play in the list, and it registers a back-press listener that calls navigateBack.
 */
public abstract class MixedFiletypeFragment<D extends DataArray<DocumentItem> & CategoryGroup.Provider>
    extends DataArrayFragment<D> {

  private static final String logTag = "MixedFiletypeFragment";

  /**
   * Music playback service manager.
   */
  private MediaPlaybackService.MediaPlaybackManager playbackManager;
  /**
   * playbackManager is null before the first connection and after a disconnect, and during those
   * times onAudioClicked does nothing.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override public void onServiceDisconnected(ComponentName name) {
      UpLog.debug(logTag, "Disconnected from service.");
      playbackManager = null;
    }

    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      UpLog.debug(logTag, "Connected to service.");
      playbackManager = (MediaPlaybackService.MediaPlaybackManager)service;
    }
  };

  private AbstractSkydroidBaseActivity.OnBackPressedListener backPressedListener =
      new AbstractSkydroidBaseActivity.OnBackPressedListener() {
    @Override public boolean handleBackPressed(AbstractSkydroidBaseActivity activity) {
      return navigateBack();
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getActivity() != null) {
      // Starting the service before binding keeps it running after onDestroy unbinds, until it is
      // stopped. BIND_AUTO_CREATE creates it for the binding if it is not running.
      getActivity().startService(MediaPlaybackService.createIntent(getActivity()));
      getActivity().bindService(MediaPlaybackService.createIntent(getActivity()), serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  @Override public void loadFragment() {
    super.loadFragment();
    // Registered only when the pager was not already open. unloadFragment removes it in every
    // case.
    if (!wasPagerOpen() && getSkydroidActivity() != null) {
      getSkydroidActivity().addOnBackPressedListener(backPressedListener);
    }
  }
  @Override protected void unloadFragment() {
    super.unloadFragment();
    if (getSkydroidActivity() != null) {
      getSkydroidActivity().removeOnBackPressedListener(backPressedListener);
    }
  }

  @Override public void onDestroy() {
    if (getActivity() != null) {
      // Uses the same serviceConnection that onCreate passed to bindService.
      getActivity().unbindService(serviceConnection);
    }
    super.onDestroy();
  }

  @Override protected void onItemsAdded(List items) {
    // The items argument is ignored, and the whole adapter is rebuilt from the current data array
    // each time items are added.
    setAdapter(createAdapter(getActivity(), getDataArray(), getItemSelectedListener()));
  }

  /**
   * Open audio files in the audio player.
   *
   * @param view clicked view
   * @param position the position of a view in the adapter.
   * @param id The id of the row in the cluster.
   */
  @Override protected void onAudioClicked(View view, int position, int id, DocumentItem clickedItem,
      DataArray dataArray)
  {
    if (playbackManager != null) {
      try {
        // The whole child list is handed over together with id. Any exception is logged with the
        // item's name and not rethrown, so a failed track does not reach the caller.
        playbackManager.playList(dataArray.getChildren(), id);
      } catch (Exception e) {
        UpLog.error(logTag, "Error playing track : " + clickedItem.getName(), e);
      }
    }
  }

  @Override
  protected DrawerNavigationModelItem.Type getDefaultNavigationType() {
    return DrawerNavigationModelItem.Type.Collections;
  }

  @Override
  protected AbstractAnalyticsEvent.ViewType getAnalyticsViewType() {
    return AbstractAnalyticsEvent.ViewType.COLLECTIONS;
  }

  @Override
  protected CategoryGroup getCategoryGroup() {
    return CategoryGroup.COLLECTION;
  }

  protected AbstractSkydroidBaseActivity.OnBackPressedListener getBackPressedListener() {
    return backPressedListener;
  }

  /**
   * Returns false and does nothing when there is no Skydroid activity. In MainActivity it switches
   * to the default tab, and otherwise it pops the back stack. In either case the listener is then
   * removed, so later back presses no longer reach this fragment.
   */
  protected boolean navigateBack() {
    boolean result = getSkydroidActivity() != null;
    if (result) {
      if (getActivity() instanceof MainActivity) {
        selectDefaultTab();
      } else {
        getFragmentManager().popBackStack();
      }
      getSkydroidActivity().removeOnBackPressedListener(backPressedListener);
    }
    return result;
  }

  /**
   * Returns 4 for this class and for any subclass that does not override it.
   */
  @Override public int getMultiChoiceFlags() {
    return 4;
  }



}
