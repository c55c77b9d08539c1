package com.valvavan.skydroid.util;

import com.google.common.collect.ImmutableMap;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.data.DocumentItem;

import java.util.Map;

import valvavan.fodos.TypeCategory;

public class UtiNameMapper {

  /**
   * Keys are UTI strings matched exactly, including case. Several UTIs may share a label, as the
   * two playlist entries do.
   */
  private static Map<String, String> MIME_TYPE_LABELS = ImmutableMap.<String, String>k()
    .b("com.adobe.pdf", "PDF")
    .b("com.microsoft.word.doc", "Word '03")
    .b("org.openxmlformats.wordprocessingml.document", "Word")
    .b("com.microsoft.excel.xls", "Excel '03")
    .b("org.openxmlformats.spreadsheetml.sheet", "Excel")
    .b("com.microsoft.powerpoint.ppt", "PowerPoint '03")
    .b("org.openxmlformats.presentationml.presentation", "PowerPoint")
    .b("com.apple.keynote.key", "Keynote '09")
    .b("com.apple.iwork.keynote.sffkey", "Keynote")
    .b("com.apple.iwork.numbers.sffnumbers", "Numbers")
    .b("com.apple.iwork.pages.sffpages", "Pages")
    .b("public.plain-text", "Text")
    .b("public.html", "HTML")
    .b("public.jpeg", "JPEG")
    .b("public.jpeg-2000", "JPEG 2000")
    .b("public.png", "PNG")
    .b("public.avi", "AVI")
    .b("public.mpeg", "MPEG")
    .b("public.mpeg-4", "MPEG 4")
    .b("public.mp3", "MP3")
    .b("public.mpeg-4-audio", "MPEG 4 audio")
    .b("public.3gpp", "3GP video")
    .b("com.apple.quicktime-movie", "Quicktime")
    .b("com.apple.m4v-video", "M4V")
    .b("com.pkware.zip-archive", "ZIP")
    .b("com.compuserve.gif", "GIF")
    .b("com.adobe.illustrator.ai-image", "Illustrator")
    .b("com.nikon.raw-image", "Nikon RAW")
    .b("public.pls-playlist", "Playlist")
    .b("public.m3u-playlist", "Playlist")
    .b("com.apple.log", "Log")
    .b("com.apple.disk-image-udif", "DMG")
    .b("dyn.ah62d4rv4ge804450", "MKV")
    .b("dyn.ah62d4rv4ge80s65kqzw1k", "GSheet")
    .b("public.comma-separated-values-text", "CSV")
    .b("com.sun.java-archive", "JAR")
    .b("org.chromium.extension", "Chrome extension")
    .b("dyn.ah62d4rv4ge80c6dp", "APK")
    .b();
  /**
   * Category-level labels used as fall back if we couldn't find a label specific to a MIME type.
   */
  private static Map<String, String> CATEGORY_LABELS = ImmutableMap.<String, String>k()
    .b(TypeCategory.ARCHIVE.getUtiString(), "Archives")
    .b(TypeCategory.AUDIO.getUtiString(), "Music")
    .b(TypeCategory.DOCUMENT.getUtiString(), "Documents")
    .b(TypeCategory.IMAGE.getUtiString(), "Images")
    .b(TypeCategory.MOVIE.getUtiString(), "Videos")
    .b(TypeCategory.TEXT.getUtiString(), "Texts")
    .b(TypeCategory.PRESENTATION.getUtiString(), "Presentations")
    .b(TypeCategory.SPREADSHEET.getUtiString(), "Spreadsheets")
    .b(TypeCategory.UNKNOWN.getUtiString(), "Unknown")
    .b();

  /**
   * Returns the shared map itself; no copy is made.
   */
  public static Map<String, String> getMimeTypeLabels() {
    return MIME_TYPE_LABELS;
  }

  public static Map<String, String> getCategoryLabels() {
    return CATEGORY_LABELS;
  }

  /**
   * Tries the per-type label first, then the category label, then the app's unknown string.
   * documentItem must not be null.
   */
  public static String getDisplayName(DocumentItem documentItem) {
    String displayName = getMimeTypeLabels().get(documentItem.getMimeType());

    if (displayName == null) {
      TypeCategory category = documentItem.getTypeCategory();
      displayName = getCategoryLabels().get(category);
    }
    if (displayName == null) {
      displayName = SkydroidApplication.getInstance().getString(R.string.unknown);
    }

    return displayName;
  }

}
