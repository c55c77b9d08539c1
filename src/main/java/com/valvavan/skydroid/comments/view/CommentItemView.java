/*
 * Renders one comment row: author, timestamp, body text and a loader, with colours and loader
 * visibility chosen by the comment's state. For comments not written by the current user, the
 * author name comes from the session's user info cache. It is first taken from the value returned
 * at once, then from a load callback. boundComment lets late callbacks detect that the row has
 * since been bound to another comment. The glyph and divider getters let callers adjust those
 * views.
 */
package com.valvavan.skydroid.comments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.comments.model.Comment;
import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.data.cache.UserInfoCache;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.view.LoaderView;
import com.valvavan.skydroid.util.TypeFaces;

import java.util.List;

public class CommentItemView extends LinearLayout {

  private ImageView quoteGlyph;
  private UpTextView authorView;
  private UpTextView timestampView;
  private UpTextView bodyView;
  private LoaderView loader;
  private View divider;
  /**
   * The last comment passed to setData, compared by reference in the load callbacks.
   */
  private Comment boundComment;

  public CommentItemView(Context context) {
    this(context, null);
  }

  public CommentItemView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CommentItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflate(context, R.layout.view_comment_item_view, this);

    quoteGlyph = (ImageView) findViewById(R.id.quoteGlyph);

    authorView = (UpTextView) findViewById(R.id.authorTextView);
    timestampView = (UpTextView) findViewById(R.id.timestampView);
    bodyView = (UpTextView) findViewById(R.id.commentBodyView);
    loader = (LoaderView) findViewById(R.id.loader);
    divider = findViewById(R.id.divider);

    setOrientation(HORIZONTAL);
    setBackground(getResources().
        getDrawable(R.drawable.main_selector));
  }

  public void setData(Comment comment) {
    boundComment = comment;

    // Comments from the current user show the "you" string resource and skip the user lookup.
    if (comment.isInitiator()) {
      authorView.setText(getResources().getString(R.string.activity_you));
    } else {
      SkydroidValvavan.doWithSession((valvavan, args) -> {
        // The returned value sets the name right away below. The listener can overwrite it once
        // the load completes.
        UserInfo userInfo = valvavan.getUserInfoCache().getAndFetch(comment.getInitiatorId(), comment.getViewId(), new UserInfoCache.OnUsersLoaded() {
          @Override
          public void onLoaded(List<UserInfo> userInfos) {
            // Reference check: if setData ran for another comment in the meantime, this result
            // belongs to an old binding and is dropped.
            if (boundComment != comment) {
              return;
            }
            String placeholder = getResources().getString(R.string.activity_user_placeholder_string_capital);
            // Only the first user is used. A null or empty list, or a ghost user, keeps the
            // placeholder.
            if (userInfos != null && !userInfos.isEmpty()) {
              UserInfo userInfo = userInfos.get(0);
              if (!userInfo.isGhostUser()) {
                placeholder = userInfo.getName();
              }
            }

            authorView.setText(placeholder);
          }

          @Override
          public void onFailed(Exception ex) {
            if (boundComment != comment) {
              return;
            }
            authorView.setText(getResources().getString(R.string.activity_user_placeholder_string_capital));
          }
        });
        // A null or ghost result shows the placeholder for now, so the row does not keep the
        // previous binding's author text while loading.
        if (userInfo == null || userInfo.isGhostUser()) {
          authorView.setText(getResources().getString(R.string.activity_user_placeholder_string_capital));
        } else {
          authorView.setText(userInfo.getName());
        }

        return null;
      });
    }

    TypeFaces.setTrailingSmall(timestampView,
        DocumentItemHelper.dateTimeToNiceString(comment.getDate(), false, true));

    bodyView.setText(comment.getText());

    // POSTED hides the loader and PENDING shows it. DELETED paints all three texts in the helper
    // colour and keeps the loader visible.
    switch (comment.getState()) {
      case POSTED: {
        authorView.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
        timestampView.setTextColor(getResources().getColor(R.color.secondary_text_color_light_bg));
        bodyView.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
        // INVISIBLE rather than GONE keeps the loader's space, so the row layout does not shift
        // between states.
        loader.setVisibility(INVISIBLE);
        break;
      }
      case PENDING: {
        authorView.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
        timestampView.setTextColor(getResources().getColor(R.color.secondary_text_color_light_bg));
        bodyView.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
        loader.setVisibility(VISIBLE);
        break;
      }
      case DELETED: {
        int helperColor = getResources().getColor(R.color.helper_text_color_light_bg);;
        authorView.setTextColor(helperColor);
        timestampView.setTextColor(helperColor);
        bodyView.setTextColor(helperColor);
        loader.setVisibility(VISIBLE);
        break;
      }
    }

  }

  public ImageView getQuoteGlyph() {
    return quoteGlyph;
  }

  public View getDivider() {
    return divider;
  }
}
