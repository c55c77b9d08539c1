/*
 * Cluster of documents for one year and month, built from a date cluster query result whose own
 * builder supplies the query for the cluster's documents. Its name is a month label, with the year
 * appended unless it is the current year, and empty for the unknown cluster. Ordering, equality
 * and hashing use only year and month.
 */
package com.valvavan.skydroid.data;

import com.google.common.base.Objects;

import valvavan.document.DocumentResult;
import valvavan.query.DateClusterQueryResult;
import valvavan.query.DocumentQuery;
import valvavan.query.DocumentQueryResult;
import valvavan.views.ViewId;

public final class DateCluster
    extends com.valvavan.skydroid.data.Cluster {
  private final int year;
  private final int month;
  private final boolean isUnknownCluster;
  private String name;

  private DateCluster(DateClusterQueryResult dacQueryResult, ViewId viewId,
      CategoryGroup categoryGroup,
      QueryProxy<DocumentItem, ? extends DocumentResult> queryProxy) {
    super(viewId, categoryGroup, queryProxy);
    this.setDefaultLimit();
    this.year = dacQueryResult.getYear();
    this.month = dacQueryResult.getMonth();
    this.isUnknownCluster = dacQueryResult.isUnknown();
  }

  public int getYear() {
    return this.year;
  }

  public int getMonth() {
    return this.month;
  }

  public boolean isUnknownCluster() {
    return isUnknownCluster;
  }

  public static DateCluster createFromDateClusterQueryResult(CategoryGroup categoryGroup,
      DateClusterQueryResult dacQueryResult, ViewId viewId) {
    CppQueryProxy<DocumentItem, DocumentQuery, DocumentQueryResult> queryProxy = new CppQueryProxy<>(
        dacQueryResult.createBuilder(), createConverter(viewId));
    return new DateCluster(dacQueryResult, viewId, categoryGroup, queryProxy);
  }

  @Override
  public String getName() {
    // The built label is cached; the unknown cluster returns an empty string each time without
    // caching.
    if (name == null) {
      if (isUnknownCluster()) {
        return "";
      }
      // Passes the month minus one, e.g. month 1 is looked up at index 0; with year 2015 in
      // another year the label gets " 2015" appended.
      StringBuilder sb = new StringBuilder(DocumentItemHelper.valueToMonthString(getMonth() - 1));
      if (DocumentItemHelper.THIS_YEAR != getYear()) {
        sb.append(' ');
        sb.append(getYear());
      }
      name = sb.toString();
    }
    return name;
  }


  /**
   * Compare two date clusters. The year and month are the only thing that matter. More recent
   * dates/months cause this cluster to be greater than the given cluster. E.g. Dec 2015 < Jan 2016.
   */
  @Override
  public int compareTo(Cluster another) {
    if (another instanceof DateCluster) {
      DateCluster otherDateCluster = (DateCluster) another;
      // Packs each date as year*100+month so the year dominates: Dec 2015 is 201512 and Jan 2016
      // is 201601, a difference of 89, so Jan 2016 is greater. Non-date clusters give -1.
      return (100 * year + month) - (100 * otherDateCluster.year + otherDateCluster.month);
    }
    return -1;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }

    // View, category group and the unknown flag are ignored, so two clusters with the same year
    // and month are equal.
    if (!(o instanceof DateCluster)) {
      return false;
    }

    DateCluster otherCluster = (DateCluster) o;
    if (year == otherCluster.year && month == otherCluster.month) {
      return true;
    }

    return false;
  }


  @Override
  public int hashCode() {
    // Built from the same two fields as equals, so equal clusters hash alike.
    return Objects.hashCode(year, month);
  }
}
