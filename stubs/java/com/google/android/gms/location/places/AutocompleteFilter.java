// Stand-in for the Places API AutocompleteFilter (play-services-places, not served on Maven Central).
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
  public static final int TYPE_FILTER_NONE = 0;
  public static final int TYPE_FILTER_GEOCODE = 1007;
  public static final int TYPE_FILTER_ADDRESS = 2;
  public static final int TYPE_FILTER_ESTABLISHMENT = 34;
  public static final int TYPE_FILTER_REGIONS = 4;
  public static final int TYPE_FILTER_CITIES = 5;

  private final int typeFilter;

  private AutocompleteFilter(int typeFilter) {
    this.typeFilter = typeFilter;
  }

  public int getTypeFilter() {
    return typeFilter;
  }

  /** Builds a filter. */
  public static final class Builder {
    private int typeFilter = TYPE_FILTER_NONE;

    public Builder setTypeFilter(int typeFilter) {
      this.typeFilter = typeFilter;
      return this;
    }

    public AutocompleteFilter build() {
      return new AutocompleteFilter(typeFilter);
    }
  }
}
