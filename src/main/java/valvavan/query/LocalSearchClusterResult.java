/*
 * Turns a search cluster described by native code into a title, a metadata key, a comparator and
 * the values to compare against. The constructor picks one of two shapes: a native title equal to
 * the panorama facet name becomes a fixed aspect-ratio filter holding one Variant, and any other
 * title keeps the native key, comparator and variant list. The getters give the single value only
 * for ASPECT_RATIO and the list only for CONTENT_TYPE. Equality and hashing look only at title,
 * key and comparator.
 */
package valvavan.query;

import com.valvavan.fw.Variant;
import com.valvavan.fw.collections.VectorListOfVariants;
import com.valvavan.util.NativeCallback;

import valvavan.hapi.queries.MetadataKey;

public class LocalSearchClusterResult {
    static private final String className = "LocalSearchClusterResult";

    private final String title;
    private final MetadataKey metadataKey;
    private final AbstractQuery.Comparator predicateComparator;
    private VectorListOfVariants variantList;
    private Variant variant;

    /**
     * Called from native code, and localTitle must be non-null or equals() throws. The panorama
     * branch leaves variantList null, and the other branch leaves variant null.
     */
    @NativeCallback
    public LocalSearchClusterResult(String localTitle, int localMetadataKey, int localComparator, VectorListOfVariants localVariantList) {
        String facetTitle = QueryUtils.getPanoramaFacetName();
        if (localTitle.equals(facetTitle)) {
            title = "Panoramas";
            metadataKey = MetadataKey.ASPECT_RATIO;
            predicateComparator = AbstractQuery.Comparator.GREATER_THAN_OR_EQUAL;
            variant = Variant.fromDouble(2.0);
        } else {
            title = localTitle;
            metadataKey = MetadataKey.keyForValue(localMetadataKey);
            predicateComparator = AbstractQuery.Comparator.fromValue(localComparator);
            variantList = localVariantList;
        }
    }

    public String getTitle() {
        return title;
    }

    public MetadataKey getMetadataKey() {
        return metadataKey;
    }

    public AbstractQuery.Comparator getPredicateComparator() { return predicateComparator; }

    public Variant getVariant() {
        // A non-panorama result whose native key maps to ASPECT_RATIO gets here too and returns a
        // null variant.
        if (metadataKey != MetadataKey.ASPECT_RATIO) {
            throw new UnsupportedOperationException("getVariant() only supported for ASPECT RATIO");
        }
        return variant;
    }

    public VectorListOfVariants getVariantList() {
        // A panorama result always throws here, because its key is ASPECT_RATIO.
        if (metadataKey != MetadataKey.CONTENT_TYPE) {
            throw new UnsupportedOperationException("getVariantList() only supported for CONTENT TYPE");
        }
        return variantList;
    }

    @Override
    public String toString() {
        return "LocalSearchClusterResult{" +
                "title='" + title + '\'' +
                ", metadataKey=" + metadataKey +
                ", predicateComparator=" + predicateComparator +
                ", variantList=" + variantList +
                ", variant=" + variant +
                '}';
    }

    /**
     * The variant and the variant list are ignored, so two results with the same title, key and
     * comparator but different values compare equal.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalSearchClusterResult that = (LocalSearchClusterResult) o;

        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (metadataKey != that.metadataKey) return false;
        if (predicateComparator != that.predicateComparator) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals() with the usual factor of 31, and a null field
        // counts as 0.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (metadataKey != null ? metadataKey.hashCode() : 0);
        result = 31 * result + (predicateComparator != null ? predicateComparator.hashCode() : 0);
        return result;
    }
}
