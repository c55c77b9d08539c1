/*
 * Deprecated singleton for camera uploads of the UPSHOT type, built on
 * AbstractCameraUploadManager. Its start, stop and pause act on all uploads whose application id
 * is the package name plus "." plus UPSHOT, and uploadUri passes a URI to the base class under
 * that type.
 */
package com.valvavan.skydroid.upload.manager;

import android.net.Uri;

import com.valvavan.skydroid.manager.UpUploadManager;
import com.valvavan.skydroid.upload.provider.UploadInfo;

import valvavan.views.ViewId;

@Deprecated
public class UpshotUploadManager extends AbstractCameraUploadManager {

  /**
   * The holder class is initialized on the first getInstance call, and class initialization makes
   * creation run once.
   */
  private static class InstanceHolder {
    private static UpshotUploadManager instance = new UpshotUploadManager();
  }

  public static UpshotUploadManager getInstance() {
    return InstanceHolder.instance;
  }

  private UpshotUploadManager() {
    super();
  }

  @Override
  public void start() {
    UpUploadManager.getInstance().resumeByApplication(getContext(),
        getContext().getPackageName() + "." + UploadInfo.Type.UPSHOT);
  }

  @Override
  public void stop() {
    UpUploadManager.getInstance().pauseByApplication(getContext(),
        getContext().getPackageName() + "." + UploadInfo.Type.UPSHOT);
  }

  /**
   * pause performs the same call as stop.
   */
  @Override
  public void pause() {
    UpUploadManager.getInstance().pauseByApplication(getContext(),
        getContext().getPackageName() + "." + UploadInfo.Type.UPSHOT);
  }

  public void uploadUri(Uri uri, ViewId viewId) {
    super.uploadMedia(uri, UploadInfo.Type.UPSHOT, viewId);
  }

}
