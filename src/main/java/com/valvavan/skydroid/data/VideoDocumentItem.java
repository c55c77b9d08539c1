/*
 * Builds a video entry from a document query result and answers playback questions about it.
 * updateFrom runs the parent's update and reads the content hash. It then derives the transcoding
 * and preview-frame states from the available preview kinds and the processing-planned flag, and
 * stores the frame rates. The boolean getters only compare those stored states.
 * getLocalVideoAssetUriString uses the stored content hash to look for a copy of the video on the
 * device, first in the uploads provider and then in MediaStore.
 */
package com.valvavan.skydroid.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.upload.provider.MediaContract;
import com.valvavan.util.UpLog;

import java.io.File;

import valvavan.document.DocumentResult;
import valvavan.hapi.ContentHash;
import valvavan.hapi.queries.MetadataKey;
import valvavan.hapi.queries.PreviewKind;
import valvavan.views.ViewId;

/**
 * The model class for a video item.
 */
public class VideoDocumentItem extends DocumentItem {

  private static final String TAG = "VideoDocumentItem";
  private static final String FILE_PREFIX = "file://";

  public enum VideoTranscodingState {
    /** The video is not encoded to hls playable format */
    NONE,
    /** The video encoding is being processed now */
    PLANNED,
    /** The video is encoded to hls playable format */
    FINISHED;
  }

  public enum VideoPreviewFrameState {
    /** No preview frames are available or planned */
    NONE,
    /** The preview frame processing is planned */
    PLANNED,
    /** The preview frames are available */
    FINISHED;
  }

  /**
   * Frame rate in frames per second as read from metadata; 0 when the key is missing.
   */
  private float fps;
  /**
   * Length of one frame in whole milliseconds, derived from fps in obtainFrameRate.
   */
  private int frameDuration;
  /**
   * Preview frame rate from metadata; 0 when the key is missing.
   */
  private float pfps;
  public VideoTranscodingState transcodingState;
  public VideoPreviewFrameState previewFramesState;
  /**
   * Stays null when the result carries no content hash, which makes getLocalVideoAssetUriString
   * return null.
   */
  private ContentHash contentHash = null;

  public static VideoDocumentItem create(DocumentResult result, ViewId viewId) {
    VideoDocumentItem videoDocumentItem = new VideoDocumentItem();
    videoDocumentItem.updateFrom(result, viewId);
    return videoDocumentItem;
  }

  @Override
  protected void updateFrom(DocumentResult result, ViewId viewId) {
    super.updateFrom(result, viewId);

    // A result without a content hash leaves the field null instead of failing.
    contentHash = result.getTyped(MetadataKey.CONTENT_HASH_V2, ContentHash.class, null);

    // Both state checks below test this one bitmask of available preview kinds.
    long availableKinds = getPreviewKindsAvailable();
    UpLog.debug(TAG, "processing video" + getName());
    UpLog.debug(TAG, "preview kinds available: " + availableKinds);
    // An available transcode wins over the planned flag, which is only read when this kind is
    // missing.
    if (PreviewKind.matches(availableKinds, PreviewKind.VIDEO_TRANSCODE)) {
      transcodingState = VideoTranscodingState.FINISHED;
    } else  {
      boolean isProcessingPlanned =  result.getBoolean(MetadataKey.PROCESSING_PLANNED, false);
      UpLog.debug(TAG, "processing planned: " + isProcessingPlanned);
      transcodingState = isProcessingPlanned ? VideoTranscodingState.PLANNED : VideoTranscodingState.NONE;
    }
    UpLog.debug(TAG, "transcoding state:" + transcodingState);


    if (PreviewKind.matches(availableKinds, PreviewKind.PREVIEW_FRAME_TRANSCODE)) {
      UpLog.debug(TAG, "preview frames finished");
      previewFramesState = VideoPreviewFrameState.FINISHED;
    } else {
      // The same processing-planned flag drives both states, so a video with neither kind
      // available and the flag set reports PLANNED for transcoding and for preview frames.
      boolean isProcessingPlanned =  result.getBoolean(MetadataKey.PROCESSING_PLANNED, false);
      UpLog.debug(TAG, "preview frame processing planned: " + isProcessingPlanned);
      previewFramesState = isProcessingPlanned ? VideoPreviewFrameState.PLANNED : VideoPreviewFrameState.NONE;
    }
    UpLog.debug(TAG, "preview frames state:" + previewFramesState);

    obtainFrameRate(result);
    obtainPreviewFrameRate(result);
  }

  private final void obtainFrameRate(DocumentResult result) {
    this.fps = result.getFloat(MetadataKey.FRAME_RATE, 0.0f);
    // 1000 / fps truncated to int, e.g. 30 fps gives 33 ms and 29.97 fps also gives 33 ms. fps 0
    // is special-cased to 0 because float division would give infinity, and the int cast would
    // turn that into Integer.MAX_VALUE.
    this.frameDuration = this.fps == 0.0f ? 0 : ((int) (1000.0f / this.fps));
  }

  public int getFrameDuration(){
    return frameDuration;
  }

