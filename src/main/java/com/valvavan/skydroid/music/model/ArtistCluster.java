/*
 * Represents one album artist as a music cluster whose query returns that artist's tracks and
 * whose post-processor reshapes those results into a playlist. Instances come from two factories:
 * fromSearchResults builds an equality query on a search hit's attribute and value, and
 * fromQueryResult wraps the query builder carried by an artist-cluster query result. When the
 * post-processor runs, buildPlaylist groups the items through MusicArtists and replaces artistItem
 * with the first artist found. Ordering puts unknown artists last and compares the rest by
 * canonical name ignoring case, while equality uses only the unknown flag and the canonical name.
 */
package com.valvavan.skydroid.music.model;

import android.text.TextUtils;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.data.AudioAlbumItem;
import com.valvavan.skydroid.data.AudioArtistItem;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.Cluster;
import com.valvavan.skydroid.data.CppQueryProxy;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.PostProcessor;
import com.valvavan.skydroid.data.QueryProxy;
import com.valvavan.skydroid.data.SearchResultsCluster;
import com.valvavan.skydroid.settings.SkydroidSettings;

import java.util.List;

import valvavan.document.DocumentResult;
import valvavan.query.AbstractQuery;
import valvavan.query.ArtistClusterQueryResult;
import valvavan.query.DocumentQuery;
import valvavan.views.ViewId;

/**
 * An artist cluster: links an album artist name with
 * the AudioArtistItem built from the cluster's tracks.
 */
public class ArtistCluster extends Cluster {
  @SuppressWarnings("unused")
  private static final String TAG = ArtistCluster.class.getSimpleName();

  /**
   * Resolved once, when the class is initialised, so SkydroidApplication.getInstance() must
   * already return the application and the label keeps the language in effect at that moment.
   */
  private static final String UNKNOWN_ARTIST =
      SkydroidApplication.getInstance().getString(
          R.string.unknown_artist);

  /**
   * Not final: it starts as the item created in the constructor and is replaced each time
   * buildPlaylist finds at least one artist.
   */
  private AudioArtistItem artistItem;
  private final String canonicalName;
  private final String displayName;
  private final boolean unknown;

  private ArtistCluster(
      String displayName,
      String canonicalName,
      boolean unknown,
      QueryProxy<DocumentItem, ? extends DocumentResult> queryProxy) {
    super(SkydroidSettings.getInstance().getHomeViewId(),
        CategoryGroup.MUSIC, queryProxy);

    setDefaultLimit();

    // An empty display name becomes the unknown-artist label and an empty canonical name becomes a
    // single space. For example, a search hit with an empty value gives the label as display name
    // and " " as canonical name, with unknown still false.
    String displayName_ = TextUtils.isEmpty(displayName) ? UNKNOWN_ARTIST : displayName;
    String canonicalName_ = TextUtils.isEmpty(canonicalName) ? " " : canonicalName;

    this.artistItem = AudioArtistItem.createAudioArtistItem();

    // The unknown flag overrides both names, so every unknown cluster carries the same label as
    // its canonical name and all of them are equal to each other.
    this.displayName = unknown ? UNKNOWN_ARTIST : displayName_;
    this.canonicalName = unknown ? UNKNOWN_ARTIST : canonicalName_;
    this.unknown = unknown;
    installPostProcessor();
  }

  /**
   * Accepts only a CppQueryProxy whose builder is a DocumentQuery.Builder and throws
   * IllegalStateException otherwise; the result is never unknown and uses the hit's value as both
   * names.
   */
  public static ArtistCluster fromSearchResults(SearchResultsCluster src) {
    QueryProxy<?, ?> queryProxy_ = src.queryProxy();
    if (!(queryProxy_ instanceof CppQueryProxy)) {
      throw new IllegalStateException("supporting only CppQueryProxy, supplied: " + queryProxy_);
    }

    CppQueryProxy queryProxy = (CppQueryProxy) queryProxy_;

    AbstractQuery.AbstractQueryBuilder queryBuilder_ = queryProxy.getQueryBuilder();
    if (!(queryBuilder_ instanceof DocumentQuery.Builder)) {
      throw new IllegalStateException("unexpected query builder: " + queryBuilder_);
    }

    // A new builder for the same view, not the search result's own builder, keeps only the
    // hit's attribute and value.
    DocumentQuery.Builder queryBuilder = DocumentQuery.forView(src.getViewId())
        .where(src.getAttribute())
        .equalsString(src.getValue());

    // Reuses the source proxy's converter, so items are converted the same way as in the search
    // results.
    CppQueryProxy artistQueryProxy =
        new CppQueryProxy<>(
            queryBuilder,
            queryProxy.getConveter());

    return new ArtistCluster(src.getValue(), src.getValue(), false, artistQueryProxy);
  }

