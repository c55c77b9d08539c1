/*
 * Stands in for the native collections behind com.valvavan.fw.collections (metadata and string
 * maps of variants, vectors of variants and of strings).
 */
package standin.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class NativeCollections {
  private NativeCollections() {}

  /** MetadataValuesMap: metadata key to value. */
  public static final class MetaMap extends LinkedHashMap<Integer, Val> {}

  /** StringValuesMap: name to value. */
  public static final class StrMap extends LinkedHashMap<String, Val> {}

  /** VectorListOfVariants. */
  public static final class ValList extends ArrayList<Val> {}

  /** VectorListOfStrings. */
  public static final class StrList extends ArrayList<String> {}
}
