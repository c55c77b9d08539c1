/*
 * Fills the single-file preview's text views from a DocumentItem. Images and movies show a
 * location when they have one and a date otherwise, with the date line switching format to match.
 * If onlyShared is set, an owner suffix is loaded asynchronously, and a trailing AM or PM is drawn
 * smaller.
 */
package com.valvavan.skydroid.preview;

import android.content.Context;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.data.cache.UserInfoCache;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.util.TypeFaces;
import com.valvavan.util.UpLog;

import java.util.List;

public class SingleFileUtils {
  private static final String TAG = "SingleFileUtils";
  private static final float EPSILON = .1f;

  /**
   * Updates the primary text view with the given DocItem.
   */
  public static void bindPrimaryText(UpTextView primaryTextView, DocumentItem documentItem) {
    // For images and movies a non-null nice location wins, and the break inside the if skips the
    // date fallback.
    switch (documentItem.getTypeCategory()) {
      case IMAGE:
      case MOVIE:
        String nice = documentItem.getNiceLocation();
        if (nice != null) {
          primaryTextView.setText(nice);
          break;
        }
        primaryTextView.setText(documentItem.getDateStringForDisplay());
        break;
      default:
        primaryTextView.setText(documentItem.getContentTitle());
        break;
    }
  }

  private static boolean endsWithMeridiem(String date) {
    // Only uppercase markers at the very end match, so a date ending in "pm" is left unstyled.
    return date.endsWith("AM") || date.endsWith("PM");
  }

  /**
   * Updates the date signature text view with the given DocItem.
   */
  public static void bindDateText(final UpTextView dateView, DocumentItem documentItem, final boolean onlyShared) {
    final String date;
    switch (documentItem.getTypeCategory()) {
      case IMAGE:
      case MOVIE:
        // This mirrors bindPrimaryText: when the location fills the primary line this shows a
        // short date, and when the date fills the primary line this shows a timestamp.
        if (documentItem.getNiceLocation() != null) {
          date = DocumentItemHelper.dateToShortDateString(documentItem.getDateForDisplay(), false);
        } else {
          date = DocumentItemHelper.dateToTimestamp(documentItem.getDateForDisplay(), false);
        }
        break;
      default:
        date = DocumentItemHelper.dateToShortDateString(documentItem.getDateForDisplay(), false);
        break;
    }

    // The date is shown at once without a suffix, so the view is filled even if the owner lookup
    // never completes.
    setTextWithMeridiemStyle(dateView, date, "");

    final Context context = dateView.getContext();

    if (onlyShared) {
      final StringBuilder builder = new StringBuilder();
      builder.append(" ").append(context.getResources().getString(R.string.dot_separator)).append(" ");
      UserInfoCache.obtainUsersAsyncWithDefaultValvavan(Lists.newArrayList(documentItem.getOwnerId()),
          documentItem.getViewId(), new UserInfoCache.OnUsersLoaded() {
        @Override
        public void onLoaded(List<UserInfo> items) {
          // A null or empty result goes to onFailed with a null exception, so the placeholder user
          // name is shown.
          if (items == null || items.isEmpty()) {
            onFailed(null);
          } else {
            String displayName = items.get(0).getName();
            builder.append(context.getResources().getString(R.string.shared_by, displayName));
            setTextWithMeridiemStyle(dateView, date, builder.toString());
          }
        }

        @Override
        public void onFailed(Exception e) {
          if (e == null) {
            UpLog.warn(TAG, "Lookup for document owner user info was empty - no results");
          } else {
            UpLog.warn(TAG, "Failed to load document contributor's user info", e);
          }

          // If we failed to obtain the user info, show the default "user" string
          builder.append(context.getResources().getString(R.string.shared_by,
              context.getResources().getString(R.string.activity_user_placeholder_string_capital)));
          setTextWithMeridiemStyle(dateView, date, builder.toString());
        }
      });
    }
  }

  private static void setTextWithMeridiemStyle(UpTextView dateView, String date,
                                               String suffix) {
    String text = date + suffix;
    if (endsWithMeridiem(date)) {
      // The small range covers only the date's last two characters, so "10:30 PM" of length 8 gets
      // 6 to 8 and the suffix stays normal size.
      TypeFaces.setSmallRange(dateView, text, date.length() - 2, date.length());
    } else {
      dateView.setText(text);
    }
  }

  public static boolean isNearlyEqual(float a, float b) {
    return isNearlyEqual(a, b, EPSILON);
  }

  public static boolean isNearlyEqual(float a, float b, float epsilon) {
    // The comparison is strict. With the default 0.1, 1.0 and 1.05 count as nearly equal, while
    // 1.0 and 1.1 do not, since their float difference is not below 0.1.
    return Math.abs(a - b) < epsilon;
  }
}