  private final void obtainPreviewFrameRate(DocumentResult result) {
    this.pfps = result.getFloat(MetadataKey.PREVIEW_FRAME_RATE, 0.0f);
  }

  public float getPfps() {
    return pfps;
  }

  /** @return Video duration */
  public String getVideoDurationLabel() {
    // A zero or negative duration shows the generic video label instead of a formatted time.
    if (getDurationInSeconds() <= 0) {
      return SkydroidApplication.getInstance().getString(R.string.video_label);
    }
    // Fractional seconds are dropped by the int cast before formatting.
    return DocumentItemHelper.secondsToNiceTime((int) getDurationInSeconds());
  }

  public boolean hasContentHash() {
    return contentHash != null;
  }

  public ContentHash getContentHash() {
    return contentHash;
  }

  /**
   * Span of five frames, e.g. 5 × 33 = 165 ms at 30 fps, or 0 when the frame rate is unknown.
   */
  public int getPossibleEditableDuration() {
    return frameDuration * 5;
  }

  /**
   * Requires at least one second plus five frames: 1165 ms at 30 fps, or 1000 ms when fps is 0.
   */
  public boolean isEditable() {
    return getDurationInMillis() >= 1000 + getPossibleEditableDuration();
  }

  public boolean isTranscoded() {
    return (transcodingState == VideoTranscodingState.FINISHED);
  }

  public boolean isTranscodingInProgress() {
    return (transcodingState == VideoTranscodingState.PLANNED);
  }

  /**
   * True for both PLANNED and FINISHED, so a video whose transcoding is still planned already
   * counts as HLS playable.
   */
  public boolean isHLSPlayable() {
    return (transcodingState != VideoTranscodingState.NONE);
  }

  public boolean isPreviewFramesCompleted() {
    return (previewFramesState == VideoPreviewFrameState.FINISHED);
  }

  /**
   * Returns a local file path for the video, or null when no local copy is found.
   */
  public String getLocalVideoAssetUriString(Context context) {

    String videoUri = null;

    final ContentHash contentHash = getContentHash();
    // Without a content hash or a context there is nothing to query, and null is returned.
    if (contentHash != null && context != null) {

      Cursor cursor = null;
      Cursor videoCursor = null;

      try {
        UpLog.debug(TAG, "Got content hash :" + contentHash.getAsHexString());

        /* Query the upload through content hash */
        final String selection = String.format("%s=?", "content_hash");
        // Uploads are matched by the hex form of the content hash against the content_hash column.
        final String[] selectionArgs = new String[] { contentHash.getAsHexString() };
        final ContentResolver contentResolver = context.getContentResolver();

        cursor = contentResolver.query(MediaContract.Uploads.UPLOADS_URI, null, selection, selectionArgs, null);
        // Only the first matching upload row is used.
        if (cursor.moveToFirst()) {

          /* Get local file uri */
          final int columnIndexFileUri = cursor.getColumnIndex("file_uri");
          // The MediaStore fallback sits inside this check, so a cursor without a file_uri column
          // yields null without trying MediaStore.
          if (columnIndexFileUri >= 0) {
            videoUri = cursor.getString(columnIndexFileUri);

            if (!TextUtils.isEmpty(videoUri) && videoUri.startsWith(FILE_PREFIX)) {
              UpLog.debug(TAG, "uri starts from [" + FILE_PREFIX +"], [" + videoUri + "]");
              videoUri = videoUri.substring(FILE_PREFIX.length());
            }
              /* Check if the file location not empty and file exists*/
            if (TextUtils.isEmpty(videoUri) || !checkFileExists(videoUri)) {
              // Cleared first so that any failure in the fallback returns null instead of the
              // stale path.
              videoUri = null;
              final int columnIndexMediaStoreId = cursor.getColumnIndex("media_store_id");
              if (columnIndexMediaStoreId >= 0) {
                final long mediaStoreId = cursor.getLong(columnIndexMediaStoreId);
                // An id of 0 is taken to mean the upload has no MediaStore entry.
                if (mediaStoreId != 0) {
                  final String videoSelection = MediaStore.Video.Media._ID + " = ?";
                  final String[] videoSelectionArgs = new String[]{Long.toString(mediaStoreId)};
                  videoCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, videoSelection, videoSelectionArgs, null);
                  if (videoCursor.moveToFirst()) {
                    final int columnIndex = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    if (columnIndex >= 0) {
                      // The MediaStore DATA path is returned as is, without the existence check
                      // applied to the upload path.
                      videoUri = videoCursor.getString(columnIndex);
                    }
                  }
                }
              }
            }
          }
        }
      } finally {
        // Both cursors are closed here whichever path the lookup took, including when it throws.
        if (cursor != null) {
          cursor.close();
        }
        if (videoCursor != null) {
          videoCursor.close();
        }
      }
    }

    return videoUri;
  }

  private boolean checkFileExists(String file) {
    final boolean fileExists = new File(file).exists();
    UpLog.debug(TAG, "file [" + file + "] exist [" + fileExists + "]");
    return fileExists;
  }
}
