/*
 * Stands in for the natives of valvavan.query.QueryUtils: the engine's local search facets
 * (content-type sets and the panorama facet) matching a search text, and readable type names for
 * MIME types.
 */
package standin.engine;

import com.valvavan.fw.Variant;
import com.valvavan.fw.collections.VectorListOfVariants;
import java.util.ArrayList;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import valvavan.query.LocalSearchClusterResult;

@Implements(className = "valvavan.query.QueryUtils")
public class ShadowQueryUtils {
  static final String PANORAMA = "panorama";

  /** Content-type facets: title, then the MIME types it stands for. */
  private static final String[][] FACETS = {
      {"Photos", "image/jpeg", "image/png", "image/heic", "image/webp"},
      {"GIFs", "image/gif"},
      {"Videos", "video/mp4", "video/quicktime", "video/3gpp"},
      {"PDFs", "application/pdf"},
      {"Music", "audio/mpeg", "audio/mp4", "audio/flac"},
      {"Spreadsheets", "application/vnd.ms-excel",
          "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
      {"Presentations", "application/vnd.ms-powerpoint",
          "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
      {"Text", "text/plain"},
  };

  private static boolean matches(String title, String text) {
    String t = title.toLowerCase(Locale.ROOT);
    for (String word : text.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
      if (word.length() < 2 || !t.startsWith(word) && !word.startsWith(t)) {
        return false;
      }
    }
    return !text.trim().isEmpty();
  }

  @Implementation
  protected static Object nGetFacetsMatchingSearchString(String text) {
    ArrayList<Object> out = new ArrayList<>();
    if (text == null) {
      return out;
    }
    for (String[] facet : FACETS) {
      if (matches(facet[0], text)) {
        VectorListOfVariants types = new VectorListOfVariants();
        for (int i = 1; i < facet.length; i++) {
          types.add(Variant.fromString(facet[i]));
        }
        out.add(new LocalSearchClusterResult(facet[0], Keys.CONTENT_TYPE, Queries.MEMBER_OF_SET, types));
      }
    }
    if (matches(PANORAMA + "s", text)) {
      out.add(new LocalSearchClusterResult(PANORAMA, Keys.ASPECT_RATIO, Queries.GREATER_OR_EQUAL,
          new VectorListOfVariants()));
    }
    return out;
  }

  @Implementation
  protected static String nGetValvavanTypeForMimeType(String mimeType) {
    return Keys.typeNameForMime(mimeType);
  }

  @Implementation
  protected static String nGetPanoramaFacetName() {
    return PANORAMA;
  }
}
