/*
 * Provides ready-made orderings for DocumentItem lists as enum constants, each of which sends
 * compare to a helper defined in its own body. The date ordering puts the greatest date first and
 * undated items last. The category ordering ranks photos and videos first, then music, then every
 * other category. The UpShot ordering puts UpShotDocumentItem entries ahead of all others and
 * applies the date ordering within each of the two groups.
 */
package com.valvavan.skydroid.util;

import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.UpShotDocumentItem;

import java.util.Comparator;

import valvavan.hapi.queries.UiCategory;

public enum DocumentItemComparator implements Comparator<DocumentItem> {

    /**
     * Default comparator that compares two document items to be equal
     */
    ALL_EQUAL_COMPARATOR() {
        @Override
        public int compare(DocumentItem lhs, DocumentItem rhs) {
            return compareAllEqual(lhs, rhs);
        }

        public int compareAllEqual(DocumentItem lhs, DocumentItem rhs) {
            // Every pair ties, so a stable sort keeps the input order.
            return 0;
        }
    },

    /**
     * Compare the meta date
     */
    SORT_DATE_COMPARATOR() {
        @Override
        public int compare(DocumentItem lhs, DocumentItem rhs) {
            return compareByDate(lhs, rhs);
        }

        public int compareByDate(DocumentItem lhs, DocumentItem rhs) {
            // Undated items go after dated ones: a null lhs gives 1 and a null rhs gives -1. Two
            // dated items compare rhs against lhs, which reverses the dates' natural order.
            if (lhs.getDateForSorting() == null && rhs.getDateForSorting() == null) {
                return 0;
            } else if (lhs.getDateForSorting() == null) {
                return 1;
            } else if (rhs.getDateForSorting() == null) {
                return -1;
            }
            return rhs.getDateForSorting().compareTo(lhs.getDateForSorting());
        }
    },

    /**
     * Compare the uiCategory
     */
    UI_CATEGORY_COMPARATOR() {
        @Override
        public int compare(DocumentItem lhs, DocumentItem rhs) {
            return compareByUiCategory(lhs, rhs);
        }

        public int compareByUiCategory(DocumentItem lhs, DocumentItem rhs) {
            UiCategory lhsUiCat = lhs.getUiCategory();
            UiCategory rhsUiCat = rhs.getUiCategory();

            // Identity comparison; equal categories tie, including when both are null.
            if (lhsUiCat == rhsUiCat) {
                return 0;
            }

            if (lhsUiCat == UiCategory.PHOTOS_AND_VIDEOS) {
                return -1;
            } else if (rhsUiCat == UiCategory.PHOTOS_AND_VIDEOS) {
                return 1;
            }

            if (lhsUiCat == UiCategory.MUSIC) {
                return -1;
            } else if (rhsUiCat == UiCategory.MUSIC) {
                return 1;
            }

            // Two categories that are neither photos and videos nor music tie, so a stable sort
            // keeps their input order.
            return 0;
        }
    },

    /**
     * Compare UpShots entries, then sort by their meta date
     */
    UPSHOT_SORT_DATE_COMPARATOR() {
        @Override
        public int compare(DocumentItem lhs, DocumentItem rhs) {
            return compareUpShotByDate(lhs, rhs);
        }

        public int compareUpShotByDate(DocumentItem lhs, DocumentItem rhs) {
            // A mixed pair is decided by type alone and never reaches the date comparison; only
            // pairs of the same kind use SORT_DATE_COMPARATOR.
            UpShotDocumentItem rhsUpShot = null;
            if (rhs instanceof UpShotDocumentItem) {
                rhsUpShot = (UpShotDocumentItem) rhs;
            }

            if (lhs instanceof UpShotDocumentItem) {
                if (rhsUpShot != null) {
                    return SORT_DATE_COMPARATOR.compare(lhs, rhs);
                } else {
                    return -1;
                }
            } else {
                if (rhsUpShot != null) {
                    return 1;
                } else {
                    return SORT_DATE_COMPARATOR.compare(lhs, rhs);
                }
            }
        }
    };

}
