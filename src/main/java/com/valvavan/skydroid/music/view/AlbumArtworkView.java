/*
 * A list row that shows an album's cover art scaled to the screen width, the album title, and a
 * select-all toggle while selection mode is on. setAlbum fills in the text and selection state,
 * then uses the view's tag to tell a new album from a rebind of the same one. For a new album it
 * falls back to a square layout and starts an asynchronous cover load, whose callback either
 * switches to the cover's aspect ratio or shows the placeholder title on failure. The aspect-based
 * layout reads the album back from the tag, so setAlbum must have run before it is reached,
 * including through a configuration change.
 */
package com.valvavan.skydroid.music.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.AudioAlbumItem;
import com.valvavan.skydroid.data.AudioDocumentItem;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.util.imageloader.SkydroidImageLoader;

/**
 *
 * Special list view item to represent album covers:
 *   1 - loads album cover art and adjust the ImageView to its aspect ratio.
 *   2 - fallback to a generic icon if no cover art is found.
 *   3 - shows the Album meta-data when expanded.
 */
public class AlbumArtworkView extends LinearLayout
    implements ExpandableCardAdapter.ICustomExpandableListRow {

  private static final String TAG = AlbumArtworkView.class.getSimpleName();

  /**
   * The title shown over the generic artwork when no cover loads; it is sized to half the screen
   * width in the constructor.
   */
  private UpTextView placeholderTitle;
  private ImageView coverPicture;
  private LinearLayout textContainer;
  private TextView title;
  private TextView subtitle;
  private TextView selectAllButton;
  /**
   * Refreshed in setAlbumArtLayout on every resize, so a rotation uses the new width.
   */
  private int screenWidth;

  public AlbumArtworkView(Context context) {
    super(context);
    inflate(getContext(), R.layout.view_cover_image, this);

    this.placeholderTitle = (UpTextView) findViewById(R.id.placeholderAlbumTitle);
    this.coverPicture = (ImageView) findViewById(R.id.coverPicture);
    this.textContainer = (LinearLayout) findViewById(R.id.textContainer);
    this.title = (TextView) findViewById(R.id.title);
    this.subtitle = (TextView) findViewById(R.id.subtitle);
    this.selectAllButton = (TextView)findViewById(R.id.selectAllButton);
    this.screenWidth = DisplayHelper.getInstance().getScreenSize(getContext()).x;

    placeholderTitle.setLayoutParams(new FrameLayout.LayoutParams(screenWidth / 2, FrameLayout.LayoutParams.WRAP_CONTENT));

    setOrientation(VERTICAL);
  }

  public void setAlbum(AudioAlbumItem album) {
    title.setVisibility(View.VISIBLE);
    title.setText(album.getAlbumName());

    placeholderTitle.setText(album.getAlbumName());

    // The album counts as selected only if every track is in the selection, so an album with no
    // tracks counts as selected. For example, two of three tracks selected gives the "select"
    // label.
    if(SelectionHelper.getInstance().isSelectionEnabled()) {
      boolean selected = true;
      for (AudioDocumentItem item : album.getTrackList()){
        if(!SelectionHelper.getInstance().containsItem(item)){
          selected = false;
          break;
        }
      }

      coverPicture.setSelected(selected);
      selectAllButton.setText(selected? getResources().getString(R.string.unselect_cluster_label)
          : getResources().getString(R.string.select_cluster_label));
      selectAllButton.setVisibility(VISIBLE);
    } else {
      selectAllButton.setVisibility(GONE);
    }

    // The tag holds the album last bound to this view. A rebind of the same album skips reloading
    // the image and reapplies the stored aspect ratio.
    if (!album.equals(getTag())) {
      placeholderTitle.setVisibility(View.GONE);
      // A square frame gives the row a height before the image arrives and clears the previous
      // album's proportions.
      setSquareArtLayout();
      loadCoverArt(album);
      // getIconAspectRatio reads this tag when the load callback sizes the cover.
      setTag(album);
    } else {
      // Set aspect-based layout params if view holder being reused
      setAspectArtLayout();
    }
  }

  private void loadCoverArt(AudioAlbumItem album) {
    // Load the image asynchronously and adjust the ImageView to the image dimensions
    SkydroidImageLoader.getInstance().loadPlaceholderThumbnail(coverPicture,
        album.getTrackAt(0),
        R.drawable.album_artwork_generic,
        new SkydroidImageLoader.OnThumbnailLoadedListener() {
      @Override
      public void onThumbnailLoaded(ImageView view, Bitmap bitmap) {
        placeholderTitle.setVisibility(View.GONE);
        setAspectArtLayout();
      }

      @Override
      public void onLoadFailed() { //default placeholder displayed
        placeholderTitle.setVisibility(View.VISIBLE);
      }
    });
  }

  private float getIconAspectRatio() {
    float aspect = ((AudioAlbumItem) getTag()).getIconAspectRatio();
    // A zero or negative ratio falls back to 1, so an album without a known ratio is drawn square.
    return aspect <= 0 ? 1 : aspect;
  }

  private void setSquareArtLayout() {
    setAlbumArtLayout(1);
  }

  private void setAspectArtLayout() {
    setAlbumArtLayout(getIconAspectRatio());
  }

  private void setAlbumArtLayout(float aspect){
    screenWidth = DisplayHelper.getInstance().getScreenSize(getContext()).x;

    int width = LayoutParams.MATCH_PARENT;
    // Height is the screen width divided by the aspect ratio. For example, 1080 px at a ratio of
    // 1.5 gives 720 px, while the width simply fills the parent.
    int height = (int) (screenWidth / aspect);

    setCoverLayoutParams(width, height);
  }

  /**
   * Sets the layout params for the cover picture View
   * @param width new width for the View
   * @param height new height for the View
   */
  private void setCoverLayoutParams(int width, int height) {
    coverPicture.setLayoutParams(new FrameLayout.LayoutParams(width, height));
  }

  public TextView getTitleView() {
    return title;
  }

  public TextView getSubtitleView() {
    return subtitle;
  }

  public TextView getSelectAllButton() {
    return selectAllButton;
  }

  public ImageView getImageView() {
    return coverPicture;
  }

  @Override
  public int getCollapsedHeight() {
    // The height the expandable card adapter uses for this row when it is collapsed.
    return getResources().getDimensionPixelSize(R.dimen.double_up);
  }

  @Override
  public void prepareCollapse() {
    // Only the text block is hidden; the cover keeps its size.
    textContainer.setVisibility(View.GONE);
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Recomputes the cover height for the new screen width.
    setAspectArtLayout();
  }
}
