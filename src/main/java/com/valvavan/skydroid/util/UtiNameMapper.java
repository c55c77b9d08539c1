/*
 * Picks a short readable type label for a document item. The first choice is a label keyed by the
 * item's getMimeType value in a fixed table, then a plural label for the item's TypeCategory, then
 * the app's localized unknown string. Both tables are Guava ImmutableMaps built when the class
 * loads.
 */
package com.valvavan.skydroid.util;

import com.google.common.collect.ImmutableMap;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.data.DocumentItem;

import java.util.Map;

import valvavan.fodos.TypeCategory;

public class UtiNameMapper {

  /**
   * Several keys can share one label, as the two playlist types both map to "Playlist". A
   * duplicate key would make build() throw while the class loads.
   */
  private static Map<String, String> MIME_TYPE_LABELS = ImmutableMap.<String, String>builder()
    .put("com.adobe.pdf", "PDF")
    .put("com.microsoft.word.doc", "Word '03")
    .put("org.openxmlformats.wordprocessingml.document", "Word")
    .put("com.microsoft.excel.xls", "Excel '03")
    .put("org.openxmlformats.spreadsheetml.sheet", "Excel")
    .put("com.microsoft.powerpoint.ppt", "PowerPoint '03")
    .put("org.openxmlformats.presentationml.presentation", "PowerPoint")
    .put("com.apple.keynote.key", "Keynote '09")
    .put("com.apple.iwork.keynote.sffkey", "Keynote")
    .put("com.apple.iwork.numbers.sffnumbers", "Numbers")
    .put("com.apple.iwork.pages.sffpages", "Pages")
    .put("public.plain-text", "Text")
    .put("public.html", "HTML")
    .put("public.jpeg", "JPEG")
    .put("public.jpeg-2000", "JPEG 2000")
    .put("public.png", "PNG")
    .put("public.avi", "AVI")
    .put("public.mpeg", "MPEG")
    .put("public.mpeg-4", "MPEG 4")
    .put("public.mp3", "MP3")
    .put("public.mpeg-4-audio", "MPEG 4 audio")
    .put("public.3gpp", "3GP video")
    .put("com.apple.quicktime-movie", "Quicktime")
    .put("com.apple.m4v-video", "M4V")
    .put("com.pkware.zip-archive", "ZIP")
    .put("com.compuserve.gif", "GIF")
    .put("com.adobe.illustrator.ai-image", "Illustrator")
    .put("com.nikon.raw-image", "Nikon RAW")
    .put("public.pls-playlist", "Playlist")
    .put("public.m3u-playlist", "Playlist")
    .put("com.apple.log", "Log")
    .put("com.apple.disk-image-udif", "DMG")
    .put("dyn.ah62d4rv4ge804450", "MKV")
    .put("dyn.ah62d4rv4ge80s65kqzw1k", "GSheet")
    .put("public.comma-separated-values-text", "CSV")
    .put("com.sun.java-archive", "JAR")
    .put("org.chromium.extension", "Chrome extension")
    .put("dyn.ah62d4rv4ge80c6dp", "APK")
    .build();
  /**
   * Category-level labels used as fall back if we couldn't find a label specific to a MIME type.
   */
  private static Map<String, String> CATEGORY_LABELS = ImmutableMap.<String, String>builder()
    .put(TypeCategory.ARCHIVE.getUtiString(), "Archives")
    .put(TypeCategory.AUDIO.getUtiString(), "Music")
    .put(TypeCategory.DOCUMENT.getUtiString(), "Documents")
    .put(TypeCategory.IMAGE.getUtiString(), "Images")
    .put(TypeCategory.MOVIE.getUtiString(), "Videos")
    .put(TypeCategory.TEXT.getUtiString(), "Texts")
    .put(TypeCategory.PRESENTATION.getUtiString(), "Presentations")
    .put(TypeCategory.SPREADSHEET.getUtiString(), "Spreadsheets")
    .put(TypeCategory.UNKNOWN.getUtiString(), "Unknown")
    .build();

  /**
   * Returns the shared ImmutableMap, whose mutators throw, so callers can't change the labels.
   */
  public static Map<String, String> getMimeTypeLabels() {
    return MIME_TYPE_LABELS;
  }

  public static Map<String, String> getCategoryLabels() {
    return CATEGORY_LABELS;
  }

  /**
   * Example: getMimeType "public.png" gives "PNG". An unlisted value with an IMAGE category gives
   * "Images". No category, or a category missing from the table, gives the unknown string from
   * resources.
   */
  public static String getDisplayName(DocumentItem documentItem) {
    String displayName = getMimeTypeLabels().get(documentItem.getMimeType());

    if (displayName == null) {
      TypeCategory category = documentItem.getTypeCategory();
      // A null category skips the category table instead of being dereferenced.
      displayName = category != null ? getCategoryLabels().get(category.getUtiString()) : null;
    }
    if (displayName == null) {
      displayName = SkydroidApplication.getInstance().getString(R.string.unknown);
    }

    return displayName;
  }

}