  public static ArtistCluster fromQueryResult(ArtistClusterQueryResult clusterQueryResult, ViewId viewId) {
    // Unlike fromSearchResults, the converter here is created for the given view rather than taken
    // from an existing proxy.
    CppQueryProxy qp = new CppQueryProxy<>(
            clusterQueryResult.documentQueryBuilder(), createConverter(viewId));
    return new ArtistCluster(clusterQueryResult.getArtistDisplayName(),
        clusterQueryResult.getArtistCanonicalName(),
        clusterQueryResult.isUnknown(),
        qp);
  }

  private void installPostProcessor() {
    // Installed from the constructor, so every instance turns its raw query results into the
    // album-and-track playlist.
    setPostProcessor(
        new PostProcessor<DocumentItem>() {
          @Override
          public List<DocumentItem> postProcess(List<DocumentItem> items) {
            return buildPlaylist(items);
          }
        });
  }

  // Each album of the first artist, followed by its tracks

  private List<DocumentItem> buildPlaylist(List<DocumentItem> items) {
    MusicArtists musicArtists = new MusicArtists();
    musicArtists.addDocuments(Lists.newArrayList(items));
    // refresh skips building only for an empty name, and the constructor has already replaced an
    // empty display name with the unknown-artist label.
    musicArtists.refresh(displayName);

    List<DocumentItem> playlistItems = Lists.newArrayList();

    if (!musicArtists.isEmpty()) {
      // Only the first artist in sorted order is kept, so albums by other album artists in the
      // same results are left out. When no artist is found, artistItem keeps its previous value
      // and an empty list is returned.
      artistItem = musicArtists.getArtist(0);
      // flatten
      for (AudioAlbumItem album : artistItem.getAlbumList()) {
        // Each album item comes directly before its own tracks. For example, album A with tracks
        // a1 and a2, then album B with b1, gives [A, a1, a2, B, b1].
        playlistItems.add(album);
        playlistItems.addAll(album.getTrackList());
      }
    }
    return playlistItems;
  }

  public AudioArtistItem getArtistItem() {
    return artistItem;
  }

  @Override
  public String getName() {
    return displayName;
  }

  public String getCanonicalName() {
    return canonicalName;
  }

  public boolean isUnknown() {
    return unknown;
  }

  @Override
  public int compareTo(Cluster another) {
    // Clusters of any other type compare as 0, so they keep no defined order relative to artist
    // clusters.
    if (!(another instanceof ArtistCluster)) {
      return 0;
    }

    ArtistCluster another_ = (ArtistCluster) another;
    // An unknown artist sorts after every known one. For example, comparing unknown to "Beck"
    // gives 1, and comparing "Beck" to unknown gives -1.
    if (isUnknown()) {
      return another_.isUnknown() ? 0 : 1;
    } else if (another_.isUnknown()) {
      return -1;
    }
    return getCanonicalName().compareToIgnoreCase(another_.getCanonicalName());
  }

  @Override
  public String toString() {
    return "ArtistCluster:[" + displayName + "]";
  }

  @Override
  public boolean equals(Object o) {

    if (o == null) {
      return false;
    }

    if (!(o instanceof ArtistCluster)) {
      return false;
    }

    ArtistCluster other = (ArtistCluster) o;

    // displayName is ignored, so two clusters with the same canonical name and flag are equal even
    // if they display differently; hashCode uses only canonicalName, which keeps it consistent
    // with this.
    return (unknown == other.unknown && Objects.equal(canonicalName, other.canonicalName));
  }

  @Override
  public int hashCode() {
    return canonicalName == null ? 0 : canonicalName.hashCode();
  }
}
