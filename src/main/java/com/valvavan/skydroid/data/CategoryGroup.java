/*
 * Lists the category groups shown in the UI, each with an optional UiCategory and a fixed English
 * label returned by toString. Provider lets other objects report which group they belong to.
 */
package com.valvavan.skydroid.data;

import valvavan.hapi.queries.UiCategory;

/**
 * Groups of categories shown in the UI. Groups without a matching {@link UiCategory} hold a {@code null} value.
 */
public enum CategoryGroup {
  PHOTOS_AND_VIDEOS(UiCategory.PHOTOS_AND_VIDEOS),
  DOCUMENTS(UiCategory.DOCUMENTS),
  MUSIC(UiCategory.MUSIC),
  ACTIVITY(null),
  COLLECTION(null),
  UPSHOT(null);

  private UiCategory uiCategory;

  CategoryGroup(UiCategory uiCategory) {
    this.uiCategory = uiCategory;
  }

  public UiCategory getUiCategory() {
    return uiCategory;
  }

  @Override public String toString() {
    // COLLECTION and UPSHOT both show as "Collections". The "Unknown" return is reached only for a
    // constant that has no case here.
    switch (this) {
      case DOCUMENTS:
        return "Documents";
      case PHOTOS_AND_VIDEOS:
        return "Photos & Videos";
      case MUSIC:
        return "Music";
      case ACTIVITY:
        return "Activity Feed";
      case COLLECTION:
        return "Collections";
      case UPSHOT:
        return "Collections";
    }
    return "Unknown";
  }

  public interface Provider {
    CategoryGroup getCategoryGroup();
  }
}
